/*
 * Passes each scroll change on to the SelectableTextView linked through mTextView, which then
 * reports the new cursor positions.
 */
package com.veltadex.moocmate.ui.widget.mooctextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells its SelectableTextView when it scrolls, so the selection cursors follow.
 */
public class ObservableScrollView extends ScrollView {
    /**
     * Set by SelectableTextView.setObservableScrollView and cleared by its recycle; while it is
     * null, scrolling reports nothing.
     */
    SelectableTextView mTextView;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mTextView != null) {
            mTextView.onParentScrolled();
        }
    }
}
