/*
 * Keeps one process-wide Volley queue and turns a list of Parameter objects into an authorised
 * JSON request placed on it. getInstance hands out a lazily created singleton, and init must run
 * before request, addRequest or cancelAll, because init is what creates and starts the queue.
 * request lets Parameter.Parser build the headers, the full URL from Network.getHost and the path
 * template, and the body. It adds a bearer token from SPUtil when no Authorization header was
 * given, then queues a VeltadexJsonObjectRequest with the same listener as both response and error
 * listener. The network built in init hands HTTP error replies of VeltadexJsonRequest calls back
 * as ordinary responses.
 */
package com.veltadex.moocmate.core.net;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.veltadex.moocmate.core.net.model.Parameter;
import com.veltadex.moocmate.core.util.SPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Owns the Volley queue. Backend calls are built from a Parameter list into url, headers and
 * body and answered through the VeltadexJsonObjectRequest envelope.
 */
public class NetManager {

    private static NetManager instance;

    /**
     * Null until init runs, so every queue call before that fails with a NullPointerException.
     */
    private RequestQueue queue;

    public static synchronized NetManager getInstance() {
        if (instance == null) {
            instance = new NetManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Error replies of the backend ({status, code, message}) go to the request's own
        // parseNetworkResponse, which wraps them for DataListener.onRequestError.
        BasicNetwork network = new BasicNetwork(new VeltadexHurlStack()) {
            @Override
            public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                try {
                    return super.performRequest(request);
                } catch (VolleyError error) {
                    // Only errors that carry an HTTP reply are turned into responses. Errors
                    // without a reply, and errors of other request types, are rethrown, so
                    // Volley's usual error path reports them.
                    if (request instanceof VeltadexJsonRequest && error.networkResponse != null) {
                        return error.networkResponse;
                    }
                    throw error;
                }
            }
        };
        // The response cache lives in the "volley" subdirectory of the app's cache directory.
        queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), network);
        queue.start();
    }

    /**
     * @param method Volley's Request.Method
     * @param url    path template under the API root, e.g. "/room/{room_id}"
     */
    public void request(int method, String url, List<Parameter> params,
                        VeltadexDataListener<?> listener) {
        // A null params list is replaced by an empty one, so a call without parameters still gets
        // a parser and an empty header map.
        Parameter.Parser parser = Parameter.Parser.getInstance(
                params == null ? new ArrayList<Parameter>() : params);
        Map<String, String> headers = parser.parsedHeader();
        // Calls that bring their own credentials (e.g. the client's Basic auth) keep them.
        String token = SPUtil.getInstance().getString("access_token");
        // A token that is missing or empty adds no header, so such calls go out unauthenticated.
        if (!headers.containsKey("Authorization") && token != null && !token.isEmpty()) {
            headers.put("Authorization", "Bearer " + token);
        }
        addRequest(new VeltadexJsonObjectRequest(method, parser.parsedUrl(Network.getHost(), url),
                headers, parser.parseBody(), listener, listener));
    }

    public void addRequest(Request<?> request) {
        queue.add(request);
    }

    public void cancelAll() {
        // A filter that accepts every request cancels all queued and running requests, whatever
        // their tag.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
}
