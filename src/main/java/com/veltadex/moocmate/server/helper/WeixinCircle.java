/*
 * WeChat Moments binding used only for sharing: getUserInfo is overridden to show a toast instead
 * of starting login, and both parse hooks do nothing. Setup registers a plain WeChat handler and a
 * second one switched to Moments mode, and does so only if the client is installed. Shared content
 * is an image alone.
 */
package com.veltadex.moocmate.server.helper;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.model.AccountVerifyInfo;
import com.veltadex.moocmate.model.ShareContent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.Map;

public final class WeixinCircle extends UMAccountHelper {

    private static final String TAG = WeixinCircle.class.getSimpleName();

    private WeixinCircle() {
        super(SHARE_MEDIA.WEIXIN_CIRCLE);
    }

    public static WeixinCircle getInstance() {
        return InstanceHolder.holder;
    }

    private static class InstanceHolder {
        public static WeixinCircle holder = new WeixinCircle();
    }

    @Override
    public final void getUserInfo(Context context, AccountDataCallback callback) {
        // 朋友圈不支持登录
        Toast.makeText(context, "登录微信需使用WeixinAccount", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected final boolean configSSOHandler(Context context) {
        final String appId = "YOUR_WEIXIN_APP_ID";
        final String appSecret = "YOUR_WEIXIN_APP_SECRET";

        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(context, appId, appSecret);
        if (!wxHandler.isClientInstalled()) {
            Toast.makeText(context, context.getString(R.string.oauth_weixin_app_missing), Toast.LENGTH_SHORT).show();
            return false;
        }
        wxHandler.setRefreshTokenAvailable(false);
        // The plain handler is registered first; the Moments handler below uses the same
        // credentials with setToCircle(true).
        wxHandler.addToSocialSDK();

        // 添加微信朋友圈平台
        UMWXHandler wxCircleHandler = new UMWXHandler(context, appId, appSecret);
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        return true;
    }

    @Override
    protected final void generateShareContent(Context context, ShareContent content) {
        // 微信分享重新定义
        mController.setShareContent(null);
        mController.setShareMedia(new UMImage(context, content.getBitmap()));
    }

    /**
     * verifyInfo暂时不需要
     */
    @Override
    protected final void parseVerifyInfo(Bundle values, AccountVerifyInfo verifyInfo) {
    }

    /**
     * verifyInfo暂时不需要
     */
    @Override
    protected final void parseUserInfo(Map<String, Object> values, AccountVerifyInfo verifyInfo) {
    }

    /**
     * API Request parameter values
     * @return Weixin: weixin, Weibo: weibo
     */
    @Override
    protected final String getApiApproach() {
        // Stored as the approach only when a login flow runs, which the getUserInfo override here
        // prevents.
        return "weixin_circle";
    }

    /**
     * 用于描述授权方式
     * @return 微信朋友圈
     */
    @Override
    protected final String getUIApproach() {
        return "微信朋友圈";
    }
}
