/*
 * Shows a web page inside a WebView under a toolbar and lets the user collect the page, copy its
 * address or share it. The address comes from the fragment arguments and is normalised by initURL,
 * then loaded by initWebView, so init must run them in that order. Each finished page load asks
 * CollectionServer whether that page is collected. The answer, kept in the isCollected flag,
 * drives the tint of the first menu icon. Menu taps change that flag only when the server reply
 * arrives, and an empty address shows an error layout instead of loading anything.
 */
package com.veltadex.moocmate.ui.fragment.browser;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.Collection;
import com.veltadex.moocmate.server.CollectionServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.share.ShareToMOOCFragment;

public class BrowserFragment extends BaseFragment {
    private static final String TAG = BrowserFragment.class.getSimpleName();

    ProgressBar progressBar;

    private WebView webView;
    private String mURL;


    /**
     * Whether the current page is in the user's collection; it is written only by server callbacks
     * and read by the collect tap and the icon tint.
     */
    boolean isCollected;

    public static BrowserFragment newInstance(String url) {
        BrowserFragment fragment = new BrowserFragment();

        Bundle bundle = new Bundle();
        // Read back under the same "url" key by initURL.
        bundle.putString("url", url);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loading a blank page stops the current page before the reference is dropped;
        // onPageFinished skips about:blank, so this load sends no collected-status request.
        webView.loadUrl("about:blank");
        webView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_browser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflater is cloned with the browser toolbar theme so the layout inflated by the base
        // class picks up that style.
        return super.onCreateView(inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_BrowserToolbar)), container, savedInstanceState);
    }

    @Override
    protected void init() {
        rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
        webView = (WebView) rootView.findViewById(R.id.web_view);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        // Matches the 0 to 100 range that onProgressChanged reports.
        progressBar.setMax(100);
        progressBar.setBackgroundColor(mActivity.getResources().getColor(android.R.color.white));

        // Must run before initWebView, which either loads mURL or shows the error layout.
        initURL();

        initWebView();
    }

    private void initURL() {
        String url = "";

        if (getArguments() != null) {
            url = getArguments().getString("url");
            url = TextUtil.parseUrl(url);

            if (!TextUtil.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (!TextUtils.isEmpty(uri.getScheme())) { // 已带协议头
                    mURL = uri.toString();
                } else {
                    mURL = "http://" + url; // 给予默认http基础链接
                }
            }
        }

        // When the cleaned address is empty, mURL takes that empty value and initWebView shows the
        // error layout; with no arguments url stays "" and takes this path.
        if (TextUtil.isEmpty(url)) {
            mURL = url;
        }
    }

    private void initWebView() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every link opens inside this same WebView, and returning true keeps the system
                // from handling it; about:blank requests are dropped.
                if (!"about:blank".equals(url)) {
                    view.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Replaces the loading placeholder from getTitle with the page's own title, and
                // then checks the collected state for real pages only.
                setTitle(view.getTitle());

                if (!"about:blank".equals(url)) {
                    initCollected(url);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar stays visible while loading and is hidden once the page reports 100.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setUseWideViewPort(true);
        if (!TextUtil.isEmpty(mURL)) {
            webView.loadUrl(mURL);
        } else {
            showError();
        }
    }

    final void initCollected(String url) {

        // The reply arrives asynchronously, so the icon is updated from the callback; no error
        // handler is overridden here, so a failed check leaves isCollected as it was.
        CollectionServer.getInstance().isWebPageCollected(url, new DefaultBackHandler<Boolean>() {
            @Override
            public void onRequestSuccess(Boolean collected) {
                super.onRequestSuccess(collected);
                isCollected = collected;
                updateCollectStatus();
            }
        });
    }

    final void updateCollectStatus() {
        // Skipped when mActivity is null, since the color lookup needs it. The first menu item's
        // icon is tinted while collected and cleared otherwise.
        if (mActivity != null) {
            if (isCollected) {
                getMenu().getItem(0).getIcon().setColorFilter(mActivity.getResources().getColor(R.color.color_24b0f0), PorterDuff.Mode.SRC_IN);
            } else {
                getMenu().getItem(0).getIcon().clearColorFilter();
            }
        }
    }

    private void showError() {
        rootView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        ((ImageView) rootView.findViewById(R.id.empty_icon)).setImageResource(R.drawable.icon_error);
        ((TextView) rootView.findViewById(R.id.empty_title)).setText("无效链接");

        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onInflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.menu_broswer);
    }

    @Override
    protected boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.web_collect:

                // isCollected changes only in the server callbacks: success flips it, and an error
                // writes back the state the tap started from so the icon stays accurate.
                if (isCollected) {
                    CollectionServer.getInstance().removeWebPageCollection(webView.getUrl(), new DefaultBackHandler<Collection>() {
                        @Override
                        public void onRequestSuccess(Collection collection) {
                            super.onRequestSuccess(collection);
                            isCollected = false;
                            updateCollectStatus();
                            showShortToast("已从收藏夹移除");
                        }

                        @Override
                        public void onRequestError(int statusCode, ErrorData errorData) {
                            super.onRequestError(statusCode, errorData);
                            isCollected = true;
                            updateCollectStatus();
                        }
                    });
                } else {
                    CollectionServer.getInstance().collectWebPage(0, webView.getUrl(), new DefaultBackHandler<Collection>() {
                        @Override
                        public void onRequestSuccess(Collection collection) {
                            super.onRequestSuccess(collection);
                            isCollected = true;
                            updateCollectStatus();
                            showShortToast("已添加收藏夹");
                        }

                        @Override
                        public void onRequestError(int statusCode, ErrorData errorData) {
                            super.onRequestError(statusCode, errorData);
                            isCollected = false;
                            updateCollectStatus();
                        }
                    });
                }
                return true;
            case R.id.web_copy_url:
                TextUtil.putOnClipBoard(getActivity(), webView.getUrl());
                showShortToast("已复制到剪贴板");
                return true;
            case R.id.web_share_to_room:
                ShareToMOOCFragment.newInstance(webView.getUrl()).showMe();
                return true;
        }

        // Any other item id is left unhandled.
        return false;
    }

    @Override
    public Config getConfig() {
        return new Config.Builder().hasToolbar(true).hasToolbarShadow(true).build();
    }

    @Override
    protected String getTitle() {
        // Shown until onPageFinished sets the page's own title.
        return "正在加载...";
    }
}
