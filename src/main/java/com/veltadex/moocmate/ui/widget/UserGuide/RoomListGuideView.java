/*
 * Covers the image with a translucent black layer that leaves a rounded-rectangle window over one
 * room list card. As in ChatToPostGuideView, the window geometry, the offscreen bitmap and its
 * canvas are made on the first draw. Each draw then fills the bitmap, clears the window with a
 * CLEAR transfer mode and draws the bitmap over the image from super.onDraw.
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
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.veltadex.moocmate.R;

public class RoomListGuideView extends ImageView {
    private Paint mPaint;
    private Canvas mTempCanvas;
    private Bitmap mBitmap;
    private PorterDuffXfermode mXfermode;
    private RectF mRectF;

    public RoomListGuideView(Context context) {
        super(context);

    }

    public RoomListGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public RoomListGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoomListGuideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (mBitmap == null) {
            mPaint = new Paint();

            float horLeft = getResources().getDimensionPixelSize(R.dimen.roomlist_item_margin_h);

            float top;
            float bottom;
            float left;
            float right;
            // The window spans the canvas width less roomlist_item_margin_h on each side; e.g.
            // width 1080 and margin 24 give left 24 and right 1056.
            float width = canvas.getWidth() - horLeft * 2;
            // Its height is the card height reduced by the same margin once, and the window starts
            // guideItemOffsetY + guidePaddingY down from the top.
            float height = getContext().getResources().getDimensionPixelSize(R.dimen.roomlist_item_cardheight) - horLeft;
            float guideItemOffsetY = getResources().getDimensionPixelSize(R.dimen.guide_class_room_item_offset_y);
            float guidePaddingY = getResources().getDimensionPixelSize(R.dimen.guide_class_room_item_padding_y);
            top = guideItemOffsetY + guidePaddingY;
            left = horLeft;
            right = width + horLeft;
            bottom = height + top;
            mRectF = new RectF(left, top, right, bottom);
            mXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            // The bitmap matches the first canvas size and is not recreated on later draws.
            mBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            mTempCanvas = new Canvas(mBitmap);
        }
        mTempCanvas.drawColor(Color.parseColor("#c0000000"));
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setXfermode(mXfermode);
        mPaint.setAntiAlias(true);
        // The window's corners are rounded with an 8 px radius, and the CLEAR mode makes that
        // whole area fully transparent.
        mTempCanvas.drawRoundRect(mRectF, 8, 8, mPaint);
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }
}
