/*
 * Base Volley request that sends a string body as UTF-8 JSON, always adds the header
 * client-source: android, forces its own retry policy and logs each request when it is built.
 * Subclasses supply parseNetworkResponse, and the parsed value reaches the listener through
 * deliverResponse. needRedirect, true by default, is read by VeltadexHurlStack to decide whether
 * the connection follows redirects.
 */
package com.veltadex.moocmate.core.net;

import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyLog;
import com.veltadex.moocmate.core.util.GKLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public abstract class VeltadexJsonRequest<T> extends Request<T> {

    private static final String TAG = VeltadexJsonRequest.class.getSimpleName();
    /**
     * Charset for request.
     */
    protected static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Content type for request.
     */
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);

    /**
     * Indexed by Volley's method constant plus one (DEPRECATED_GET_OR_POST=-1 through PATCH=7),
     * as both request and response logging index it.
     */
    protected static final String[] METHOD_NAMES = {
            "GET_OR_POST",
            "GET",
            "POST",
            "PUT",
            "DELETE",
            "HEAD",
            "OPTIONS",
            "TRACE",
            "PATCH"};

    /**
     * Listener interface for interact with server response data.
     */
    private Response.Listener<T> listener;

    protected String requestBody;

    protected Map<String, String> headers;

    private boolean needRedirect;

    /**
     * Set once in the constructor from elapsedRealtime, a monotonic clock, so the logged duration
     * is unaffected by changes to the wall clock.
     */
    protected long time;

    public VeltadexJsonRequest(int method, String url, Map<String, String> header, String requestBody,
                            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // A map passed in is used as is, so the client-source entry is added to the caller's own
        // map. A null argument is replaced by a new map, which leaves headers non-null after
        // construction.
        this.headers = header;
        if(headers == null){
            headers = new HashMap<String, String>();
        }
        headers.put("client-source","android");
        this.requestBody = requestBody;
        this.listener = listener;
        this.needRedirect = true;

        // Start point for the duration that VeltadexJsonObjectRequest logs.
        time = SystemClock.elapsedRealtime();

        StringBuilder sb = new StringBuilder();
        sb.append("\n-----------------network request-----------------\n")
                .append(METHOD_NAMES[method + 1]).append('\n')
                .append("url: ").append(url).append('\n')
                .append("headers: ").append(header == null ? null : header.toString()).append('\n')
                .append("requestBody: ").append(requestBody)
                .append("\n-----------------network request end-----------------\n");
        GKLog.i(TAG, sb.toString());
    }

    @Override
    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        // Any policy the caller passes is ignored. Each request gets a 3000 ms timeout, 3 retries
        // and a multiplier of 1, which doubles the timeout per retry: 3000, 6000, 12000, then
        // 24000 ms. Volley's Request constructor also calls this method, so the policy applies
        // even if the caller never sets one.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(3000,
                3, 1.0F);
        return super.setRetryPolicy(policy);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // headers is non-null after construction, so the super branch is reached only if a
        // subclass clears it.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        String result;
        // Only POST and PUT declare the JSON content type; other methods keep Volley's default
        // even when they carry a body.
        switch (getMethod()) {
            case Method.POST:
            case Method.PUT:
                result = PROTOCOL_CONTENT_TYPE;
                break;
            default:
                result = super.getBodyContentType();
        }
        return result;
    }

    /**
     * Encodes the request body with PROTOCOL_CHARSET.
     * @return The encoded body, or null if there is none
     */
    @Override
    public byte[] getBody() {
        try {
            return requestBody == null ? null : requestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody, PROTOCOL_CHARSET);
            return null;
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener the parsed response is dropped.
        if (this.listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Must be set before the request runs, since VeltadexHurlStack reads the flag when it opens
     * the connection.
     */
    public void setNeedRedirect(boolean needRedirect) {
        this.needRedirect = needRedirect;
    }

    public boolean isNeedRedirect(){
        return needRedirect;
    }
}
