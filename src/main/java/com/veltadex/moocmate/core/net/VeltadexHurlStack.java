package com.veltadex.moocmate.core.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class VeltadexHurlStack extends HurlStack {

    /** The request whose connection createConnection is opening on this thread. */
    private final ThreadLocal<Request<?>> current = new ThreadLocal<Request<?>>();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        current.set(request);
        return super.executeRequest(request, additionalHeaders);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        processConnection(connection, current.get());
        return connection;
    }

    protected void processConnection(HttpURLConnection connection, Request<?> request) {
        // Only VeltadexJsonRequest may follow redirects, and only if its needRedirect flag is set.
        // Every other request never follows them.
        if (request instanceof VeltadexJsonRequest) {
            connection.setInstanceFollowRedirects(((VeltadexJsonRequest) request).isNeedRedirect());
        } else {
            connection.setInstanceFollowRedirects(false);
        }
    }
}
