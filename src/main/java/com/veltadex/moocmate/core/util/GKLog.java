package com.veltadex.moocmate.core.util;

import android.util.Log;

import com.veltadex.moocmate.BuildConfig;

/**
 * GUOKR日志输出
 */
public class GKLog {

    /**
     * 统一的移动计划内部标识
     */
    public static final String DEGUG_VELTADEX = "DEGUG_VELTADEX : ";

    /**
     * 当前等级
     */
    private static int logLevel = BuildConfig.VERSION_NAME.contains("dev") ? 4 : 0;

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * Output is gated by threshold. d logs only above Log.DEBUG (3), so it needs 4 or more; e
     * needs 3 or more; i needs 2 or more. The level starts at 0 because VERSION_NAME has no "dev", so
     * nothing logs until this is raised.
     */
    public static void setLogLevel(int logLevel) {
        GKLog.logLevel = logLevel;
    }

    /**
     * The tag comes from the runtime class name of object, so object must be non-null.
     */
    public static final void d(final Object object, final String msg) {
        if (logLevel > Log.DEBUG) {
            Log.d(object.getClass().getSimpleName(), DEGUG_VELTADEX + msg);
        }
    }

    public static final void d(final String TAG, final String msg) {
        if (logLevel > Log.DEBUG) {
            Log.d(TAG, DEGUG_VELTADEX + msg);
        }
    }

    public static final void e(final Object object, final String msg) {
        if (logLevel > 2) {
            Log.e(object.getClass().getSimpleName(), DEGUG_VELTADEX + msg);
        }
    }

    public static final void e(final String TAG, final String msg) {
        if (logLevel > 2) {
            Log.e(TAG, DEGUG_VELTADEX + msg);
        }
    }

    public static final void e(final Object object, final String msg,
                               final Throwable tr) {
        if (logLevel > 2) {
            Log.e(object.getClass().getSimpleName(), DEGUG_VELTADEX + msg, tr);
        }
    }

    public static final void e(final String TAG, final String msg,
                               final Throwable tr) {
        if (logLevel > 2) {
            Log.e(TAG, DEGUG_VELTADEX + msg, tr);
        }
    }

    public static final void i(final Object object, final String msg) {
        if (logLevel > 1) {
            Log.i(object.getClass().getSimpleName(), DEGUG_VELTADEX + msg);
        }
    }

    public static final void i(final String TAG, final String msg) {
        if (logLevel > 1) {
            Log.i(TAG, DEGUG_VELTADEX + msg);
        }
    }

}
