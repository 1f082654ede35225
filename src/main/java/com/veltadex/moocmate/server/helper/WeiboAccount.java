/*
 * Weibo binding of the account helper, held as a lazily created singleton. It installs the Sina
 * SSO handler, maps OAuth and profile fields into the verify info, and shares text plus a URL with
 * an image.
 */
package com.veltadex.moocmate.server.helper;

import android.content.Context;
import android.os.Bundle;

import com.veltadex.moocmate.model.AccountVerifyInfo;
import com.veltadex.moocmate.model.ShareContent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;

import java.util.Map;

public final class WeiboAccount extends UMAccountHelper {

    private static final String TAG = WeiboAccount.class.getSimpleName();

    private WeiboAccount() {
        super(SHARE_MEDIA.SINA);
    }

    /**
     * The holder class loads on the first call, which gives thread-safe lazy creation through
     * class-initialization rules.
     */
    public static WeiboAccount getInstance() {
        return InstanceHolder.holder;
    }

    private static class InstanceHolder {
        public static WeiboAccount holder = new WeiboAccount();
    }

    @Override
    protected final boolean configSSOHandler(Context context) {
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        // Always reports ready, so login and share always proceed for Weibo.
        return true;
    }

    /**
     * verifyInfo需要提供
     * 必要字段[access_token, uid]
     */
    @Override
    protected final void parseVerifyInfo(Bundle values, AccountVerifyInfo verifyInfo) {
        verifyInfo.setAccessToken(values.getString("access_token"));
        verifyInfo.setUid(values.getString("uid"));
    }

    @Override
    protected final void generateShareContent(Context context, ShareContent content) {
        // Text and URL are joined with one space; e.g. content "Hi" and URL "u" give "Hi u", and a
        // null part appears as the word null.
        mController.setShareContent(content.getContent() + " " + content.getUrl());
        mController.setShareMedia(new UMImage(context, content.getBitmap()));
    }

    /**
     * verifyInfo需要提供
     * 必要字段[access_token, uid]
     */
    @Override
    protected final void parseUserInfo(Map<String, Object> values, AccountVerifyInfo verifyInfo) {
        verifyInfo.setNickname((String) values.get("screen_name"));
        verifyInfo.setAvatarUrl((String) values.get("profile_image_url"));

        // Profile values fill the token and uid only when the OAuth bundle lacked them.
        if (!verifyInfo.hasAccessToken()) {
            verifyInfo.setAccessToken((String) values.get("access_token"));
        }
        if (!verifyInfo.hasUID()) {
            // String.valueOf accepts a numeric uid, but a missing key becomes the text "null".
            verifyInfo.setUid(String.valueOf(values.get("uid")));
        }
    }

    /**
     * API Request parameter values
     * @return Weixin: weixin, Weibo: weibo
     */
    @Override
    protected final String getApiApproach() {
        return "weibo";
    }

    /**
     * 用于描述授权方式
     * @return 微博
     */
    @Override
    protected final String getUIApproach() {
        return "微博";
    }


}
