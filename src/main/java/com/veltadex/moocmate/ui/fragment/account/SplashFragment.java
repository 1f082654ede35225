/*
 * Runs the splash and login entry screen. It waits SPLASH_LIMIT ms, then either hands a saved
 * session to the activity or reveals the login buttons with a staggered animation. Weixin or Weibo
 * sign-in returns an AccountVerifyInfo through authCallback. getMOOCToken trades it for a token,
 * then either registers a new user or loads the existing one, and also logs the user in to
 * IMServer. The flying and initDone flags decide whether onStart may show the buttons at once.
 */
package com.veltadex.moocmate.ui.fragment.account;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltadex.moocmate.AppConfig;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.model.AccountVerifyInfo;
import com.veltadex.moocmate.model.Token;
import com.veltadex.moocmate.model.User;
import com.veltadex.moocmate.model.request.CreateTokenReq;
import com.veltadex.moocmate.server.IMServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.server.helper.AccountDataCallback;
import com.veltadex.moocmate.server.helper.WeiboAccount;
import com.veltadex.moocmate.server.helper.WeixinAccount;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * Splash screen that waits briefly, then either continues a saved session or reveals the Weixin,
 * Weibo and Veltadex login buttons. Results go to the activity as HandlerUtil messages
 * GOTO_LOGIN_VELTADEX, GOTO_MAIN_ACTIVITY and GOTO_CREATE_USER.
 */
public class SplashFragment extends Fragment {

    private static final String TAG = "SplashFragment";
    /**
     * Read by onStart together with initDone. The buttons are shown there only while this is
     * false.
     */
    private boolean flying;
    /**
     * Delay in milliseconds before the chosen splash Runnable in init runs.
     */
    private static final int SPLASH_LIMIT = 1500;
    private View rootView;
    FragmentActivity mActivity;
    private UMSocialService mController;

    private String accessToken, uid, expireIn;

    View loginWeibo;
    View loginWeixin;
    View loginHint;
    View loginVeltadex;
    View slogan;

    /**
     * When the fragment comes back after the animated reveal has finished, the buttons are set
     * visible directly so they are not animated again.
     */
    @Override
    public void onStart() {
        super.onStart();
        GKLog.i(TAG, "onStart");
        if(!flying && initDone){
            showLogin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    public SplashFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so a later onCreateView on the same instance returns it
        // without inflating again or running init a second time.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_splash, container, false);
            // The root consumes every touch, so touches stop here and do not reach views
            // underneath.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            init();
        }
        return rootView;
    }


    /**
     * Called once, from the first onCreateView. It wires the three login buttons to the shared
     * onClick listener and schedules the splash timeout.
     */
    protected void init(){
        mActivity = getActivity();
        mController = UMServiceFactory.getUMSocialService("com.umeng.login");

        loginWeibo = rootView.findViewById(R.id.login_from_weibo);
        loginWeixin = rootView.findViewById(R.id.login_from_weixin);
        loginVeltadex = rootView.findViewById(R.id.login_from_veltadex);
        loginHint = rootView.findViewById(R.id.login_hint);


        loginWeibo.setOnClickListener(onClick);
        loginWeixin.setOnClickListener(onClick);
        loginVeltadex.setOnClickListener(onClick);
        // The Handler binds to the calling thread's looper. That is the UI thread here, because
        // init runs from onCreateView.
        final Handler handler = new Handler();

        GKLog.i(TAG, "UserInfo="+ UserServer.getInstance().getUser().toString());

        // After SPLASH_LIMIT ms (1500), a logged-in user goes straight on with GOTO_MAIN_ACTIVITY;
        // everyone else gets the login buttons.
        handler.postDelayed(UserServer.getInstance().isLogin() ? new Runnable() {
            @Override
            public void run() {
                // The IM session is restored only when it is not already active, which avoids a
                // second IMServer login.
                if(!IMServer.getInstance().isLoggedIn()){
                    loginIM(UserServer.getInstance().getUser());
                }
                // The delayed Runnable can fire after the fragment has been detached. The message
                // is sent only while the fragment is still added.
                if(isAdded()){
                    HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.SPLASH_ACTIVITY, HandlerUtil.MessageCode.GOTO_MAIN_ACTIVITY);
                }
            }
        } : new Runnable() {
            @Override
            public void run() {
                showLoginWithAnim();
            }
        }, SPLASH_LIMIT);

        initViewPosition();
        setFlavorLogo();

    }

    private void initViewPosition(){

        slogan = rootView.findViewById(R.id.slogan_holder);

    }

    private void setFlavorLogo(){
        ImageView flavorLogo = (ImageView) rootView.findViewById(R.id.flavor_logo);
        // The flavor logo stays visible only for the flavor whose name matches this code, compared
        // without regard to case. In every other build it is hidden but still takes up layout
        // space.
        if(!"QD015".equalsIgnoreCase(AppConfig.getFlavorName())){
            flavorLogo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reveals the buttons one after another from a single Handler: Veltadex at 0 ms, Weixin at 70
     * ms, and Weibo plus the hint at 140 ms. On the no-session path the last one settles about
     * 1640 ms after init.
     */
    final void showLoginWithAnim(){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The slogan fades out over 200 ms while the first button animates in.
                slogan.animate().alpha(0)
                .setDuration(200).start();
                Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.show_login_btn);
                loginVeltadex.startAnimation(anim);
                loginVeltadex.setVisibility(View.VISIBLE);
            }
        }, 0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.show_login_btn);
                loginWeixin.startAnimation(anim);
                loginWeixin.setVisibility(View.VISIBLE);
            }
        }, 70);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.show_login_btn);
                loginWeibo.startAnimation(anim);
                loginWeibo.setVisibility(View.VISIBLE);
                loginHint.setVisibility(View.VISIBLE);
                // Alpha is set to 0 before the view fades to 1 over 300 ms, so the hint does not
                // flash at full opacity first.
                loginHint.setAlpha(0);
                loginHint.animate().alpha(1).setDuration(300).start();
                // Set only in the final step. If onStart runs before this, it does not show the
                // buttons early, and the reveal finishes on its own.
                initDone = true;
            }
        }, 140);


    }

    /**
     * Makes all four views visible at once, with no animation and no slogan fade.
     */
    final void showLogin(){

        loginWeixin.setVisibility(View.VISIBLE);
        loginWeibo.setVisibility(View.VISIBLE);
        loginVeltadex.setVisibility(View.VISIBLE);
        loginHint.setVisibility(View.VISIBLE);
    }


    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_from_weixin:
                    // Both social options start that SDK's sign-in with authCallback, which
                    // receives the progress and the result.
                    WeixinAccount.getInstance().getUserInfo(mActivity, authCallback);
                    break;
                case R.id.login_from_weibo:
                    WeiboAccount.getInstance().getUserInfo(mActivity, authCallback);
                    break;
                case R.id.login_from_veltadex:
                    // Login with a Veltadex account is left to the activity.
                    HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.SPLASH_ACTIVITY, HandlerUtil.MessageCode.GOTO_LOGIN_VELTADEX);
                    break;
                default:
                    break;
            }
        }
    };

    String nickname;
    String avatarUrl;

    /**
     * Exchanges the third-party credentials for a token through a password grant, using the uid as
     * the username and the third-party access token as the password. The returned scope decides
     * the branch: "register" means a new account is created.
     */
    final void getMOOCToken(final AccountVerifyInfo accountInfo){

        // Stored in a field because the nested createUser callback reads it later.
        avatarUrl = accountInfo.getAvatarUrl();
        final CreateTokenReq req = new CreateTokenReq();
        req.setPassword(accountInfo.getAccessToken());
        req.setUsername(accountInfo.getUid());//setUserName 输入正确的 uid
        req.setGrant_type("password");
        req.setAuth_approach(accountInfo.getApproach());

        UserServer.getInstance().createToken(req, new DefaultBackHandler<Token>() {
                    @Override
                    public void onRequestSuccess(Token token) {
                        if (!TextUtils.isEmpty(token.getAccess_token()) && token.getScope().equals("register")) {
                            // The server answers with a usable nickname based on the third-party
                            // one. That answer, not the original, becomes the new user's name.
                            UserServer.getInstance().checkUsernameUsable(accountInfo.getNickname(), new DefaultBackHandler<String>() {
                                @Override
                                public void onRequestSuccess(String s) {
                                    nickname = s;
                                    User me = new User();
                                    me.setNickname(nickname);
                                    me.setAvatar(avatarUrl);
                                    me.setGender("guess");
                                    UserServer.getInstance().createUser(me, new DefaultBackHandler<User>() {
                                        @Override
                                        public void onRequestSuccess(User user) {
                                            // The same request is sent again after the user has
                                            // been created, so the final token belongs to the
                                            // registered account. Only then does the activity get
                                            // GOTO_CREATE_USER.
                                            UserServer.getInstance().createToken(req, new DefaultBackHandler<Token>() {
                                                @Override
                                                public void onRequestSuccess(Token token) {
                                                    GKLog.i(TAG, "upadteToken success user=" + token.toString());
                                                    if (isAdded()) {
                                                        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.SPLASH_ACTIVITY, HandlerUtil.MessageCode.GOTO_CREATE_USER);
                                                    }
                                                }
                                            });
                                            // The IM login starts right after the second token
                                            // request is sent, without waiting for its reply.
                                            loginIM(user);
                                        }
                                    });
                                }
                            });

                        } else {		//老用户直接获取user
                            UserServer.getInstance().getUserInfo(new DefaultBackHandler<User>() {
                                @Override
                                public void onRequestSuccess(User user) {
                                    if (isAdded()) {
                                        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.SPLASH_ACTIVITY, HandlerUtil.MessageCode.GOTO_MAIN_ACTIVITY);
                                    }
                                    loginIM(user);
                                }
                            });
                        }
                        // Runs as soon as the follow-up requests are sent, on both branches, so
                        // the buttons are visible before those requests finish.
                        showLogin();
                    }
                }
        );

    }

    /**
     * The nickname is read before the asynchronous login, so the name pushed after success is the
     * one the User held at call time.
     */
    final void loginIM(User me){
        final String nick = me.getNickname();
        IMServer.getInstance().login(me, new DataListener<Object>(){

            @Override
            public void onRequestSuccess(Object data) {

                IMServer.getInstance().updateNickname(nick);
            }

            // The error and network callbacks do nothing, so a failed IM login does not affect the
            // splash flow.
            @Override
            public void onRequestError(int code, ErrorData errorData) {

            }

            @Override
            public void onNetError(String error) {

            }
        });
    }

    /**
     * Every stage of the third-party sign-in shows its message as a short toast. Only onComplete
     * goes further, passing the verified account to getMOOCToken before showing its toast.
     */
    AccountDataCallback authCallback = new AccountDataCallback(){

        @Override
        public void onStart(String message) {
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFlying(String message) {
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(AccountVerifyInfo accountInfo, String message) {
            getMOOCToken(accountInfo);
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(String error) {
            Toast.makeText(mActivity, error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(String message) {
            Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Starts false and becomes true at the end of showLoginWithAnim. Nothing in this class sets it
     * back.
     */
    boolean initDone;
}
