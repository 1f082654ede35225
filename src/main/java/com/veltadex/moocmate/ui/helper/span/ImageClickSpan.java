/*
 * ClickableSpan for inline images: a tap opens ImageDetailFragment on a one-item list holding this
 * span's URL, at index 0.
 */
package com.veltadex.moocmate.ui.helper.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.veltadex.moocmate.ui.fragment.post.ImageDetailFragment;

import java.util.ArrayList;

/**
 * Makes an inline article image clickable: a tap opens it in the image viewer.
 */
public class ImageClickSpan extends ClickableSpan {
    private final String mUrl;

    public ImageClickSpan(String url) {
        mUrl = url;
    }

    @Override
    public void onClick(View widget) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(mUrl);
        ImageDetailFragment.newInstance(urls, 0).showMe();
    }

    /**
     * Left empty so the image keeps its plain look, without the link colour and underline
     * ClickableSpan would apply.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
    }
}
