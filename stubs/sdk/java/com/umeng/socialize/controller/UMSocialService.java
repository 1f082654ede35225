/*
 * Stand-in for the Umeng social SDK's service: sign-in (doOauthVerify, getPlatformInfo) and share
 * (directShare) answer for the account set with UMServiceFactory.setTestAccount. Results arrive
 * on the main looper, as the real service's do.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {
    private static final int STATUS_OK = 200;
    private static final int STATUS_CANCELLED = 40000;

    private final SocializeConfig mConfig = new SocializeConfig();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mShareContent;
    private UMediaObject mShareMedia;

    UMSocialService() {
    }

    public SocializeConfig getConfig() {
        return mConfig;
    }

    public void setShareContent(String content) {
        mShareContent = content;
    }

    public void setShareMedia(UMediaObject media) {
        mShareMedia = media;
    }

    /** Without an account the user cancels the sign-in. */
    public void doOauthVerify(Context context, final SHARE_MEDIA platform,
                              final SocializeListeners.UMAuthListener listener) {
        // onStart runs at once on the caller's thread and the result later on the main looper;
        // onError is never called here, though the SDK reports failed sign-ins through it.
        listener.onStart(platform);
        final String[] account = UMServiceFactory.getAccount(platform);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    listener.onCancel(platform);
                    return;
                }
                Bundle values = new Bundle();
                values.putString(platform == SHARE_MEDIA.SINA ? "uid" : "openid", account[0]);
                values.putString("access_token", account[1]);
                listener.onComplete(values, platform);
            }
        });
    }

    public void getPlatformInfo(Context context, final SHARE_MEDIA platform,
                                final SocializeListeners.UMDataListener listener) {
        listener.onStart();
        final String[] account = UMServiceFactory.getAccount(platform);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    listener.onComplete(STATUS_CANCELLED, null);
                    return;
                }
                Map<String, Object> info = new HashMap<>();
                if (platform == SHARE_MEDIA.SINA) {
                    info.put("uid", account[0]);
                    info.put("access_token", account[1]);
                    info.put("screen_name", account[2]);
                    info.put("profile_image_url", account[3]);
                } else {
                    info.put("openid", account[0]);
                    info.put("nickname", account[2]);
                    info.put("headimgurl", account[3]);
                }
                listener.onComplete(STATUS_OK, info);
            }
        });
    }

    /** Shares what setShareContent/setShareMedia set; without an account the share is cancelled. */
    public void directShare(Context context, final SHARE_MEDIA platform,
                            final SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        final int status = UMServiceFactory.getAccount(platform) != null
                && (mShareContent != null || mShareMedia != null) ? STATUS_OK : STATUS_CANCELLED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, status, new SocializeEntity());
            }
        });
    }
}
