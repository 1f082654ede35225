/*
 * Bundles the data for one share: text content, a url and a bitmap. The constructor sets all
 * three, and they are read back through getters; there are no setters.
 */
package com.veltadex.moocmate.model;

import android.graphics.Bitmap;

public class ShareContent {

    private String content;

    private String url;

    private Bitmap bitmap;

    public ShareContent(String content, String url, Bitmap bitmap) {

        this.content = content;

        this.url = url;

        this.bitmap = bitmap;

    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
