/*
 * Shows one article in a selectable text view, with a favorite toggle, a link to the source page,
 * inline images and saved remarks. getInstance stores the article reference and room id, and the
 * instance-state methods carry them across recreation. init wires the views and registers a
 * message handler. After the enter animation, the article is fetched; its success callback renders
 * the HTML, starts image loads and then loads remarks into the shared SelectableTextViewManager.
 * mArticle stays null until that fetch succeeds, so the click handlers check it first, and
 * onDestroy unregisters the handler and recycles the shared manager.
 */
package com.veltadex.moocmate.ui.fragment.article;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.EventHandler;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.Article;
import com.veltadex.moocmate.model.ArticleRemark;
import com.veltadex.moocmate.model.Collection;
import com.veltadex.moocmate.server.ArticleServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.helper.HtmlTagHandler;
import com.veltadex.moocmate.ui.helper.span.ImageClickSpan;
import com.veltadex.moocmate.ui.widget.mooctextview.ObservableScrollView;
import com.veltadex.moocmate.ui.widget.mooctextview.SelectableTextView;
import com.veltadex.moocmate.ui.widget.mooctextview.SelectableTextViewManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ArticleFragment extends BaseFragment {

    private static final String TAG = "ArticleFragment";
    /**
     * getArticleByUri removes every "/article/" substring from this value to get the id it sends
     * to the server.
     */
    private String articleUri;
    private SelectableTextView mTextView;
    private EventHandler mHandler;
    private ObservableScrollView scrollView;
    /**
     * This is null until getArticleById succeeds, and it is replaced wholesale by that callback.
     */
    Article mArticle;
    /**
     * This is passed to every collect request, and onSaveInstanceState preserves it.
     */
    int roomID;
    /**
     * This is the last remark delivered through SEND_ARTICLE_LABLE, and it is null until one
     * arrives.
     */
    ArticleRemark remark;

    /**
     * The values are stored through setters rather than an arguments Bundle, so only
     * onSaveInstanceState keeps them when the system recreates the fragment.
     */
    public static ArticleFragment getInstance(String artilce_id, int roomID) {
        ArticleFragment fragment = new ArticleFragment();
        fragment.setArticleUri(artilce_id);
        fragment.setRoomID(roomID);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates has only what onSaveInstanceState kept.
        if (savedInstanceState != null) {
            articleUri = savedInstanceState.getString("article_uri");
            roomID = savedInstanceState.getInt("room_id");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("article_uri", articleUri);
        outState.putInt("room_id", roomID);
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_article;
    }

    @Override
    protected void init() {
        scrollView = (ObservableScrollView) findViewById(R.id.scrllview);
        mTextView = (SelectableTextView) findViewById(R.id.article_content);
        mTextView.setObservableScrollView(scrollView);
        // The manager is a singleton, so this view and mask become its current targets until
        // onDestroy recycles it.
        SelectableTextViewManager.getInstance().init(mActivity);
        SelectableTextViewManager.getInstance().setCurrentTextView(mTextView);
        SelectableTextViewManager.getInstance().setMaskView(findViewById(R.id.article_maskview));
        findViewById(R.id.navigation_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        findViewById(R.id.button_collection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before the article loads do nothing.
                if (mArticle != null) {
                    if (mArticle.hasFavorite()) {
                        // The toast appears before the request completes. The favorite state and
                        // icon change only in the success callback, so a failed request leaves
                        // them as they were.
                        Toast.makeText(mActivity, "已从收藏夹移除", Toast.LENGTH_SHORT).show();
                        ArticleServer.getInstance().cancelCollected(mArticle, new DefaultBackHandler<Collection>() {
                            @Override
                            public void onRequestSuccess(Collection collection) {
                                super.onRequestSuccess(collection);
                                mArticle.setCurrent_favorite(null);
                                ((ImageView) findViewById(R.id.button_collection)).setImageResource(R.drawable.article_collection_default);
                            }
                        });
                    } else {
                        Toast.makeText(mActivity, "已保存到收藏夹", Toast.LENGTH_SHORT).show();
                        ArticleServer.getInstance().collect(roomID,
                                mArticle, new DefaultBackHandler<Collection>() {
                                    @Override
                                    public void onRequestSuccess(Collection collection) {
                                        super.onRequestSuccess(collection);
                                        mArticle.setCurrent_favorite(collection);
                                        ((ImageView) findViewById(R.id.button_collection)).setImageResource(R.drawable.article_collection_on);
                                    }
                                });
                    }
                }
            }
        });
        findViewById(R.id.original_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mArticle != null) {
                    BrowserFragment.newInstance(mArticle.getUrl()).showMe();
                }
            }
        });
        // The handler is registered after the views are found, because its processors update the
        // collection button.
        initHandler();
    }

    /**
     * setTextContent runs from the fetch callback once mArticle is set, and it reads only views
     * that init already located.
     */
    final void setTextContent() {
        if (mArticle != null) {
            SelectableTextViewManager.getInstance().setArticleId(mArticle.getId());
            Spanned spannedFromNet = Html.fromHtml(mArticle.getContent(), null, new HtmlTagHandler());
            TextView titleTextView = (TextView) findViewById(R.id.article_title);
            titleTextView.setText(mArticle.getTitle());
            // The title's extra lines push the content down. For example, 3 lines at 40px each add
            // 40 * (3 - 1) = 80px to the top height and margin, and the manager uses the sum as
            // its cursor Y offset.
            int titleLines = titleTextView.getLineCount();
            int lineHeight = titleTextView.getLineHeight();
            int titleTotalHeight = lineHeight * (titleLines - 1);
            int scrollTop = mActivity.getResources().getDimensionPixelSize(R.dimen.article_top_height);
            int margin = mActivity.getResources().getDimensionPixelSize(R.dimen.article_content_margintop);
            SelectableTextViewManager.getInstance().setCursorDexY(scrollTop + margin + titleTotalHeight);
            TextView timeTextView = (TextView) findViewById(R.id.article_time);
            // The first 16 characters of a "YYYY-MM-DDTHH:MM:SS" value become "YYYY-MM-DD HH:MM".
            // A shorter string would make substring throw.
            timeTextView.setText(mArticle.getDate_created().substring(0, 16).replace("T", " "));

            // Placeholder positions are searched in the plain text of the spanned content, which
            // has the same characters the text view will hold.
            initImageTask(spannedFromNet.toString());

            // The text is set twice. The second call wraps the view's own current text with
            // TextUtil.customClickableSpan, so image spans added later by setImageSpan start from
            // that wrapped text.
            mTextView.setText(spannedFromNet);
            mTextView.setText(TextUtil.customClickableSpan(mTextView.getText()));
            mTextView.invalidate();

        }
    }

    /**
     * For image i, the loop looks for "[img" + i + "]", so list order must match the placeholder
     * numbers. Each load completes asynchronously and patches the text in place.
     */
    private void initImageTask(String content) {
        ArrayList<String> imgPaths = mArticle.getImages();
        if (imgPaths != null && imgPaths.size() > 0) {
            for (int i = 0; i < imgPaths.size(); i++) {
                String placeHolder = "[img" + i + "]";
                // indexOf finds only the first occurrence. When the placeholder is absent, start
                // is -1 and end is -1 + 6 = 5 for "[img0]", and setImageSpan skips that case.
                int start = content.indexOf(placeHolder);
                int end = start + placeHolder.length();

                String url = imgPaths.get(i);
                ImageLoader.getInstance().loadImage(url, new MyImageLoaderListener(start, end));

            }
        }
    }

    /**
     * The builder copies the current text each time, so spans from images that loaded earlier are
     * kept. Adding spans does not change the length, so ranges computed before any image arrived
     * stay valid.
     */
    private void setImageSpan(int start, int end, Bitmap result, String url) {
        if (start >= 0) {
            try {
                SpannableStringBuilder builder = new SpannableStringBuilder(mTextView.getText());
                ImageSpan span = new ImageSpan(mActivity, result, ImageSpan.ALIGN_BOTTOM);
                // The image is drawn over the placeholder
                // characters, and the click span on the same range opens it by URL.
                builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ImageClickSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTextView.setText(builder, TextView.BufferType.SPANNABLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Each listener carries one placeholder range. Failed or cancelled loads are ignored, so the
     * placeholder text stays visible.
     */
    private class MyImageLoaderListener implements ImageLoadingListener {

        private int start;
        private int end;

        public MyImageLoaderListener(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public void onLoadingStarted(String s, View view) {

        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            // ImageLoader reports the URI it loaded, and the click span uses that URI to open the
            // image.
            setImageSpan(start, end, bitmap, imageUri);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {

        }
    }

    public void setArticleUri(String articleUri) {
        this.articleUri = articleUri;
    }

    public void setRoomID(int roomID) {
        this.roomID = roomID;
    }

    final void goBack() {
        // Popping the back stack is the only navigation the toolbar icon performs.
        mActivity.getSupportFragmentManager().popBackStack();
    }

    private void initHandler() {
        mHandler = new EventHandler();
        // SEND_ARTICLE_LABLE only stores the remark; onBack passes it to the manager, and it may
        // still be null.
        mHandler.addMessageProcessor(HandlerUtil.MessageCode.SEND_ARTICLE_LABLE, new EventProcessor() {
            @Override
            public void process(Message msg) {
                remark = (ArticleRemark) msg.obj;
            }
        });

        // COLLECTION_ARTICLE collects without a toast and without checking whether the article is
        // already a favorite.
        mHandler.addMessageProcessor(HandlerUtil.MessageCode.COLLECTION_ARTICLE,
                new EventProcessor() {
                    // Unlike the button, this path does not check mArticle for null before sending
                    // it to collect.
                    @Override
                    public void process(Message msg) {
                        ArticleServer.getInstance().collect(roomID,
                                mArticle, new DefaultBackHandler<Collection>() {
                                    @Override
                                    public void onRequestSuccess(Collection collection) {
                                        super.onRequestSuccess(collection);
                                        mArticle.setCurrent_favorite(collection);
                                        ((ImageView) findViewById(R.id.button_collection)).setImageResource(R.drawable.article_collection_on);
                                    }
                                });
                    }
                });

        // The fixed key lets other screens post messages to this fragment through HandlerUtil, and
        // onDestroy removes it under the same key.
        HandlerUtil.getInstance().addHandler(HandlerUtil.HandlerKey.FRAGMENT_ARTICLE, mHandler);
    }

    @Override
    protected void onBack() {
        super.onBack();
        SelectableTextViewManager.getInstance().upDateByModel(remark);
    }

    @Override
    protected void onAnimationDone() {
        super.onAnimationDone();
        //这里用文章的id来访问
        getArticleByUri();
    }

    /**
     * This needs mArticle to be set, and it is called only from the fetch success callback.
     */
    final void getRemarks() {
        ArticleServer.getInstance().getArticleRemarks(mArticle.getId(), new DefaultBackHandler<List<ArticleRemark>>() {
            @Override
            public void onRequestSuccess(List<ArticleRemark> articleRemarks) {
                // The raw cast to ArrayList throws ClassCastException if the server layer returns
                // another List type.
                SelectableTextViewManager.getInstance().initSpanByArticleRemarks((ArrayList) articleRemarks);
            }

            @Override
            public void onRequestError(int statusCode, ErrorData data) {
                super.onRequestError(statusCode, data);
            }

            @Override
            public void onNetError(String errorString) {
                super.onNetError(errorString);
            }
        });
    }

    private void getArticleByUri() {
        // For example, "/article/42" becomes "42". Request and network errors are swallowed, so
        // the page stays empty with no message.
        ArticleServer.getInstance().getArticleById(articleUri.replace("/article/", ""), new DefaultBackHandler<Article>() {
            @Override
            public void onRequestSuccess(Article article) {
                mArticle = article;
                setTextContent();
                getRemarks();
                // Only the "on" state is set here. A non-favorite article keeps whatever icon the
                // layout gave the button.
                if (mArticle.hasFavorite()) {
                    ((ImageView) findViewById(R.id.button_collection)).setImageResource(R.drawable.article_collection_on);
                }
            }

            @Override
            public void onRequestError(int statusCode, ErrorData data) {

            }

            @Override
            public void onNetError(String errorString) {

            }
        });
    }

    private void showTextSeletWindow(int dexY, int dexX) {
        SelectableTextViewManager.getInstance().showSelectedWindow(dexY, dexX);
    }

    private void saveLable(ArticleRemark item) {
        SelectableTextViewManager.getInstance().upDateByModel(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // The handler must be unregistered so that later messages do not reach a destroyed
        // fragment. The shared manager is recycled so that it releases this fragment's views.
        super.onDestroy();
        HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.FRAGMENT_ARTICLE);
        SelectableTextViewManager.getInstance().recycle();
        if (mTextView != null) {
            mTextView.recycle();
            // Nulling the field lets the null check skip the recycle call if onDestroy runs again.
            mTextView = null;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The selection cursor is hidden whenever the fragment leaves the screen. This assumes
        // init has already assigned mTextView.
        mTextView.hideCursor();
    }
}
