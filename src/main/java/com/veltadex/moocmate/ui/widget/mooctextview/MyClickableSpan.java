/*
 * Passes a tap on a highlighted or labelled range to the subclass's onClicked, and stores the
 * range's start and end for code in the same package.
 */
package com.veltadex.moocmate.ui.widget.mooctextview;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable range over a highlight or label; the text keeps its own look (no link colour or
 * underline).
 */
public abstract class MyClickableSpan extends ClickableSpan {
    final int start;
    final int end;

    public MyClickableSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public abstract void onClicked(View view);

    @Override
    public void onClick(View widget) {
        onClicked(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
    }
}
