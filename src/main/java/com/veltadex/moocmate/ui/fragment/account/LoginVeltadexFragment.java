/*
 * Drives a third-party OAuth login inside a WebView and turns it into a signed-in app session.
 * init loads the authorization page, and when a page finishes loading at the redirect address, the
 * text after "code=" goes to getVeltadexToken. That method POSTs the code through PostRequest, and
 * a non-empty access token is wrapped into a password-grant CreateTokenReq for getMOOCToken.
 * getMOOCToken then either registers a new user (scope "register") or loads the existing user,
 * tells the splash activity where to go, and calls loginIM. Each step starts only from the
 * previous step's success callback, so the nesting fixes the order.
 */
package com.veltadex.moocmate.ui.fragment.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.model.Token;
import com.veltadex.moocmate.model.User;
import com.veltadex.moocmate.model.request.CreateTokenReq;
import com.veltadex.moocmate.model.response.TokenVeltadex;
import com.veltadex.moocmate.server.IMServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 第三方账号登陆的授权Fragment
 * 流程：webView授权，POST获取第三方TOKEN，创建&更新MOOC TOKEN，登录IM。
 */
public class LoginVeltadexFragment extends Fragment {

    /**
     * Serves as the log tag and as the page name passed to the analytics start and end calls in
     * onResume and onPause.
     */
    private static final String TAG = "LoginVeltadexFragment";

    private static final String OAUTH_URL = "https://account.oauth-provider.example/oauth2/authorize/?client_id=YOUR_CLIENT_ID&response_type=code&display=mobile&redirect_uri=http://www.mobile-app.example/mobile-loading.html";
    private static final String TOKEN_URL = "https://account.oauth-provider.example/oauth2/token/";
    /**
     * Must match the redirect_uri inside OAUTH_URL and the one sent in getParams, because OAuth
     * requires the token request to repeat the authorization redirect; onPageFinished matches it
     * as a prefix.
     */
    private static final String REDIRECT_URL = "http://www.mobile-app.example/mobile-loading.html";

    private WebView webView;
    private WebViewClient webViewClient;

    private boolean dataFlying;
    private View rootView;
    /**
     * Set once in init, then used for the Toast and the back-stack pop; it keeps the activity seen
     * at the first onCreateView.
     */
    FragmentActivity mActivity;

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

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated and init runs only once per fragment instance, so a re-created view
        // reuses the same WebView without reloading OAUTH_URL.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_login_veltadex, container, false);
            // Returning true consumes any touch that reaches the root, so taps on empty areas
            // don't fall through to views under this fragment.
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
            init();

        }
        return rootView;
    }

    protected void init() {
        mActivity = getActivity();
        webView = (WebView) rootView.findViewById(R.id.web_view);
        webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading every link in the same WebView keeps redirects inside it, so
                // onPageFinished gets to see the redirect address.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Everything after "code=" up to the end is taken, e.g.
                // ".../mobile-loading.html?code=abc" yields "abc".
                if (url.startsWith(REDIRECT_URL)) {
                    String code = url.substring(url.indexOf("code=") + 5);
                    getVeltadexToken(code);
                }
            }
        };


        //关闭硬件加速器
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // JavaScript is switched on so the authorization page's scripts can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        //加载数据
        webView.loadUrl(OAUTH_URL);

        //toolbar
        TextView tvBarText = (TextView) rootView.findViewById(R.id.toolbar_text);
        tvBarText.setText(getString(R.string.frag_login_veltadex));
        View toolbarIcon = rootView.findViewById(R.id.toolbar_icon);
        toolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar icon leaves the login by popping this fragment off the activity's
                // back stack.
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });
    }


    /**
     * 使用授权code获取第三方Token
     *
     * @param code 授权code
     */
    public void getVeltadexToken(String code) {
        GKLog.i(TAG, "getVeltadexToken code received");
        // The code travels as a form parameter of PostRequest, and the request runs asynchronously
        // once added to NetManager.
        PostRequest request = new PostRequest(TOKEN_URL, code,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        TokenVeltadex veltadexToken = new Gson().fromJson(s, TokenVeltadex.class);
                        // Login continues only when the response carries a non-empty access_token;
                        // otherwise nothing further happens and the user stays on the WebView.
                        if (!TextUtils.isEmpty(veltadexToken.getAccess_token())) {
                            GKLog.i(TAG, "getVeltadexToken onResponse");
                            CreateTokenReq token = new CreateTokenReq();
                            token.setAuth_approach("veltadex");
                            String nickname = veltadexToken.getNickname();
                            // The third-party identity is sent in password-grant form: ukey
                            // becomes the username, the third-party access token becomes the
                            // password, and auth_approach marks the source. The nickname is held
                            // back for a possible registration.
                            token.setGrant_type("password");
                            token.setUsername(veltadexToken.getUkey());
                            token.setPassword(veltadexToken.getAccess_token());
                            getMOOCToken(token, nickname);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Failures are only logged, so the user gets no message and stays on the
                        // page.
                        GKLog.i(TAG, "getVeltadexToken onErrorResponse = " + volleyError.toString());
                        volleyError.printStackTrace();
                    }
                }
        );

        NetManager.getInstance().addRequest(request);
    }

    /**
     * Exchanges the third-party credentials for an app token. The register scope leads to a
     * nickname check, user creation, a second createToken with the same request, and then IM
     * login. Any other result loads user info and goes to the main screen. Only success callbacks
     * are overridden here.
     */
    final void getMOOCToken(final CreateTokenReq token, final String nickname) {
        //得到MOOC服务器Token
        UserServer.getInstance().createToken(token, new DefaultBackHandler<Token>() {
            @Override
            public void onRequestSuccess(final Token mtoken) {
                //scope为register表示尚未注册，需创建用户；否则获取userInfo
                if ((!TextUtils.isEmpty(mtoken.getAccess_token())) && mtoken.getScope().equals("register")) {
                    //检查昵称是否可用
                    UserServer.getInstance().checkUsernameUsable(nickname, new DefaultBackHandler<String>() {
                        @Override
                        public void onRequestSuccess(final String name) {
                            // The name delivered by checkUsernameUsable, not the raw third-party
                            // nickname, becomes the new user's nickname.
                            GKLog.i(TAG, "checkUsernameUsable success name=" + name);

                            //创建用户
                            final User user = new User();
                            user.setNickname(name);
                            user.setAvatar("");
                            // A new user starts with an empty avatar and the gender value "guess".
                            user.setGender("guess");
                            UserServer.getInstance().createUser(user, new DefaultBackHandler<User>() {
                                @Override
                                public void onRequestSuccess(User createdUser) {
                                    // The token request is repeated after creation, and loginIM is
                                    // started right away without waiting for that second token.
                                    GKLog.i(TAG, "createUser success user=" + createdUser.toString());
                                    //更新MOOC TOKEN
                                    UserServer.getInstance().createToken(token, new DefaultBackHandler<Token>() {
                                        @Override
                                        public void onRequestSuccess(Token token) {
                                            GKLog.i(TAG, "upadteToken success");
                                            // The splash activity is messaged only while this
                                            // fragment is still attached; loginIM runs either way.
                                            if (isAdded()) {
                                                HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.SPLASH_ACTIVITY,
                                                        HandlerUtil.MessageCode.GOTO_CREATE_USER);
                                            }
                                        }
                                    });
                                    //登录IM
                                    loginIM(createdUser);
                                }
                            });
                        }
                    });
                } else {
                    // This branch covers both an empty access token and any scope other than
                    // "register".
                    Toast.makeText(mActivity, "正在加载用户信息",
                            Toast.LENGTH_SHORT).show();
                    UserServer.getInstance().getUserInfo(new DefaultBackHandler<User>() {
                        @Override
                        public void onRequestSuccess(User user) {
                            // An existing user is sent straight to the main activity rather than
                            // the create-user step.
                            if (isAdded()) {
                                HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.SPLASH_ACTIVITY,
                                        HandlerUtil.MessageCode.GOTO_MAIN_ACTIVITY);
                            }
                            //登录IM
                            loginIM(user);
                        }
                    });

                }


            }
        });
    }


    final void loginIM(User user) {
        // The nickname is read before the asynchronous login so the success callback can push it
        // to the IM server.
        final String nickname = user.getNickname();
        IMServer.getInstance().login(user, new DataListener<Object>() {

            @Override
            public void onRequestSuccess(Object o) {
                IMServer.getInstance().updateNickname(nickname);
            }

            // IM login errors and network errors are ignored, so app login still counts as done
            // without IM.
            @Override
            public void onRequestError(int code, ErrorData error) {
            }

            @Override
            public void onNetError(String volleyError) {
            }
        });

    }


    /**
     * Builds a form body as key=value pairs, each followed by '&', with keys and values
     * URL-encoded. For example, {a:"x y"} with "UTF-8" gives "a=x+y&". The order of pairs follows
     * the map's iteration order.
     */
    private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            // Turns the checked encoding exception into an unchecked one so callers need no try
            // block.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    /**
     * A Volley POST that sends the authorization-code grant as form fields and hands the raw
     * response string to the listener.
     */
    private class PostRequest extends StringRequest {

        /**
         * Empty map, so getHeaders adds no request headers.
         */
        private Map<String, String> headers = new HashMap<String, String>();
        private String code;

        public PostRequest(String url, String code, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(Method.POST, url, listener, errorListener);
            this.code = code;
        }

        @Override
        protected Map<String, String> getParams() {

            // A fresh map is built on each call, so it always carries the code stored at
            // construction.
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("client_id", "YOUR_CLIENT_ID");
            paramsMap.put("client_secret", "YOUR_CLIENT_SECRET");
            paramsMap.put("grant_type", "authorization_code");
            paramsMap.put("code", code);
            // Repeats the redirect address used during authorization, as the authorization-code
            // grant requires.
            paramsMap.put("redirect_uri", REDIRECT_URL);

            return paramsMap;
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }
    }


}
