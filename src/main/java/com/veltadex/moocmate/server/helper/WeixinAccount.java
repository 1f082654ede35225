/*
 * WeChat binding of the account helper, held as a lazily created singleton. Setup registers a
 * WeChat handler only when the client app is installed; otherwise it shows a toast and reports not
 * ready, so the flow stops without any callback. OAuth supplies the token and openid, and the
 * profile adds the nickname and avatar. Sharing builds a WeChat-specific content object with an
 * image, optional text and an optional target URL.
 */
package com.veltadex.moocmate.server.helper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.model.AccountVerifyInfo;
import com.veltadex.moocmate.model.ShareContent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.Map;

public final class WeixinAccount extends UMAccountHelper {

    private static final String TAG = WeixinAccount.class.getSimpleName();

    private WeixinAccount() {
        super(SHARE_MEDIA.WEIXIN);
    }

    public static WeixinAccount getInstance() {
        return InstanceHolder.holder;
    }

    private static class InstanceHolder {
        public static WeixinAccount holder = new WeixinAccount();
    }

    @Override
    protected final boolean configSSOHandler(Context context) {
        final String appId = "YOUR_WEIXIN_APP_ID";
        final String appSecret = "YOUR_WEIXIN_APP_SECRET";

        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(context, appId, appSecret);
        // Without the installed client, the handler is never added, and returning false makes the
        // public call return without invoking the callback.
        if (!wxHandler.isClientInstalled()) {
            Toast.makeText(context, context.getString(R.string.oauth_weixin_app_missing), Toast.LENGTH_SHORT).show();
            return false;
        }
        // Settings are applied before addToSocialSDK registers the handler.
        wxHandler.setRefreshTokenAvailable(false);
        wxHandler.addToSocialSDK();

        return true;
    }

    @Override
    protected final void generateShareContent(Context context, ShareContent content) {
        // 微信分享重新定义
        WeiXinShareContent weixinContent = new WeiXinShareContent();

        // The image is always set, but text and URL are set only when non-empty, so an empty
        // string is left out instead of being sent.
        weixinContent.setShareImage(new UMImage(context, content.getBitmap()));

        if (!TextUtils.isEmpty(content.getContent())) {
            weixinContent.setShareContent(content.getContent());
        }

        if (!TextUtils.isEmpty(content.getUrl())) {
            // 可选字段 分享点击跳转URL
            weixinContent.setTargetUrl(content.getUrl());
        }
        // Only share media is set here, unlike Weibo, which also sets plain share text.
        mController.setShareMedia(weixinContent);
    }

    /**
     * verifyInfo需要提供
     * 必要字段[access_token, uid]
     */
    @Override
    protected final void parseVerifyInfo(Bundle values, AccountVerifyInfo verifyInfo) {
        verifyInfo.setAccessToken(values.getString("access_token"));
        // WeChat's openid is stored as the uid.
        verifyInfo.setUid(values.getString("openid"));
    }

    /**
     * 字段[nickname, headimgurl]
     */
    @Override
    protected final void parseUserInfo(Map<String, Object> values, AccountVerifyInfo verifyInfo) {
        verifyInfo.setNickname((String) values.get("nickname"));
        // Token and uid are left untouched here; they come only from parseVerifyInfo.
        verifyInfo.setAvatarUrl((String) values.get("headimgurl"));
    }

    /**
     * API Request parameter values
     * @return Weixin: weixin, Weibo: weibo
     */
    @Override
    protected final String getApiApproach() {
        return "weixin";
    }

    /**
     * 用于描述授权方式
     * @return 微信
     */
    @Override
    protected final String getUIApproach() {
        return "微信";
    }
}
