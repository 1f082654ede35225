/*
 * Adds an optional red dot to the library's floating action button. setNotifyDot stores the flag
 * and asks for a redraw, and onDraw paints the dot over the button after the library has drawn it.
 */
package com.veltadex.moocmate.ui.widget.fab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Clans FloatingActionButton with a red notify dot that can be shown on its top-right edge.
 */
public class FloatingActionButton extends com.github.clans.fab.FloatingActionButton {
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mNotifyDot;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotPaint.setColor(Color.RED);
    }

    public void setNotifyDot(boolean show) {
        mNotifyDot = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mNotifyDot) {
            float radius = getResources().getDisplayMetrics().density * 4;
            // The dot is centred at 80% of the width and 20% of the height, with a 4 dp radius; in
            // a 112 px view at density 2 that is (89.6, 22.4) with radius 8.
            canvas.drawCircle(getWidth() * 0.8f, getHeight() * 0.2f, radius, mDotPaint);
        }
    }
}
