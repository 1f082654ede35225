/*
 * Dims an image view with a translucent black layer and cuts a clear oval out of it near the
 * top-right corner, which leaves that spot highlighted. onDraw lets the image draw first. It then
 * builds an offscreen bitmap the size of the canvas, paints the dim layer into it, erases the oval
 * and copies the bitmap over the image.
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

public class JoinRoomGuideView extends ImageView {

    private Paint mPaint;
    private RectF mRectF;
    private PorterDuffXfermode mXfermode;
    private Bitmap mBitmap;
    private Canvas mTempCanvas;

    public JoinRoomGuideView(Context context) {
        super(context);
    }

    public JoinRoomGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JoinRoomGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public JoinRoomGuideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // The paint, oval bounds and offscreen bitmap are built only on the first draw, using that
        // first canvas's size; later draws reuse them.
        if (mBitmap == null) {
            mPaint = new Paint();
            float ovalSize = getResources().getDimensionPixelSize(R.dimen.guide_join_room_oval_size);
            float marginLeft = getResources().getDimensionPixelSize(R.dimen.guide_join_room_oval_padding_left);
            float marginTop = getResources().getDimensionPixelSize(R.dimen.guide_join_room_oval_padding_top);
            // The oval sits in a square box ovalSize pixels wide, inset marginLeft from the right
            // edge and marginTop from the top. For example, width 1080, size 120 and margin 40
            // give x from 920 to 1040.
            float startX = canvas.getWidth() - marginLeft - ovalSize;
            float startY = marginTop;
            float endX = canvas.getWidth() - marginLeft;
            float endY = marginTop + ovalSize;
            mRectF = new RectF(startX, startY, endX, endY);
            // CLEAR sets the covered pixels to fully transparent, so the paint colour has no
            // effect and the hole shows the image underneath.
            mXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            mBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            mTempCanvas = new Canvas(mBitmap);
        }
        // Paints translucent black over the whole offscreen bitmap before the oval is erased
        // again.
        mTempCanvas.drawColor(Color.parseColor("#c0000000"));
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setXfermode(mXfermode);
        mPaint.setAntiAlias(true);
        mTempCanvas.drawOval(mRectF, mPaint);
        // Drawn last so the dimming sits above the image that super.onDraw drew; a null paint
        // copies the bitmap unchanged.
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

}
