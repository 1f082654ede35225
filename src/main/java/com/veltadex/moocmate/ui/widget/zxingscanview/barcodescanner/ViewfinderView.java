/*
 * Draws the scan overlay from the current size on every pass: four dimming bands around a square,
 * its white border, the queued decoder points, and, once setScanAnimation has run with a preview
 * set, a green line placed by the clock. Points added through addPossibleResultPoint appear in the
 * next draw and are then dropped.
 */
package com.veltadex.moocmate.ui.widget.zxingscanview.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan overlay: dims everything but a centred square frame, draws the points the decoder found
 * and, once started, a scan line moving down the frame.
 */
public class ViewfinderView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> mPoints = new ArrayList<>();
    private BarcodeView mCameraPreview;
    private boolean mAnimating;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraPreview(BarcodeView cameraPreview) {
        mCameraPreview = cameraPreview;
    }

    public void addPossibleResultPoint(ResultPoint point) {
        mPoints.add(point);
        invalidate();
    }

    public void setScanAnimation() {
        mAnimating = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Integer arithmetic: in a 1080x1920 view the square's side is 648, left is 216 and top is
        // 636.
        int side = Math.min(width, height) * 3 / 5;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x60000000);
        canvas.drawRect(0, 0, width, top, mPaint);
        canvas.drawRect(0, top + side, width, height, mPaint);
        canvas.drawRect(0, top, left, top + side, mPaint);
        canvas.drawRect(left + side, top, width, top + side, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + side, top + side, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.YELLOW);
        // Points are in the preview's coordinates; without a preview size they are drawn as given.
        for (ResultPoint point : mPoints) {
            canvas.drawCircle(point.getX(), point.getY(), 6, mPaint);
        }
        // The list is cleared after each draw, so a point stays on screen only until the next
        // redraw.
        mPoints.clear();
        if (mAnimating && mCameraPreview != null) {
            mPaint.setColor(Color.GREEN);
            // The line crosses the square once every 2 s; 500 ms into a cycle it is a quarter of
            // the way down.
            float lineY = top + (SystemClock.uptimeMillis() % 2000) * side / 2000f;
            canvas.drawRect(left + 4, lineY - 2, left + side - 4, lineY + 2, mPaint);
            // Redrawing every 30 ms keeps the line moving; nothing here clears mAnimating, so the
            // line keeps running while the view draws.
            postInvalidateDelayed(30);
        }
    }
}
