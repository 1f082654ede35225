/*
 * Draws a refresh header as two circle outlines joined by a short bridge. The frame's UI callbacks
 * drive it: position changes set the pull fraction that fills the lenses, and refresh begin
 * switches to a fixed 270-degree arc that onDraw rotates and redraws every 16 ms. Refresh complete
 * and reset stop the spin.
 */
package com.veltadex.moocmate.ui.widget.pulltorefresh.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.util.PtrLocalDisplay;

import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Refresh header drawn as a pair of glasses: the two lenses fill in as the list is pulled and spin
 * while it loads.
 */
public class MoocGlassesHeaderView extends View implements PtrUIHandler {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLens = new RectF();
    private float mPercent;
    private boolean mLoading;
    private int mAngle;

    public MoocGlassesHeaderView(Context context) {
        super(context);
        // The display helper must be set up before dp2px is used for the stroke width.
        PtrLocalDisplay.init(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(PtrLocalDisplay.dp2px(2));
        mPaint.setColor(Color.parseColor("#616b6f"));
    }

    public void setUp(PtrFrameLayout frame) {
        // The header stays in view while the frame is loading.
        frame.setKeepHeaderWhenRefresh(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = PtrLocalDisplay.dp2px(24) + getPaddingTop() + getPaddingBottom();
        // The height is forced to 24 dp plus padding, while the width follows the parent's spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = PtrLocalDisplay.dp2px(20);
        float gap = PtrLocalDisplay.dp2px(8);
        float top = getPaddingTop() + PtrLocalDisplay.dp2px(2);
        // Two 20 dp lenses with an 8 dp gap are centred. At density 1 in a 360 px view, left is
        // 156, the lenses span 156-176 and 184-204, and the bridge joins 176 to 184 at half the
        // lens height.
        float left = (getWidth() - 2 * size - gap) / 2;
        // While pulling, the fill follows the pull: at 0.5 the sweep is 180 degrees, and past a
        // full pull it stays at 360.
        int sweep = mLoading ? 270 : (int) (360 * Math.min(mPercent, 1f));
        for (int i = 0; i < 2; i++) {
            float x = left + i * (size + gap);
            mLens.set(x, top, x + size, top + size);
            // Starting at mAngle - 90 puts the arc's start at the top, since drawArc counts zero
            // degrees from three o'clock.
            canvas.drawArc(mLens, mAngle - 90, sweep, false, mPaint);
        }
        canvas.drawLine(left + size, top + size / 2, left + size + gap, top + size / 2, mPaint);
        if (mLoading) {
            // Each frame turns the arc 10 degrees, so a full turn takes 36 redraws, about 0.6 s at
            // 16 ms; the loop stops once mLoading is false.
            mAngle = (mAngle + 10) % 360;
            postInvalidateDelayed(16);
        }
    }

    @Override
    public void onUIReset(in.srain.cube.views.ptr.PtrFrameLayout frame) {
        mLoading = false;
        mPercent = 0;
        mAngle = 0;
        invalidate();
    }

    @Override
    public void onUIRefreshPrepare(in.srain.cube.views.ptr.PtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
        mLoading = true;
        invalidate();
    }

    @Override
    public void onUIRefreshComplete(in.srain.cube.views.ptr.PtrFrameLayout frame) {
        mLoading = false;
        invalidate();
    }

    @Override
    public void onUIPositionChange(in.srain.cube.views.ptr.PtrFrameLayout frame, boolean isUnderTouch,
                                   byte status, PtrIndicator indicator) {
        mPercent = indicator.getCurrentPercent();
        invalidate();
    }
}
