/*
 * Stand-in for the Easemob chat SDK's entry point: init, login state, app key, and the app's
 * signal that it is ready for messages (messages arriving before it wait as offline messages).
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {
    private static final EMChat sInstance = new EMChat();
    private String mAppkey;

    public static EMChat getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        EMChatManager.getInstance().setContext(context.getApplicationContext());
    }

    /**
     * Ignored here; in the real SDK this turns on the SDK's debug logging.
     */
    public void setDebugMode(boolean debug) {
    }

    public boolean isLoggedIn() {
        return EMChatManager.getInstance().getCurrentUser() != null;
    }

    public void setAppInited() {
        EMChatManager.getInstance().setAppInited();
    }

    public void setAppkey(String appkey) {
        mAppkey = appkey;
    }

    public String getAppkey() {
        return mAppkey;
    }
}
