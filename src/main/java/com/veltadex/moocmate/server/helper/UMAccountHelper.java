/*
 * Template base for social-platform login and sharing through the Umeng social SDK. Subclasses
 * supply SSO setup, share content and the parsing of platform responses, while the base drives the
 * flow. getUserInfo runs OAuth, parses the token bundle into mVerifyInfo, then fetches the profile
 * and merges it into that same object before reporting it. shareTo builds content and posts it
 * directly. Both assign a freshly fetched mController before calling subclass hooks, so hooks that
 * use mController depend on running inside these flows.
 */
package com.veltadex.moocmate.server.helper;

import android.content.Context;
import android.os.Bundle;

import com.veltadex.moocmate.model.AccountVerifyInfo;
import com.veltadex.moocmate.model.ShareContent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public abstract class UMAccountHelper {

    private static final String TAG = UMAccountHelper.class.getSimpleName();

    protected UMSocialService mController;

    /**
     * Default platform, overwritten by the only constructor.
     */
    private SHARE_MEDIA mPlatform = SHARE_MEDIA.SINA;

    /**
     * Shared across the callbacks of one login flow. It is recreated when auth starts and reset on
     * error or cancel, so a new flow never starts from an earlier flow's tokens.
     */
    AccountVerifyInfo mVerifyInfo;

    /**
     * @param platform    SHARE_MEDIA.WEIXIN
     */
    protected UMAccountHelper(SHARE_MEDIA platform) {
        mPlatform = platform;
    }

    /**
     * Check SSOHandler, return FALSE if SSOHandler is NOT ready.
     * @param context   for Controller setSsoHandler
     * @return SSOHandler status.
     */
    protected abstract boolean configSSOHandler(Context context);

    /**
     * ShareContent是通用数据，需要转成IShareMedia类型
     */
    protected abstract void generateShareContent(Context context, ShareContent content);

    protected abstract void parseVerifyInfo(Bundle values, AccountVerifyInfo verifyInfo);

    protected abstract void parseUserInfo(Map<String, Object> map, AccountVerifyInfo verifyInfo);

    /**
     * API Request parameter values
     * @return Weixin: weixin, Weibo: weibo
     */
    protected String getApiApproach() {
        // Empty default; subclasses return the identifier stored as the verify info's approach.
        return "";
    }

    /**
     * 用于描述授权方式
     */
    protected String getUIApproach() {
        // Empty default; the value is inserted into user-facing status messages, so an empty value
        // leaves those messages without a platform name.
        return "";
    }

    /**
     * clear access_token, uid
     */

    final void clearVerifyInfo() {
        // Replaces the object instead of clearing it, so a reference already passed to a callback
        // keeps its old values.
        mVerifyInfo = new AccountVerifyInfo();
    }

    /*-----------------------*/
    /*     对外提供API      */
    /*-----------------------*/

    /**
     * invoke UMController GetUserInfo method to get access_token & uid
     * @param context       for Controller GetUserInfo
     * @param callback      for authorization callback
     */
    public void getUserInfo(final Context context, final AccountDataCallback callback) {
        mController = UMServiceFactory.getUMSocialService("com.umeng.login");
        // If the handler is not ready, the method returns and no callback fires.
        if (configSSOHandler(context)) {

            // OAuth runs asynchronously, and events arrive through this listener: start first,
            // then complete, error or cancel.
            mController.doOauthVerify(context, mPlatform, new SocializeListeners.UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {
                    // 作为授权开始callback使用
                    mVerifyInfo = new AccountVerifyInfo();      // 初始化
                    mVerifyInfo.setApproach(getApiApproach());
                    callback.onStart(String.format("开始请求%s授权", getUIApproach()));

                }

                @Override
                public void onComplete(Bundle values, SHARE_MEDIA platform) {
                    // 作为授权成功callback使用
                    parseVerifyInfo(values, mVerifyInfo);
                    // A second async request fetches the profile; mVerifyInfo already holds the
                    // token and uid parsed just above, and parseUserInfo adds to it.
                    mController.getPlatformInfo(context, platform, new SocializeListeners.UMDataListener() {
                        @Override
                        public void onStart() {
                            // 开始获取信息callback
                            callback.onFlying("正在获取授权信息...");
                        }

                        @Override
                        public void onComplete(int status, Map<String, Object> info) {
                            // Success needs status 200 and a non-null map. For example, status 200
                            // with a null info map still goes to onError and resets the verify
                            // info.
                            if (status == 200 && info != null) {
                                // 获取用户信息
                                parseUserInfo(info, mVerifyInfo);
                                callback.onComplete(mVerifyInfo, "授权成功");
                            } else {
                                // 授权失败
                                callback.onError("获取授权信息出错\n" + "[Status]" + status);
                                clearVerifyInfo();
                            }
                        }
                    });
                }

                @Override
                public void onError(SocializeException e, SHARE_MEDIA platform) {
                    // 作为获取用户信息错误callback
                    callback.onError("获取授权信息出错\n" + "[Message]" + e.getMessage() + "\n[Status]" + e.getErrorCode());
                    clearVerifyInfo();
                }

                @Override
                public void onCancel(SHARE_MEDIA platform) {
                    // 取消授权callback
                    callback.onCancel(String.format("%s授权被取消", getUIApproach()));
                    clearVerifyInfo();
                }
            });
        }
    }

    /**
     * shareTo invoke controller direct share
     * @param callback onStart when sharing begins, onComplete with the result
     *                 {200: 成功, 40000: 取消, Other: 失败}
     */
    public void shareTo(final Context context, ShareContent share, final AccountDataCallback callback) {
        // Uses a different service descriptor from login, and turns off toasts and drops earlier
        // listeners before this share registers its own.
        mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        mController.getConfig().closeToast();
        mController.getConfig().cleanListeners();
        if (configSSOHandler(context)) {
            // 生成分享内容，提供给mController
            generateShareContent(context, share);

            mController.directShare(context, mPlatform, new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {
                    // 分享开始callback
                    callback.onStart(String.format("正在分享到%s", getUIApproach()));
                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int status, SocializeEntity entity) {
                    // 分享结束callback
                    String msg;
                    // Status mapping: 200 means success and 40000 means cancelled; any other value
                    // is a failure with the code shown, e.g. 5027 gives a message ending in
                    // [5027].
                    if (status == 200) {
                        msg = "分享成功";
                    } else if (status == 40000) {
                        msg = "分享被取消";
                    } else {
                        msg = "分享失败 [" + status + "]";
                    }
                    // A share produces no account info, so null is passed in place of the data.
                    callback.onComplete(null, msg);
                }
            });
        }
    }
}
