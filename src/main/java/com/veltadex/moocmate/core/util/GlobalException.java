/*
 * Installs this single instance as the process's default uncaught-exception handler and chains to
 * the handler it replaced.
 */
package com.veltadex.moocmate.core.util;

import android.content.Context;

/**
 * 全局未捕获异常处理: logs the crash, then hands it on to the handler that was the default
 * before init (so the platform still ends the process as usual).
 */
public class GlobalException implements Thread.UncaughtExceptionHandler {

    private static final String TAG = GlobalException.class.getSimpleName();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * The holder class is only loaded on the first getInstance call, and class initialisation
     * creates the instance exactly once, even across threads.
     */
    private static class InstanceHolder {
        public static GlobalException holder = new GlobalException();
    }

    public static GlobalException getInstance() {
        return InstanceHolder.holder;
    }

    private GlobalException() {
    }

    public void init(Context context) {
        // A second init must not make this handler its own previous one.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            // Can be null when no default handler was set before; then uncaughtException only
            // logs.
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        GKLog.e(TAG, "uncaught exception in thread " + thread.getName(), ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
