/*
 * URLSpan whose tap opens the link in BrowserFragment instead of handing it to the system. It is
 * drawn in the colour passed to the constructor, without underline.
 */
package com.veltadex.moocmate.ui.helper.span;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;

/**
 * Link in the given colour, without underline, that opens its URL in the app's browser screen.
 */
public class MOOCLinkSpan extends URLSpan {
    private final int mColor;

    public MOOCLinkSpan(String url, int color) {
        super(url);
        mColor = color;
    }

    @Override
    public void onClick(View widget) {
        BrowserFragment.newInstance(getURL()).showMe();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The colour is set directly, so it comes from the constructor rather than from the text's
        // link colour.
        ds.setColor(mColor);
        ds.setUnderlineText(false);
    }
}
