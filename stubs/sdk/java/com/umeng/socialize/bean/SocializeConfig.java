/*
 * Stand-in for the Umeng social SDK: a service's settings, here the SSO handlers by request code.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

public class SocializeConfig {
    private final Map<Integer, UMSsoHandler> mSsoHandlers = new HashMap<>();

    public void setSsoHandler(UMSsoHandler handler) {
        mSsoHandlers.put(handler.getRequestCode(), handler);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return mSsoHandlers.get(requestCode);
    }

    /** The stand-in shows no toasts of its own. */
    public void closeToast() {
    }

    /** Listeners are passed with each call and none are kept, so there is nothing to clean. */
    public void cleanListeners() {
    }
}
