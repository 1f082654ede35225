/*
 * Shows a row of seven fixed color blocks with a slider bitmap at the top-left, and reports the
 * color under the finger as the slider is dragged. Drawing and layout share the colorIndex field:
 * onDraw sets it and calls onSizeChanged, which reads it to place colorRect on that block. Touches
 * go from onTouchEvent, which turns screen coordinates into view coordinates, to handleTouch and
 * then moveHandleTo. moveHandleTo clamps the slider, picks a block from x and calls the listener.
 */
package com.veltadex.moocmate.ui.widget.ColorPick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.veltadex.moocmate.R;

public class ColorPicker extends View {

    /**
     * Block currently being placed; onDraw writes it and onSizeChanged reads it, so it holds no
     * selection state.
     */
    private int colorIndex;
    private int colorWidth;
    private int colorHight;
    private Paint colorPaint;
    private RectF colorRect;
    private RectF sliderRect;
    private Rect sliderSrcRect;
    private Bitmap bitmap;
    protected boolean mDragging;
    /**
     * Seven packed ARGB color ints, drawn left to right; moveHandleTo maps x positions to the
     * reported color in the same order.
     */
    protected static final int[] COLORS = {-15095063, -14174017, -8598746, -738293,
                                           -1015499, -893050, -5738054};
    private OnColorChangedListener onColorChangedListener;
    private static final int COLOR_RECT_COVERRT = 7; //每一个颜色的间隙px
    private static final int RECT_EDGE_RADIUS = 10; //颜色块边缘圆角半径


    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each block is counted with its overlap gap, e.g. colorWidth 40 gives 7 * (40 + 7) = 329
        // px plus the horizontal padding.
        int desiredWidth = colorWidth * COLORS.length + COLOR_RECT_COVERRT * COLORS.length
                + getPaddingLeft() + getPaddingRight();

        // The blocks start color_top below the top padding, and the slider sits in that band at
        // the top padding.
        int desiredHeight = colorHight + getResources().getDimensionPixelSize(R.dimen.color_top)
                + getPaddingTop() + getPaddingBottom();

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        if (widthMode == MeasureSpec.EXACTLY) {
            //设置具体尺寸或match_parent情况
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //wrap_content情况
            width = Math.min(desiredWidth, widthSize);
        } else {
            width = desiredWidth;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The slider is drawn first, so any blocks drawn after it cover the parts of it they
        // overlap.
        canvas.drawBitmap(bitmap, sliderSrcRect, sliderRect, null);
        for (colorIndex = 0; colorIndex < COLORS.length; colorIndex++) {
            colorPaint.setColor(COLORS[colorIndex]);
            // onSizeChanged ignores its arguments and only recomputes colorRect from colorIndex,
            // so the zero arguments have no effect.
            onSizeChanged(0, 0, 0, 0);
            // Only the end blocks get rounded corners; each rect reaches COLOR_RECT_COVERRT px
            // into the next block, which is drawn later and covers the first block's rounded right
            // edge.
            if (colorIndex != 0 && colorIndex != COLORS.length - 1) {
                canvas.drawRect(colorRect, colorPaint);
            } else {
                canvas.drawRoundRect(colorRect, RECT_EDGE_RADIUS, RECT_EDGE_RADIUS, colorPaint);
            }
        }
        // Redrawing block length - 2 as a square rect over its 7 px overlap hides the rounded left
        // corners of the last block, so the strip is rounded only at its outer ends.
        colorIndex = COLORS.length - 2;
        colorPaint.setColor(COLORS[colorIndex]);
        onSizeChanged(0, 0, 0, 0);
        canvas.drawRect(colorRect, colorPaint);
    }

    private void init() {
        colorIndex = 0;
        colorWidth = getResources().getDimensionPixelSize(R.dimen.color_width);
        colorHight = getResources().getDimensionPixelSize(R.dimen.color_hight);

        colorPaint = new Paint();
        colorRect = new RectF();
        // The slider starts at the top-left padding corner, sized by the icon dimensions rather
        // than by the bitmap.
        sliderRect = new RectF(getPaddingLeft(), getPaddingTop(), getPaddingLeft() +
                getResources().getDimensionPixelSize(R.dimen.color_icon_width),
                getPaddingTop() + getResources().getDimensionPixelSize(R.dimen.color_icon_hight));
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_color_run);

        // The source rect spans the whole bitmap, so drawBitmap scales it into sliderRect.
        sliderSrcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Block n spans from paddingLeft + n * colorWidth to COLOR_RECT_COVERRT px past the next
        // block's start; e.g. colorWidth 40, padding 0 and index 2 give 80 to 127.
        colorRect.set(getPaddingLeft() + colorIndex * colorWidth,
                getPaddingTop() + getResources().getDimensionPixelSize(R.dimen.color_top),
                getPaddingLeft() + colorWidth + colorIndex * colorWidth + COLOR_RECT_COVERRT,
                getPaddingTop() + colorHight + getResources().getDimensionPixelSize(R.dimen.color_top)
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int[] location = new int[2];
        // Raw event coordinates are screen-relative; subtracting the view's screen position gives
        // view-local x and y that can be compared with sliderRect.
        getLocationOnScreen(location);
        float x = event.getRawX() - location[0];
        float y = event.getRawY() - location[1];

        handleTouch(event.getAction(), x, y);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private void handleTouch(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A drag counts only if the press lands on the slider.
                mDragging = sliderRect.contains(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves follow the finger whether or not mDragging was set.
                moveHandleTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                } else {
                    if (sliderRect.contains(x, y)) {
                        // A tap on the slider without a drag centers it on x; moveHandleTo does
                        // not use y.
                        moveHandleTo(x, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void moveHandleTo(float x, float y) {
        // colorRect.width() is colorWidth + COLOR_RECT_COVERRT as last set in onDraw. Inside the
        // range the slider is centered on x; otherwise its left edge is clamped to the padding or
        // to the strip width less 70 px.
        if (x < colorRect.width() * COLORS.length + getPaddingLeft()
                - 70 && x > getPaddingLeft()) {
            sliderRect.offsetTo(x - sliderRect.width() / 2, sliderRect.top);
        } else if (x >= colorRect.width() * COLORS.length + getPaddingLeft()
                - 70) {
            sliderRect.offsetTo(colorRect.width() * COLORS.length + getPaddingLeft()
                    - 70, sliderRect.top);
        } else if (x <= getPaddingLeft()) {
            sliderRect.offsetTo(getPaddingLeft(), sliderRect.top);
        }
        // Redraws so that onDraw paints sliderRect in its new place.
        invalidate();

        int i;
        // Subtracting COLOR_RECT_COVERRT gives one block's width, so each bucket is colorWidth
        // wide starting at paddingLeft; e.g. colorWidth 40, padding 0 and x = 130 fall in [120,
        // 160) and pick index 3.
        if (x > getPaddingLeft() && x < (colorRect.width() - COLOR_RECT_COVERRT) + getPaddingLeft()) {
            i = 0;
        } else if (x >= (colorRect.width() - COLOR_RECT_COVERRT) + getPaddingLeft() &&
                x < (colorRect.width() - COLOR_RECT_COVERRT) * 2 + getPaddingLeft()) {
            i = 1;
        } else if (x >= (colorRect.width() - COLOR_RECT_COVERRT) * 2 + getPaddingLeft() &&
                x < (colorRect.width() - COLOR_RECT_COVERRT) * 3 + getPaddingLeft()) {
            i = 2;
        } else if (x >= (colorRect.width() - COLOR_RECT_COVERRT) * 3 + getPaddingLeft() &&
                x < (colorRect.width() - COLOR_RECT_COVERRT) * 4 + getPaddingLeft()) {
            i = 3;
        } else if (x >= (colorRect.width() - COLOR_RECT_COVERRT) * 4 + getPaddingLeft() &&
                x < (colorRect.width() - COLOR_RECT_COVERRT) * 5 + getPaddingLeft()) {
            i = 4;
        } else if (x >= (colorRect.width() - COLOR_RECT_COVERRT) * 5 + getPaddingLeft() &&
                x < (colorRect.width() - COLOR_RECT_COVERRT) * 6 + getPaddingLeft()) {
            i = 5;
        } else if (x >= (colorRect.width() - COLOR_RECT_COVERRT) * 6 + getPaddingLeft()) {
            i = COLORS.length - 1;
        } else {
            i = 0;
        }

        // The listener is called on every move, even when the picked color has not changed.
        if (onColorChangedListener != null) {
            onColorChangedListener.colorChanged(COLORS[i]);
        }
    }

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }
}
