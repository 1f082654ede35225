/*
 * Keeps the layout exactly as tall as it is wide: it measures normally, then replaces its measured
 * height with its measured width.
 */
package com.veltadex.moocmate.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquaredLinearLayout extends LinearLayout {
    public SquaredLinearLayout(Context context) {
        super(context);
    }

    public SquaredLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * The four-argument constructor exists in the framework only from API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquaredLinearLayout(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Children keep the sizes from the normal pass against the original height spec; they are not
     * measured again for the square height, which may exceed the parent's limit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthSize = getMeasuredWidth();

        setMeasuredDimension(widthSize, widthSize);
    }
}
