/*
 * Volley request whose parsing wraps each response it receives into one JSON envelope with ok,
 * status_code, headers and data, which DataListener then unpacks. ok is decided per method from
 * the status code. The body is decoded as UTF-8 and placed under data as raw text, and the whole
 * exchange is logged with its duration. Only an encoding or JSON error becomes a ParseError.
 */
package com.veltadex.moocmate.core.net;

import android.os.SystemClock;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.veltadex.moocmate.core.util.GKLog;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VeltadexJsonObjectRequest extends VeltadexJsonRequest<JSONObject> {

    private static final String TAG = VeltadexJsonObjectRequest.class.getSimpleName();

    public VeltadexJsonObjectRequest(int method, String url, Map<String, String> header,
                                  String requestBodyAsString,
                                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, header, requestBodyAsString, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> res;
        boolean ok;

        switch (getMethod()) {
            case Method.GET:
                // Example: a GET answered with 204 gets ok false here even though its data is
                // replaced below. A POST accepts 200 or 201, and methods not listed, such as PATCH
                // or HEAD, are always ok.
                ok = (200 == response.statusCode);
                break;
            case Method.POST:
                ok = (201 == response.statusCode || 200 == response.statusCode);
                break;
            case Method.PUT:
                ok = (200 == response.statusCode);
                break;
            case Method.DELETE:
                ok = (200 == response.statusCode);
                break;
            default:
                ok = true;
        }

        StringBuilder sb = new StringBuilder();
        // The duration runs from the request's construction, so it includes queue time and any
        // retries, not just this call.
        sb.append("\n-----------------network response-----------------\n")
                .append("duration: " + (SystemClock.elapsedRealtime()-time) + "ms\n")
                .append(METHOD_NAMES[getMethod() + 1] + '\n')
                .append("url: ").append(getUrl()).append('\n')
                .append("headers: ").append(headers == null ? null : headers.toString()).append('\n')
                .append("requestBody: ").append(requestBody).append('\n')
                .append("response code = " + response.statusCode + "\n")
                .append("response headers = " + response.headers.toString() + "\n");
        try {
            StringBuffer res2Client = new StringBuffer();
            res2Client.append("{\"ok\":").append(ok);
            res2Client.append(",\"status_code\":").append(response.statusCode);
            res2Client.append(",\"headers\":").append(new Gson().toJson(response.headers));
            res2Client.append(",\"data\":");

            String dataStr = new String(response.data, PROTOCOL_CHARSET);
            // A 204 has no body, so a fixed object is used as data. An empty body with any other
            // status becomes {}.
            if (response.statusCode == 204) {
                dataStr = "{\"result\": true}";
            }
            if (dataStr.length() == 0) {
                res2Client.append("{}");
            } else {
                // The body is inserted unquoted, so it must itself be a JSON value. Plain text
                // makes the JSONObject parse below fail and yields a ParseError.
                res2Client.append(dataStr);
            }
            res2Client.append("}");

            String output = res2Client.toString().trim();
            // Only the first 2048 characters of the envelope are logged; the full text is still
            // parsed.
            sb.append(output.length() > 2048 ? output.substring(0, 2048) : output)
                    .append("\n-----------------network response end-----------------\n");
            GKLog.i(TAG, sb.toString());
            // parseCacheHeaders builds Volley's cache entry from the response headers.
            res = Response.success(new JSONObject(res2Client.toString()), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
            res = Response.error(new ParseError(e));
        }
        return res;
    }
}
