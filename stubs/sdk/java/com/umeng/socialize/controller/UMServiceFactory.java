/*
 * Stand-in for the Umeng social SDK's service factory. The real service signs in and shares
 * through WeChat and Weibo; this one answers for the account a test names per platform.
 */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory {
    private static final Map<String, UMSocialService> sServices = new HashMap<>();
    /**
     * Static and shared by every service: an account set by one test stays until setTestAccount
     * gets a null uid.
     */
    private static final Map<SHARE_MEDIA, String[]> sAccounts = new HashMap<>();

    public static synchronized UMSocialService getUMSocialService(String descriptor) {
        UMSocialService service = sServices.get(descriptor);
        if (service == null) {
            service = new UMSocialService();
            sServices.put(descriptor, service);
        }
        return service;
    }

    /**
     * Test hook: the account the user is signed in as on a platform (SINA or WEIXIN; WeChat
     * Moments shares use the WEIXIN account). A null uid removes it: sign-in is then cancelled
     * and shares are cancelled.
     */
    public static synchronized void setTestAccount(SHARE_MEDIA platform, String uid, String accessToken,
                                                   String nickname, String avatarUrl) {
        if (uid == null) {
            sAccounts.remove(platform);
        } else {
            sAccounts.put(platform, new String[]{uid, accessToken, nickname, avatarUrl});
        }
    }

    /** uid, access token, nickname and avatar URL, or null when no account is set. */
    static synchronized String[] getAccount(SHARE_MEDIA platform) {
        return sAccounts.get(platform == SHARE_MEDIA.WEIXIN_CIRCLE ? SHARE_MEDIA.WEIXIN : platform);
    }
}
