/*
 * Stand-in for the Umeng update SDK: update checks answer "no update" unless a test sets an
 * available version. Answers reach the listener on the main looper; downloads go to an outside
 * service and do nothing here.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static final int STATUS_UPDATE = 0;
    private static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener sListener;
    private static UpdateResponse sAvailable;

    /** The stand-in never shows a dialog of its own; the callers turn it off anyway. */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static void update(Context context) {
        // The offer is taken now and the listener when the post runs; with no listener by then,
        // the answer is dropped.
        final UpdateResponse available = sAvailable;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                UmengUpdateListener listener = sListener;
                if (listener != null) {
                    listener.onUpdateReturned(available != null ? STATUS_UPDATE : STATUS_NO_UPDATE, available);
                }
            }
        });
    }

    public static void startDownload(Context context, UpdateResponse response) {
    }

    /** Test hook: the version that update checks offer from now on; a null version means none. */
    public static void setAvailableUpdate(String version, String updateLog) {
        sAvailable = version == null ? null : new UpdateResponse(version, updateLog);
    }
}
