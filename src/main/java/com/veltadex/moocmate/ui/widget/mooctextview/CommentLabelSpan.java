/*
 * Replaces its text range with the same text followed by a coloured dot. getSize reserves the text
 * width plus three dot radii, and draw paints the text and then the dot in the space after it.
 */
package com.veltadex.moocmate.ui.widget.mooctextview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Marks a labelled remark: the covered text is drawn as usual, followed by a small dot in the
 * remark's colour (six hex digits without '#').
 */
public class CommentLabelSpan extends ReplacementSpan {
    private final float mDotRadius;
    private final int mColor;

    public CommentLabelSpan(Activity activity, String color) {
        mDotRadius = 4 * activity.getResources().getDisplayMetrics().density;
        // A leading '#' is added here; Color.parseColor throws IllegalArgumentException if the
        // result is not a valid colour.
        mColor = Color.parseColor("#" + color);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Filling the metrics from the paint keeps the line as tall as plain text.
            paint.getFontMetricsInt(fm);
        }
        // Example: at density 2 the radius is 8 px, so 24 px follow the text: a 4 px gap, the 16
        // px dot and 4 px after it.
        return (int) (paint.measureText(text, start, end) + 3 * mDotRadius);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
        // The paint is shared with the rest of the line, so its colour is saved here and restored
        // after the dot.
        int color = paint.getColor();
        paint.setColor(mColor);
        canvas.drawCircle(x + paint.measureText(text, start, end) + 1.5f * mDotRadius,
                y - 2 * mDotRadius, mDotRadius, paint);
        paint.setColor(color);
    }
}
