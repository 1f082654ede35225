/*
 * Keeps the current user's favorites in one in-memory list and sends favorite requests for
 * articles, posts and web pages. getCollectionList fills that list page by page. RecyclerView
 * adapters registered through registerAdapter get that same list and are told through
 * ServerDataObservable of each reset or insertion it makes. The user-scoped calls read the id of
 * UserServer's current user for the path, while the web page calls are addressed by URL alone.
 * clearCache empties the list and drops all adapters.
 */
package com.veltadex.moocmate.server;

import android.support.v7.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.VeltadexDataListener;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.net.model.Parameter;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Collection;
import com.veltadex.moocmate.model.request.CollectionReq;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.server.observer.ServerDataObservable;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CollectionServer {

    private static final String TAG = "CollectionServer";

    /**
     * Number of favorites asked for with each paged request.
     */
    private static final int LIMIT = 20;

    /**
     * Loaded favorites, handed to adapters by reference; any change to it must be paired with the
     * matching notification on adapters, or adapters read items they were not told about.
     */
    ArrayList<Collection> cache = new ArrayList<>();

    /**
     * Registered adapters that are told about changes to cache.
     */
    ServerDataObservable adapters = new ServerDataObservable();

    /**
     * Genre strings for CollectionReq that tell the server which kind of item relation_id points
     * to.
     */
    public interface Genre {
        String ARTICLE = "article";
        String POST = "post";
    }

    private CollectionServer() {

    }

    public static CollectionServer getInstance() {
        return InstanceHolder.holder;
    }

    /**
     * Empties the list and unregisters every adapter, so an adapter still in use must register
     * again to get notifications; the emptied list stays the same object.
     */
    public void clearCache() {
        cache.clear();
        adapters.unregisterAll();
    }

    /**
     * Registers the adapter for change notifications and returns the cache list itself rather than
     * a copy, so the adapter sees later additions.
     */
    public List<Collection> registerAdapter(RecyclerView.Adapter adapter) {
        adapters.registerObserver(adapter);
        return cache;
    }

    public void unregisterAdapter(RecyclerView.Adapter adapter) {
        adapters.unregisterObserver(adapter);
    }

    public void getCollectionList(final boolean refresh, final BackHandler<BaseResponse> handler) {

        // Paging uses a timeline cursor: 0 on refresh or with an empty cache, otherwise the id of
        // the last cached item. With cached ids 50, 42 and 37, a load-more request sends timeline
        // 37 with limit 20.
        int timeline = 0;
        if (!refresh && cache.size() > 0) {
            Collection last = cache.get(cache.size() - 1);
            timeline = last.getId();
        }

        Parameter.Builder builder = Parameter.Builder.getInstance();
        // getUser() is dereferenced directly, so a current user must exist before this call; the
        // same holds for collect and cancelCollect.
        builder.addPath("user_id", String.valueOf(UserServer.getInstance().getUser().getId()));
        builder.addPagingParams("timeline", timeline, LIMIT);
        NetManager.getInstance().request(Request.Method.GET, "/user/{user_id}/favorite", builder.build(), new DataListener<List<Collection>>() {
            @Override
            public void onRequestSuccess(List<Collection> result) {

                // On refresh, old items are cleared only once the new page has arrived, so the
                // list stays filled while loading; adapters hear of the reset before the new items
                // are inserted.
                if (refresh) {
                    cache.clear();
                    adapters.notifyDataSetChanged();
                }

                // The inserted range starts at the old size: with 20 items cached and 20 received,
                // positions 20 to 39 are announced.
                int oldCount = cache.size();
                cache.addAll(result);
                adapters.notifyItemRangeInserted(oldCount, result.size());

                // The handler gets null; the loaded favorites are read through the cache instead.
                handler.onRequestSuccess(null);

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
     * req is sent as a Gson JSON body; on success adapters are told the whole data set changed,
     * but cache itself is not changed here.
     */
    public void collect(CollectionReq req, final BackHandler<Collection> handler) {

        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("user_id", String.valueOf(UserServer.getInstance().getUser().getId()));
        builder.add("json", new Gson().toJson(req), Parameter.Type.BODY);
        NetManager.getInstance().request(Request.Method.POST, "/user/{user_id}/favorite", builder.build(), new DataListener<Collection>() {
            @Override
            public void onRequestSuccess(Collection result) {
                adapters.notifyDataSetChanged();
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
     * The favorite id goes in the query string; success neither changes cache nor notifies
     * adapters.
     */
    public void cancelCollect(int favoriteId, final BackHandler<Collection> handler) {
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("user_id", String.valueOf(UserServer.getInstance().getUser().getId()));
        builder.add("favorite_id", String.valueOf(favoriteId), Parameter.Type.QUERY);
        NetManager.getInstance().request(Request.Method.DELETE, "/user/{user_id}/favorite", builder.build(), new DataListener<Collection>() {
            @Override
            public void onRequestSuccess(Collection result) {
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
     * Favorites a web page by URL and room id. The URL is percent-encoded with the platform
     * default charset before it goes into the JSON body. handler may be null, and then the outcome
     * is ignored.
     */
    public void collectWebPage(int roomId, String url, final BackHandler<Collection> handler) {

        JsonObject body = new JsonObject();
        body.addProperty("url", URLEncoder.encode(url));
        body.addProperty("room_id", roomId);

        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addBody(body.toString());

        NetManager.getInstance().request(Request.Method.POST, "/favorite/article", builder.build(), new DataListener<Collection>() {
            @Override
            public void onRequestSuccess(Collection result) {
                if (handler != null) {
                    handler.onRequestSuccess(result);
                }
            }

            @Override
            public void onRequestError(int code, ErrorData data) {
                if (handler != null) {
                    handler.onRequestError(code, data);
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

    /**
     * Removes the web page favorite matching the percent-encoded URL sent as a query parameter;
     * handler may be null.
     */
    public void removeWebPageCollection(String url, final BackHandler<Collection> handler) {
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addQuery("url", URLEncoder.encode(url));

        NetManager.getInstance().request(Request.Method.DELETE, "/favorite/article", builder.build(), new DataListener<Collection>() {
            @Override
            public void onRequestSuccess(Collection result) {
                if (handler != null) {
                    handler.onRequestSuccess(result);
                }
            }

            @Override
            public void onRequestError(int code, ErrorData data) {
                if (handler != null) {
                    handler.onRequestError(code, data);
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

    /**
     * Uses the raw JSON listener: the answer is the boolean "tof" inside the response's "data"
     * object.
     */
    public void isWebPageCollected(String url, final BackHandler<Boolean> handler) {
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addQuery("url", URLEncoder.encode(url));

        NetManager.getInstance().request(Request.Method.GET, "/favorite/article", builder.build(), new VeltadexDataListener<JsonObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (handler != null) {
                    try {
                        // If "data" or "tof" is missing or of the wrong type, JSONException is
                        // caught and printed, and the handler gets no callback at all.
                        JSONObject data = response.getJSONObject("data");
                        handler.onRequestSuccess(data.getBoolean("tof"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Any Volley error, network or server, is reported as false (not collected) rather
            // than as an error.
            @Override
            public void onErrorResponse(VolleyError error) {
                if (handler != null) {
                    handler.onRequestSuccess(false);
                }
            }
        });
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, with the JVM's class
     * initialization making that thread-safe.
     */
    private static class InstanceHolder {
        public static CollectionServer holder = new CollectionServer();
    }

}
