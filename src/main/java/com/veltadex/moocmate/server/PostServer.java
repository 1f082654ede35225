/*
 * Keeps the in-memory post state for classrooms and turns post actions into REST calls through
 * NetManager. postCache holds the loaded posts of each room, sendingPost holds posts still being
 * sent, allPosts indexes every known post by post id, and postAdapters holds one
 * ServerDataObservable per room whose registered RecyclerView adapters are told to redraw. A
 * screen calls registerPostAdapter to get the room's live list and getPostList to fill it page by
 * page. A draft moves through addNewPost and then markSendingSuccess or removeSendingCache. Where
 * a network callback changes a cache, it does so before it forwards the result, error code or
 * network message to the caller's BackHandler.
 */
package com.veltadex.moocmate.server;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;

import com.android.volley.Request;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.net.model.Parameter;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Collection;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.model.PostReply;
import com.veltadex.moocmate.model.PostStatistics;
import com.veltadex.moocmate.model.PostSupport;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.model.ServiceItem;
import com.veltadex.moocmate.model.request.CollectionReq;
import com.veltadex.moocmate.model.wrapper.SendingData;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.server.observer.ServerDataObservable;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared by the whole app through getInstance, so every screen reads and writes the same caches.
 */
public class PostServer {

    private static final String TAG = PostServer.class.getSimpleName();

    /* 每页加载的数量 */
    private static final int LIMIT = 20;

    /**
     * Private so the only instance is the one built by InstanceHolder.
     */
    private PostServer() {

    }

    /**
     * Holder idiom: the JVM builds the instance once, when getInstance first touches this class.
     */
    private static class InstanceHolder {
        public static PostServer holder = new PostServer();
    }

    public static PostServer getInstance() {
        return PostServer.InstanceHolder.holder;
    }

    /**
     * {@code roomId}为key，{@code List<Post>}为value
     */
    SparseArray<List<Post>> postCache = new SparseArray<>();

    /**
     * Post id to Post, filled by every path that receives posts from the server, so later lookups
     * by id return the same object the lists hold.
     */
    SparseArray<Post> allPosts = new SparseArray<>();

    /**
     * 正在发送但未发送成功的{@link Post}，与{@link #postCache}是互斥的,以{@code roomId}为key
     */
    SparseArray<List<Post>> sendingPost = new SparseArray<>();

    /**
     * 以{@code roomId}为key
     */
    SparseArray<ServerDataObservable> postAdapters = new SparseArray<>();

    /**
     * Drops loaded lists, observers and the id index, but leaves sendingPost and mTempPosts
     * untouched. A list handed out earlier by registerPostAdapter is no longer the one in
     * postCache afterwards, so the next register creates a new one.
     */
    public void clearCache() {
        postCache.clear();
        postAdapters.clear();
        allPosts.clear();
    }

    /**
     * 通过数据观察者模式，把{@link RecyclerView.Adapter}与数据绑定起来
     *
     * @param roomId  {@link Post}属于的课堂id
     * @param adapter {@link RecyclerView.Adapter}
     *
     * @return  此房间分配的数据集
     */
    public List<Post> registerPostAdapter(int roomId, RecyclerView.Adapter adapter) {
        // Creates the room's observable on first use, so several adapters for one room share it.
        if (postAdapters.get(roomId) == null) {
            postAdapters.put(roomId, new ServerDataObservable());
        }

        postAdapters.get(roomId).registerObserver(adapter);

        // The returned list is the same instance stored in postCache, so changes made in place by
        // getPostList, markSendingSuccess and deletePost show up in the adapter without handing
        // over a new list.
        if (postCache.get(roomId) == null) {
            postCache.put(roomId, new ArrayList<Post>());
        }

        return postCache.get(roomId);
    }

    /**
     * 去掉数据观察者
     *
     * @param roomId  {@link Post}属于的课堂id
     * @param adapter {@link RecyclerView.Adapter}
     */
    public void unregisterPostAdapter(int roomId, RecyclerView.Adapter adapter) {
        // Nothing to do when no adapter was ever registered for this room.
        if (postAdapters.get(roomId) != null) {
            postAdapters.get(roomId).unregisterObserver(adapter);
        }
    }

    /**
     * 从缓存中获取房间第一个提问，如果缓存中没有提问，则返回null
     * @param roomId 房间id
     */
    public Post getFirstPost(int roomId) {
        // Index 0 is the head of the list; markSendingSuccess inserts newly posted items there.
        List<Post> posts = postCache.get(roomId);
        if (posts != null && posts.size() > 0) {
            return posts.get(0);
        }
        return null;
    }

    /**
     * Indexes the post by its id; a second post with the same id replaces the first.
     */
    public void addToAll(Post post) {
        allPosts.put(post.getId(), post);
    }

    public void checkPermission(Context context, int roomId, Runnable ifHas) {
        // Loads the room first; members go straight to ifHas, and others are asked to join before
        // ifHas runs.
        RoomServer.getInstance().getRoomByID(false, roomId, new DefaultBackHandler<Room>() {

            @Override
            public void onRequestSuccess(Room room) {
                // The no-argument Handler binds to the looper of the thread running this callback,
                // and ifHas is posted to it rather than called directly.
                final android.os.Handler uiHandler = new android.os.Handler();
                if (room.is_member()) {
                    uiHandler.post(ifHas);
                } else {
                    // not a member
                    new SimpleConfirmDialog(context, context.getString(R.string.dialog_text_confirm_join_room))
                            .setNegativeButton(new BaseConfirmDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(Dialog dialog, Bundle bundle) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButtonRed(context.getString(R.string.dialog_pos_join),
                                    new BaseConfirmDialog.OnButtonClickListener() {
                                        @Override
                                        public void onButtonClick(Dialog dialog, Bundle bundle) {
                                            dialog.dismiss();
                                            // Only success is handled here; if joining fails,
                                            // ifHas is not run.
                                            RoomServer.getInstance().joinClassroom(roomId, new DefaultBackHandler<BaseResponse>() {
                                                @Override
                                                public void onRequestSuccess(BaseResponse result) {
                                                    // join room success
                                                    uiHandler.post(ifHas);
                                                }
                                            });
                                        }
                                    })
                            .show();

                }
            }

            @Override
            public void onResponse() {
                // Keeps the base handling and then shows a network failure message through
                // ErrorHelper.
                super.onResponse();
                ErrorHelper.getInstance().showErrorMessage("网络请求失败，请检查网络");
            }
        });
    }

    /**
     * Decided only from the server-provided can_delete flag on the cached post; a post not in
     * allPosts gives false.
     */
    public boolean hasDeletePermission(int roomId, int postId) {
        Post post = allPosts.get(postId);
        return post != null && post.isCan_delete();
    }

    /**
     * True only when the cached post's author id equals the current user's id; a post not in
     * allPosts gives false.
     */
    public boolean hasEditPermission(int roomId, int postId) {
        Post post = allPosts.get(postId);
        return post != null && post.getUser().getId() == UserServer.getInstance().getUser().getId();
    }

    /**
     * Pushing depends on the current user being a deputy of the room, not on the post itself.
     */
    public boolean hasPushPermission(int roomId, int postId) {
        return RoomServer.getInstance().isDeputy(roomId, UserServer.getInstance().getUser().getId());
    }

    /**
     * Cache lookup only; returns null when the post was never loaded.
     */
    public Post getPostByID(int postId) {
        return allPosts.get(postId);
    }

    public void getPostByID(final int postId, @NonNull final BackHandler<Post> handler) {
        NetManager.getInstance().request(Request.Method.GET, "/post/{post_id}", Parameter.singletonList("post_id", String.valueOf(postId)), new DataListener<Post>() {

            @Override
            public void onRequestSuccess(Post result) {
                // Reuses the cached instance for postId, or a new Post when none exists. Copying
                // the server values into it with setValues updates every list that already holds
                // that object.
                Post resultPost = allPosts.get(postId, new Post());

                resultPost.setValues(result);

                // Stored under the id returned by the server.
                allPosts.put(result.getId(), resultPost);

                handler.onRequestSuccess(resultPost);
            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {
                handler.onRequestError(errorCode, errorData);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        });
    }

    /**
     * The new post goes to the head of the room's sending list, so the newest draft is shown
     * first.
     */
    public void addNewPost(int roomId, Post post) {
        if (sendingPost.get(roomId) == null) {
            sendingPost.put(roomId, new ArrayList<Post>());
        }

        sendingPost.get(roomId).add(0, post);

        // Drafts that implement SendingData are started here, after they are in the list and
        // before the adapters redraw.
        if (post instanceof SendingData) {
            ((SendingData) post).start();
        }

        if (postAdapters.get(roomId) != null) {
            postAdapters.get(roomId).notifyDataSetChanged();
        }

    }

    public List<Post> getSendingCache(int roomId) {
        // When the room has no sending list, a fresh empty list is returned and not stored, so
        // adding to it has no effect on the cache.
        return sendingPost.get(roomId, new ArrayList<Post>());
    }

    /**
     * Removal uses the list's equality check; the adapters redraw even if nothing was removed.
     */
    public void removeSendingCache(int roomId, Post post) {
        if (sendingPost.get(roomId) != null) {
            sendingPost.get(roomId).remove(post);
        }

        if (postAdapters.get(roomId) != null) {
            postAdapters.get(roomId).notifyDataSetChanged();
        }
    }

    /**
     * 标记提问{@code sending}发表成功，同时把发表后返回的数据{@code posted}加入对应房间提问缓存中
     *
     * @param roomId  提问{@code sending}所在的房间id
     * @param sending 发送中但未发表成功的提问
     * @param posted  发表成功后，服务器返回的提问数据
     */
    public void markSendingSuccess(int roomId, Post sending, Post posted) {
        // With a null sending post nothing happens, and posted is not cached either.
        if (sending != null) {

            // 从正在发表提问缓存中去掉此项
            removeSendingCache(roomId, sending);

            if (postCache.get(roomId) == null) {
                postCache.put(roomId, new ArrayList<Post>());
            }

            // 将新发表的post加入缓存中
            postCache.get(roomId).add(0, posted);

            // 将新的post加入全部post的缓存中
            allPosts.put(posted.getId(), posted);

            if (postAdapters.get(roomId) != null) {
                postAdapters.get(roomId).notifyDataSetChanged();
            }

        }
    }

    public void getPostList(final boolean refresh, final int roomId, @NonNull final BackHandler<BaseResponse> handler) {
        // Uses the stored list if present, otherwise a new one that is stored only once the
        // request succeeds.
        final List<Post> list = postCache.get(roomId, new ArrayList<Post>());

        int offset = 0;
        // Offset is the number of posts already cached. For example, 40 cached posts ask for
        // offset 40; a refresh or an empty cache asks for offset 0.
        if (refresh || list.size() <= 0) {
            offset = 0;
        } else {
            offset = list.size();
        }

        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("room_id", String.valueOf(roomId)).addQuery("offset", String.valueOf(offset));
        NetManager.getInstance().request(Request.Method.GET, "/room/{room_id}/post", builder.build(), new DataListener<List<Post>>() {
            @Override
            public void onRequestSuccess(List<Post> result) {

                // 清空
                if (refresh) {
                    // On refresh the existing list is emptied in place, keeping the instance the
                    // adapter holds, and the adapter redraws before the new page is added.
                    list.clear();
                    postAdapters.get(roomId).notifyDataSetChanged();
                }

                // 将接收的数据加入到列表中
                for (Post post : result) {
                    // Each received post is indexed by id as well as appended, so lookups by id
                    // find the same object the list shows.
                    allPosts.put(post.getId(), post);
                    list.add(post);
                }

                // 更新缓存
                postCache.put(roomId, list);

                // 通知界面刷新
                postAdapters.get(roomId).notifyDataSetChanged();

                // The handler gets null; the data itself is read from the shared list.
                handler.onRequestSuccess(null);
            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {
                handler.onRequestError(errorCode, errorData);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        });
    }

    /**
     * 新建post
     *
     * @param post
     * @param roomId
     * @param handler
     */
    public void newPost(final Post post, final int roomId, @NonNull final BackHandler<Post> handler) {
        //首先请求hashkey，然后再请求后台发送接口
        ServiceServer.getInstance().getHashkey(new DefaultBackHandler<ServiceItem>() {
            // The post body is sent only after a hashkey has been obtained. Only the success path
            // is overridden here, so this method gives the caller's handler no callback if the
            // hashkey request fails.
            @Override
            public void onRequestSuccess(ServiceItem result) {
                // 上传hashkey与课堂id
                post.setHashkey(result.getHashkey());
                Parameter.Builder builder = Parameter.Builder.getInstance();
                // A copy of the post is sent as the body, after the hashkey has been set on the
                // original.
                builder.addPath("room_id", String.valueOf(roomId)).addBodyObject(post.copy());
                NetManager.getInstance().request(Request.Method.POST, "/room/{room_id}/post", builder.build(), new DataListener<Post>() {
                    @Override
                    public void onRequestSuccess(Post result) {

                        // 将新的post加入缓存中
                        allPosts.put(result.getId(), result);

                        // This method does not change postCache or sendingPost; markSendingSuccess
                        // is what moves a sent post into postCache.
                        String chatGroupId = RoomServer.getInstance().getRoomByID(roomId).getChatgroup_id();


                        // The chat message about the new post is sent only when the room has a
                        // non-empty chat group id.
                        if (!TextUtil.isEmpty(chatGroupId)) {

                            IMServer.getInstance().sendCustomPostMessage(roomId, chatGroupId, result,null);
                        }

                        // 把发表的提问返回出界面
                        handler.onRequestSuccess(result);
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData errorData) {

                        // Unlike success, the error paths check the handler for null before
                        // calling it.
                        if (handler != null) {
                            handler.onRequestError(errorCode, errorData);
                        }
                    }

                    @Override
                    public void onNetError(String message) {
                        if (handler != null) {
                            handler.onNetError(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * 编辑post
     *
     * @param post
     * @param roomId
     * @param postID
     * @param handle
     */
    public void editPost(Post post, final int roomId, final int postID, final BackHandler<Post> handle) {
        // Sends a copy of the post to the post id given separately; neither postCache nor allPosts
        // is changed here.
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("post_id", String.valueOf(postID)).addBodyObject(post.copy());
        NetManager.getInstance().request(Request.Method.PUT, "/post/{post_id}", builder.build(), new DataListener<Post>() {
            @Override
            public void onRequestSuccess(Post result) {

                // 通知界面刷新
                if (postAdapters.get(roomId) != null) {
                    // Adapters redraw so that any change already made to the shown objects appears
                    // on screen; the server result goes only to the handler.
                    postAdapters.get(roomId).notifyDataSetChanged();
                }

                // 把发表的提问返回出界面
                if (handle != null) {
                    handle.onRequestSuccess(result);
                }
            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {
                if (handle != null) {
                    handle.onRequestError(errorCode, errorData);
                }
            }

            @Override
            public void onNetError(String message) {
                if (handle != null) {
                    handle.onNetError(message);
                }
            }
        });
    }

    public void deletePost(final int roomId, final Post post, @NonNull final BackHandler<BaseResponse> handler) {
        NetManager.getInstance().request(Request.Method.DELETE, "/post/{post_id}", Parameter.singletonList("post_id", String.valueOf(post.getId())), new DataListener<BaseResponse>() {
            @Override
            public void onRequestSuccess(BaseResponse result) {
                // The sending-list removal and the redraw only run when the room has a loaded post
                // list.
                if (postCache.get(roomId) != null) {
                    postCache.get(roomId).remove(post);

                    // getSendingCache returns the stored list when there is one, so the post is
                    // removed from it as well.
                    getSendingCache(roomId).remove(post);

                    postAdapters.get(roomId).notifyDataSetChanged();
                }

                // Removed from the id index whether or not the room's list was loaded.
                allPosts.remove(post.getId());

                handler.onRequestSuccess(null);
            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {
                handler.onRequestError(errorCode, errorData);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        });
    }

    public void likePost(final Post post, @NonNull final BackHandler<BaseResponse> handler) {
        NetManager.getInstance().request(Request.Method.POST, "/post/{post_id}/support", Parameter.singletonList("post_id", String.valueOf(post.getId())), new DataListener<BaseResponse>() {
            @Override
            public void onRequestSuccess(BaseResponse result) {
                // The local copy is changed only after the server accepts the like.
                post.setIs_support(true);
                post.setSupports_count(post.getSupports_count() + 1);
                PostSupport like = new PostSupport();
                like.setUser(UserServer.getInstance().getUser().toUserMeta());
                // Puts a supporter entry for the current user at the head of the list, so the
                // liker is shown first without reloading.
                post.getSupporters().add(0, like);
                handler.onRequestSuccess(null);
            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {
                handler.onRequestError(errorCode, errorData);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        });
    }

    public void cancelLikePost(final Post post, @NonNull final BackHandler<BaseResponse> handler) {
        NetManager.getInstance().request(Request.Method.DELETE, "/post/{post_id}/support", Parameter.singletonList("post_id", String.valueOf(post.getId())), new DataListener<BaseResponse>() {
            @Override
            public void onRequestSuccess(BaseResponse result) {
                post.setIs_support(false);
                // Count is clamped at zero; for example, 0 stays 0 instead of becoming -1.
                post.setSupports_count(Math.max(post.getSupports_count() - 1, 0));

                List<PostSupport> list = post.getSupporters();
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        PostSupport like = list.get(i);
                        // Supporter entries are matched to the current user through
                        // UserServer.isCurrentUser.
                        if (UserServer.getInstance().isCurrentUser(like.getUser())) {
                            list.remove(i);
                        }
                    }
                }
                handler.onRequestSuccess(null);
            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {
                handler.onRequestError(errorCode, errorData);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        });
    }

    public void getPostSupporters(final int postId, @NonNull final BackHandler<BaseResponse> handler) {
        // The post is read from allPosts before the request, and its supporter list is replaced
        // with the server result once the request succeeds.
        final Post post = allPosts.get(postId);
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("post_id", String.valueOf(postId));
        DataListener<List<PostSupport>> listener = new DataListener<List<PostSupport>>() {

            @Override
            public void onRequestSuccess(List<PostSupport> result) {
                post.setSupporters(result);
                handler.onRequestSuccess(null);
            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {
                handler.onRequestError(errorCode, errorData);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        };
        NetManager.getInstance().request(Request.Method.GET, "/post/{post_id}/support", builder.build(), listener);
    }


    public void getReplies(boolean refresh, Post post, @NonNull final BackHandler<BaseResponse> handler) {
        // Convenience overload that pages by the post's id.
        getReplies(refresh, post.getId(), handler);
    }

    /**
     * 获取reply，以最后一条reply的id作为offset分页加载.
     *
     * @param refresh
     * @param postId
     * @param handler
     */
    public void getReplies(final boolean refresh, final int postId, @NonNull final BackHandler<BaseResponse> handler) {

        // Replies are stored on the cached Post object, so the post must already be in allPosts.
        final Post post = allPosts.get(postId);

        int offset = 0;

        if (refresh || post.getReplies().size() <= 0) {
            offset = 0;
        } else {
            // Paging uses the id of the last loaded reply rather than a count. For example, when
            // the last reply has id 873, the request carries offset 873 with LIMIT 20.
            offset = post.getReplies().get(post.getReplies().size() - 1).getId();
        }

        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("post_id", String.valueOf(postId)).addPagingParams(offset, LIMIT);

        DataListener<List<PostReply>> listener = new DataListener<List<PostReply>>() {
            @Override
            public void onRequestSuccess(List<PostReply> result) {

                if (refresh) {
                    // 直接进行覆盖
                    post.setReplies(new ArrayList<PostReply>());
                }

                // Pages are appended in the order the server returns them.
                post.getReplies().addAll(result);

                handler.onRequestSuccess(null);
            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {
                handler.onRequestError(errorCode, errorData);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        };
        NetManager.getInstance().request(Request.Method.GET, "/post/{post_id}/reply", builder.build(), listener);

    }


    public void getPostStatistics(final Post post, final BackHandler<PostStatistics> handler) {
        // Convenience overload that uses the post's id.
        getPostStatistics(post.getId(), handler);
    }


    public void getPostStatistics(final int postId, final BackHandler<PostStatistics> handler) {
        // Statistics are not cached; the result goes straight to the handler.
        DataListener<PostStatistics> listener = new DataListener<PostStatistics>() {
            @Override
            public void onRequestSuccess(PostStatistics result) {
                handler.onRequestSuccess(result);
            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {
                handler.onRequestError(errorCode, errorData);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        };
        NetManager.getInstance().request(Request.Method.GET, "/post/{post_id}/statistics", Parameter.singletonList("post_id", String.valueOf(postId)), listener);
    }

    public void createReply(final Post post, final PostReply reply, @NonNull final DefaultBackHandler<BaseResponse> handler) {
        //首先请求hashkey，然后再请求后台发送接口
        ServiceServer.getInstance().getHashkey(new DefaultBackHandler<ServiceItem>() {
            @Override
            public void onRequestSuccess(ServiceItem result) {
                // The reply object itself, not a copy, carries the hashkey and is sent as the
                // body.
                reply.setHashkey(result.getHashkey());

                Parameter.Builder builder = Parameter.Builder.getInstance();
                builder.addPath("post_id", String.valueOf(post.getId())).addBodyObject(reply);
                DataListener<PostReply> listener = new DataListener<PostReply>() {
                    @Override
                    public void onRequestSuccess(PostReply result) {
                        // The created reply is not added to the post's replies; the handler gets
                        // null, and getReplies is what reloads them.
                        handler.onRequestSuccess(null);
                    }

                    @Override
                    public void onRequestError(int errorCode, ErrorData errorData) {
                        handler.onRequestError(errorCode, errorData);
                    }

                    @Override
                    public void onNetError(String message) {
                        handler.onNetError(message);
                    }
                };
                NetManager.getInstance().request(Request.Method.POST, "/post/{post_id}/reply", builder.build(), listener);
            }
        });
    }

    public void deleteReply(final PostReply reply, @NonNull final BackHandler<BaseResponse> handler) {
        DataListener<PostReply> listener = new DataListener<PostReply>() {
            @Override
            public void onRequestSuccess(PostReply result) {
                handler.onRequestSuccess(null);
            }

            @Override
            public void onRequestError(int errorCode, ErrorData errorData) {
                handler.onRequestError(errorCode, errorData);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        };
        // Deletes on the server only; the reply stays in any post's replies list until they are
        // reloaded.
        NetManager.getInstance().request(Request.Method.DELETE, "/reply/{reply_id}", Parameter.singletonList("reply_id", String.valueOf(reply.getId())), listener);
    }


    public void collectPost(final Post post, @NonNull final BackHandler<Collection> handler) {
        // Collection request tagged with genre "post", the post id as relation id, and the post's
        // room id; the collection call and its callbacks are handled by CollectionServer.
        CollectionReq req = new CollectionReq();
        req.setGenre("post");
        req.setRelation_id(post.getId());
        req.setRoom_id(post.getRoom().getId());
        CollectionServer.getInstance().collect(req, handler);
    }

    public void cancelCollectPost(Post post, @NonNull final BackHandler<Collection> handler) {
        // Cancelling needs the id of the current favorite record; when there is none, no request
        // is made and the handler is not called.
        if (post.getCurrent_favorite() != null) {
            CollectionServer.getInstance().cancelCollect(post.getCurrent_favorite().getId(), handler);
        }

    }

    /**
     * 课堂号与提问对应缓存对
     */
    private SparseArray<Post> mTempPosts = new SparseArray<>();

    public Post getTempPost(int roomId) {
        return mTempPosts.get(roomId);
    }
    public void setTempPost(Post post, int roomId) {
        mTempPosts.put(roomId, post);
    }

    public void removeTempPost(int roomId) {
        mTempPosts.remove(roomId);
    }

    public boolean hasTempPost(int roomId) {
        // Same as checking getTempPost for null.
        return mTempPosts.get(roomId) != null;
    }

    private static final String KEY_POST_ID = "post_id";
    private static final String KEY_DISPLAY = "display";
    /**
     * Posts a broadcast of the given post to the room, with the post id and an empty display value
     * in a JSON body.
     */
    public void broadcastPost(int roomId, int postId, @NonNull final BackHandler<BaseResponse> handler) {
        GKLog.i(TAG, "what broadcastPost postId=" + postId);
        // When roomId or postId is 0, no request is made and the handler is never called.
        if (roomId != 0 && postId != 0) {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(KEY_POST_ID, postId);
                jsonObject.put(KEY_DISPLAY, "");
            } catch (JSONException e) {
                // A JSON error is only printed, and the request is still sent with whatever keys
                // were added.
                e.printStackTrace();
            }
            Parameter.Builder builder = Parameter.Builder.getInstance();
            builder.addPath("room_id", String.valueOf(roomId)).addBody(jsonObject.toString());

            DataListener<BaseResponse> listener = new DataListener<BaseResponse>() {
                @Override
                public void onRequestSuccess(BaseResponse result) {
                    // The handler receives null on success, as in the other calls that take a
                    // BaseResponse handler.
                    handler.onRequestSuccess(null);
                }

                @Override
                public void onRequestError(int errorCode, ErrorData errorData) {
                    handler.onRequestError(errorCode, errorData);
                }

                @Override
                public void onNetError(String message) {
                    handler.onNetError(message);
                }
            };
            NetManager.getInstance().request(Request.Method.POST, "/room/{room_id}/broadcast", builder.build(), listener);
        }
    }

}
