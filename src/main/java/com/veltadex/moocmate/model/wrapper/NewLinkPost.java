/*
 * Shares a URL as a post in a room, in two network stages. First, start() has the article server
 * create an article for the URL, or fetch it again later. Once that article has a title,
 * sendPost() builds the post around it and submits it through PostServer. Empty titles and failed
 * article calls are retried on a delay schedule through the same backHandler, while a failed post
 * submission ends the attempt at once. The flying and success flags record progress, and notifyUI
 * asks the post list to redraw this item after each change.
 */
package com.veltadex.moocmate.model.wrapper;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.NetworkUtil;
import com.veltadex.moocmate.model.Article;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.model.Snapshot;
import com.veltadex.moocmate.server.ArticleServer;
import com.veltadex.moocmate.server.PostServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;

public class NewLinkPost extends Post implements SendingData {

    public boolean success;
    public boolean flying;
    /**
     * Delays in milliseconds before each retry. Its length caps retries at four, so a fifth
     * failure within one start() ends the attempt.
     */
    int[] retryPolicy = {1000, 2000, 3000, 3000};
    int retryTime = 0;
    /**
     * articleID stays 0 until the first article response. start() does not reset it, so later
     * attempts fetch that article by id instead of creating another one.
     */
    int roomID, articleID = 0;
    private final String SNAPSHOT_TYPE = "article";
    String url;
    private Context mContext;
    private int position;
    private Handler handler;

    /**
     * position -1 keeps notifyUI silent until bindUI is called. The Handler binds to the Looper of
     * the constructing thread, so that thread must have one.
     */
    public NewLinkPost(Context context, int roomID, String url) {
        super();
        mContext = context;
        position = -1;
        this.url = url;
        this.roomID = roomID;
        handler = new Handler();
        setUser(UserServer.getInstance().getUser().toUserMeta());
    }

    @Override
    public void start() {
        success = false;
        flying = true;
        retryTime = 0;
        notifyUI();
        // The first attempt runs with no delay.
        detect(0);
    }

    @Override
    public void bindUI(int position) {
        this.position = position;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    final void replace() {
        PostServer.getInstance().addToAll(this);
    }

    final void detect(int delay) {
        // With no connection, the attempt ends here and no retry is used.
        if (!NetworkUtil.networkConnected(mContext)) {
            Toast.makeText(mContext, "分享链接失败，请检查网络", Toast.LENGTH_SHORT).show();
            flying = false;
            success = false;
            notifyUI();
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (articleID > 0) {
                    ArticleServer.getInstance().getArticleById(String.valueOf(articleID), backHandler);
                } else {
                    ArticleServer.getInstance().createArticleByUrl(url, backHandler);
                }
            }
        }, delay);
    }

    final BackHandler<Article> backHandler = new DefaultBackHandler<Article>() {
        @Override
        public void onRequestSuccess(Article article) {
            // The id is kept even when the title is empty. Example: create returns id 42 with no
            // title, so retryTime becomes 1, and after 1000 ms getArticleById("42") asks for it
            // again.
            articleID = article.getId();
            if (!TextUtils.isEmpty(article.getTitle())) {
                Snapshot snapshot = new Snapshot();
                snapshot.setDisplay(article.getTitle());
                snapshot.setCover(article.getCover());
                snapshot.setGenre(SNAPSHOT_TYPE);
                setArticle_snapshot(snapshot);
                setUri("/article/" + article.getId());
                notifyUI();
                sendPost();
            } else {
                retryTime++;
                // retryTime values 1 to 4 pick delays of 1000, 2000, 3000 and 3000 ms. At 5 the
                // index would pass the end of the array, so the attempt fails instead.
                if (retryTime <= retryPolicy.length) {
                    detect(retryPolicy[retryTime - 1]);
                } else {
                    flying = false;
                    success = false;
                    notifyUI();
                }
            }

        }

        @Override
        public void onRequestError(int code, ErrorData errorData) {
            retryTime++;
            if (retryTime <= retryPolicy.length) {
                detect(retryPolicy[retryTime - 1]);
            } else {
                flying = false;
                success = false;
                notifyUI();
            }
        }

        @Override
        public void onNetError(String msg) {
            retryTime++;
            if (retryTime <= retryPolicy.length) {
                detect(retryPolicy[retryTime - 1]);
            } else {
                flying = false;
                success = false;
                notifyUI();
            }
        }
    };

    final void sendPost() {
        if (!NetworkUtil.networkConnected(mContext)) {
            ErrorHelper.getInstance().showErrorMessage("分享链接失败，请检查网络");
            flying = false;
            success = false;
            notifyUI();
            return;
        }
        // The user id is taken just before sending, from whichever user is current at that moment.
        setUser_id(UserServer.getInstance().getUser().getId());

        BackHandler<Post> bh = new DefaultBackHandler<Post>() {
            @Override
            public void onRequestSuccess(Post post) {
                // On success, this object takes the server's post via setValues and is added with
                // addToAll. PostServer is then told that sending finished for this room.
                NewLinkPost.this.setValues(post);
                NewLinkPost.this.replace();
                NewLinkPost.this.success = true;
                NewLinkPost.this.flying = false;
                PostServer.getInstance().markSendingSuccess(roomID, NewLinkPost.this, post);
                notifyUI();
            }

            @Override
            public void onRequestError(int code, ErrorData errorData) {
                // The inherited handling runs first. This submission is not retried, so only
                // another start() tries again.
                super.onRequestError(code, errorData);
                success = false;
                flying = false;
                notifyUI();
            }

            @Override
            public void onNetError(String msg) {
                super.onNetError(msg);
                success = false;
                flying = false;
                notifyUI();
            }
        };
        PostServer.getInstance().newPost(this, roomID, bh);
    }

    final void notifyUI() {
        // Without a bound position no message is sent; arg1 carries the list position to refresh.
        if (position >= 0) {
            Message msg = Message.obtain();
            msg.what = HandlerUtil.MessageCode.UPDATE_DATA;
            msg.arg1 = position;
            HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.POST_LIST, msg);
        }
    }

    @Override
    public String toString() {
        return "LinkPost{" +
                "success=" + success +
                ", flying=" + flying +
                ", url='" + url + '\'' +
                '}';
    }

}
