/*
 * Wraps the backend's article endpoints in one shared instance. Each request method fills a
 * Parameter.Builder with path values and, where needed, a Gson-serialized JSON body under the key
 * "json". It then sends the request through NetManager with the matching HTTP verb. The three
 * DataListener outcomes (success, server error with code and ErrorData, network failure) pass to
 * the caller's BackHandler unchanged. Adding and removing an article favorite is not sent from
 * here but handed to CollectionServer.
 */
package com.veltadex.moocmate.server;

import android.support.annotation.NonNull;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.net.model.Parameter;
import com.veltadex.moocmate.model.Article;
import com.veltadex.moocmate.model.ArticleRemark;
import com.veltadex.moocmate.model.Collection;
import com.veltadex.moocmate.model.request.CollectionReq;
import com.veltadex.moocmate.model.request.CreateArticle;
import com.veltadex.moocmate.model.request.CreateArticleRemark;
import com.veltadex.moocmate.server.backhandler.BackHandler;

import java.util.List;

public class ArticleServer {


    private static final String TAG = ArticleServer.class.getSimpleName();

    private ArticleServer() {

    }

    /**
     * Returns the single instance that InstanceHolder creates; the constructor is private, so this
     * is the only way to get one.
     */
    public static ArticleServer getInstance() {
        return InstanceHolder.holder;
    }

    /**
     * 根据ID获取文章详情
     * @param articleId
     */
    public void getArticleById(String articleId, final BackHandler<Article> handler) {
        // The article id fills the {article_id} placeholder of the path; the parsed Article
        // reaches the handler on success, and errors pass through with their original code and
        // message.
        NetManager.getInstance().request(Request.Method.GET, "/article/{article_id}",
                Parameter.Builder.getInstance().addPath("article_id", articleId).build(), new DataListener<Article>() {
                    @Override
                    public void onRequestSuccess(Article result) {
                        handler.onRequestSuccess(result);
                    }

                    @Override
                    public void onRequestError(int code, ErrorData data) {
                        handler.onRequestError(code, data);
                    }

                    @Override
                    public void onNetError(String message) {
                        handler.onNetError(message);
                    }
                });
    }

    public void createArticleByUrl(String url, final BackHandler<Article> handler) {
        // The URL is wrapped in a CreateArticle object and serialized by Gson into the request
        // body.
        CreateArticle req = new CreateArticle();
        req.setUrl(url);
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.add("json", new Gson().toJson(req), Parameter.Type.BODY);
        NetManager.getInstance().request(Request.Method.POST, "/article/{article_id}",
                builder.build(), new DataListener<Article>() {
                    @Override
                    public void onRequestSuccess(Article result) {
                        handler.onRequestSuccess(result);
                    }

                    @Override
                    public void onRequestError(int code, ErrorData data) {
                        handler.onRequestError(code, data);
                    }

                    @Override
                    public void onNetError(String message) {
                        handler.onNetError(message);
                    }
                });
    }

    /**
     * articleId is an int and is turned into text for the path; the remarks arrive as one list in
     * a single callback, with no paging parameters added.
     */
    public void getArticleRemarks(int articleId, final BackHandler<List<ArticleRemark>> handler) {
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("article_id", String.valueOf(articleId));
        NetManager.getInstance().request(Request.Method.GET, "/article/{article_id}/remark/{remark_id}", builder.build(), new DataListener<List<ArticleRemark>>() {
            @Override
            public void onRequestSuccess(List<ArticleRemark> result) {
                handler.onRequestSuccess(result);
            }

            @Override
            public void onRequestError(int code, ErrorData data) {
                handler.onRequestError(code, data);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        });
    }



    /**
     * POSTs a new remark: the article id goes into the path and Gson serializes the remark object
     * into the body; the ArticleRemark the server returns is passed on.
     */
    public void createArticleRemark(int articleId, CreateArticleRemark remark, final BackHandler<ArticleRemark> handler) {
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("article_id", String.valueOf(articleId)).add("json", new Gson().toJson(remark), Parameter.Type.BODY);
        NetManager.getInstance().request(Request.Method.POST, "/article/{article_id}/remark/{remark_id}", builder.build(), new DataListener<ArticleRemark>() {
            @Override
            public void onRequestSuccess(ArticleRemark result) {
                handler.onRequestSuccess(result);
            }

            @Override
            public void onRequestError(int code, ErrorData data) {
                handler.onRequestError(code, data);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        });
    }

    public void updateArticleRemark(int articleId, int remarkId, CreateArticleRemark remark, final BackHandler<ArticleRemark> handler) {
        Parameter.Builder builder = Parameter.Builder.getInstance();
        // Both placeholders are filled, so the remark is addressed by article and remark id; the
        // ints become text through string concatenation, so articleId 5 and remarkId 12 yield the
        // path values "5" and "12".
        builder.addPath("article_id", articleId + "").addPath("remark_id", remarkId + "").add("json", new Gson().toJson(remark), Parameter.Type.BODY);
        NetManager.getInstance().request(Request.Method.PUT, "/article/{article_id}/remark/{remark_id}", builder.build(), new DataListener<ArticleRemark>() {
            @Override
            public void onRequestSuccess(ArticleRemark result) {
                handler.onRequestSuccess(result);
            }

            @Override
            public void onRequestError(int code, ErrorData data) {
                handler.onRequestError(code, data);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        });
    }

    /**
     * DELETE addresses the remark by both ids and sends no body; the ArticleRemark delivered by
     * the listener goes straight to the handler.
     */
    public void deleteArticleRemark(int articleId, int remarkId, final BackHandler<ArticleRemark> handler) {
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("article_id", articleId + "").addPath("remark_id", remarkId + "");
        NetManager.getInstance().request(Request.Method.DELETE, "/article/{article_id}/remark/{remark_id}", builder.build(), new DataListener<ArticleRemark>() {
            @Override
            public void onRequestSuccess(ArticleRemark remark) {
                handler.onRequestSuccess(remark);
            }

            @Override
            public void onRequestError(int code, ErrorData data) {
                handler.onRequestError(code, data);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        });
    }

    /**
     * Builds a favorite request of genre ARTICLE that ties the article's id to the given room id,
     * then lets CollectionServer send it. The handler therefore gets CollectionServer's result,
     * which comes after that class tells its registered adapters on success. article is
     * dereferenced, so it must not be null.
     */
    public void collect(int roomId, Article article, @NonNull final BackHandler<Collection> handler) {

        CollectionReq req = new CollectionReq();
        req.setGenre(CollectionServer.Genre.ARTICLE);
        req.setRelation_id(article.getId());
        req.setRoom_id(roomId);

        CollectionServer.getInstance().collect(req, handler);

    }

    /**
     * A favorite is removed through the id stored in the article's current favorite. When the
     * article has none, no request is sent and the handler is never called, so a caller waiting on
     * it gets no callback.
     */
    public void cancelCollected(Article article, @NonNull final BackHandler<Collection> handler) {

        if (article.getCurrent_favorite() != null) {
            CollectionServer.getInstance().cancelCollect(article.getCurrent_favorite().getId(), handler);
        }

    }

    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, and
     * class initialization is thread-safe, so no locking is needed.
     */
    private static class InstanceHolder {
        public static ArticleServer holder = new ArticleServer();
    }
}
