/*
 * Stand-in for the Umeng social SDK's WeChat handler. Signing in and sharing through WeChat need
 * the WeChat app; whether it is installed is set by a test.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {
    private static boolean sClientInstalled;

    /**
     * appId and appSecret are dropped, and setToCircle and setRefreshTokenAvailable below change
     * nothing.
     */
    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    /** Test hook: whether the WeChat app is installed (false until set). */
    public static void setClientInstalled(boolean installed) {
        sClientInstalled = installed;
    }

    public boolean isClientInstalled() {
        return sClientInstalled;
    }

    public void setRefreshTokenAvailable(boolean available) {
    }

    public void setToCircle(boolean toCircle) {
    }

    /** Platforms are answered from UMServiceFactory's accounts, so there is nothing to register. */
    public void addToSocialSDK() {
    }
}
