/*
 * Keeps one shared, growing list of the current user's posts and keeps registered RecyclerView
 * adapters in step with it. registerAdapter hands each adapter the list itself, and getRecordList
 * fills it page by page from the user's post endpoint. Each change to the list is announced
 * through the observable so bound views can refresh. The single instance is created through a
 * holder class.
 */
package com.veltadex.moocmate.server;

import android.support.v7.widget.RecyclerView;

import com.android.volley.Request;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.net.model.Parameter;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.server.observer.ServerDataObservable;

import java.util.ArrayList;
import java.util.List;

public class RecordServer {
    private static final String TAG = "RecordServer";
    private static final int LIMIT = 20;
    /**
     * Observers told about every change to cache; clearCache drops all of them along with the
     * posts.
     */
    ServerDataObservable adapters;
    List<Post> cache;

    private RecordServer() {
        cache = new ArrayList<>();
        adapters = new ServerDataObservable();
    }

    public static RecordServer getInstance() {
        return InstanceHolder.holder;
    }

    public void clearCache() {
        cache.clear();
        adapters.unregisterAll();
    }

    public List<Post> registerAdapter(RecyclerView.Adapter adapter) {
        adapters.registerObserver(adapter);
        // Returns the live list rather than a snapshot, so the adapter sees each later insert and
        // clear.
        return cache;
    }

    public void unregisterAdapter(RecyclerView.Adapter adapter) {
        adapters.unregisterObserver(adapter);
    }

    public void getRecordList(final boolean refresh, final BackHandler<BaseResponse> backHandler) {
        // Index stays 0 on refresh or an empty cache; otherwise it is the id of the last cached
        // post, e.g. last id 57 sends paging params 57 and 20.
        int index = 0;
        if (!refresh && cache.size() > 0) {
            index = cache.get(cache.size() - 1).getId();
        }
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("user_id", String.valueOf(UserServer.getInstance().getUser().getId()))
                .addPagingParams(index, LIMIT);
        NetManager.getInstance().request(Request.Method.GET, "/user/{user_id}/post", builder.build(), new DataListener<List<Post>>() {
            @Override
            public void onRequestSuccess(List<Post> data) {
                // Clearing only after a successful reply keeps the old rows visible if a refresh
                // fails.
                if (refresh) {
                    cache.clear();
                    adapters.notifyDataSetChanged();
                }
                // Size taken before addAll marks where the new rows start, e.g. 20 cached plus 20
                // received notifies an insert at 20 of 20 items.
                int oldSize = cache.size();
                cache.addAll(data);
                adapters.notifyItemRangeInserted(oldSize, data.size());
                // Passes null because the posts are delivered through cache, not through the
                // handler.
                backHandler.onRequestSuccess(null);
            }

            @Override
            public void onRequestError(int status, ErrorData errorData) {
                backHandler.onRequestError(status, errorData);
            }

            @Override
            public void onNetError(String errorInfo) {
                backHandler.onNetError(errorInfo);
            }
        });
    }

    private static class InstanceHolder {
        public static RecordServer holder = new RecordServer();
    }

}
