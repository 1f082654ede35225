/*
 * Dims an image view with a translucent black layer and cuts a clear rounded rectangle out of it:
 * a full-width band near the top, inset by the same padding on the left and right. onDraw draws
 * the image, builds an offscreen bitmap of the canvas size, paints the dim layer into it, erases
 * the band and copies the bitmap on top.
 */
package com.veltadex.moocmate.ui.widget.UserGuide;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.veltadex.moocmate.R;

public class RoomTaskGuideView extends ImageView {

    private Paint mPaint;
    private RectF mRectF;
    private Bitmap mBitmap;
    private Canvas mTempCanvas;
    private PorterDuffXfermode mXfermode;

    public RoomTaskGuideView(Context context) {
        super(context);
    }

    public RoomTaskGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoomTaskGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public RoomTaskGuideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Bounds, paint and bitmap are created on the first draw only, from that canvas's size,
        // and reused afterwards.
        if (mBitmap == null) {
            mPaint = new Paint();
            float marginLeft = getResources().getDimensionPixelSize(R.dimen.guide_room_task_item_padding);
            // The band's top adds the padding to the frame's top margin, and its bottom adds one
            // item height. For example, padding 16, margin 100 and height 80 give top 116 and
            // bottom 196.
            float marginTop = marginLeft + getResources().getDimensionPixelSize(R.dimen.guide_room_task_frame_margin_top);
            // This is not a margin but the right edge's x coordinate: the canvas width minus the
            // padding, so both sides are inset equally.
            float marginRight = canvas.getWidth() - marginLeft;
            float marginBottom = marginTop + getResources().getDimensionPixelSize(R.dimen.guide_room_task_item_height);
            mRectF = new RectF(marginLeft, marginTop, marginRight, marginBottom);
            mXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            mBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            mTempCanvas = new Canvas(mBitmap);
        }
        mTempCanvas.drawColor(Color.parseColor("#c0000000"));
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setXfermode(mXfermode);
        mPaint.setAntiAlias(true);
        // Corner radii of 8 pixels on both axes round the cleared band; CLEAR erases it whatever
        // the paint colour.
        mTempCanvas.drawRoundRect(mRectF, 8, 8, mPaint);
        // Copies the dimmed layer over the image drawn by super.onDraw.
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }
}
