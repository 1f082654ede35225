package com.veltadex.moocmate.core.net;

import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.net.HttpURLConnection;

public class VeltadexHurlStack extends HurlStack {

    @Override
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
