/*
 * Darkens the image with a translucent black layer that has a transparent oval cut out near the
 * top-right corner. onDraw builds the layer's bitmap, canvas and oval once, on the first draw. On
 * each draw it then fills the bitmap, clears the oval with a CLEAR transfer mode and composites
 * the bitmap over the image drawn by super.onDraw.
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

public class ChatToPostGuideView extends ImageView {
    private Paint mPaint;
    private Canvas mTempCanvas;
    private Bitmap mBitmap;
    private PorterDuffXfermode mXfermode;
    private RectF mRectF;

    public ChatToPostGuideView(Context context) {
        super(context);

    }

    public ChatToPostGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ChatToPostGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChatToPostGuideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap and oval are sized from the first canvas seen; later size changes reuse them.
        if (mBitmap == null) {
            mPaint = new Paint();

            float r = getResources().getDimensionPixelSize(R.dimen.guide_menu_item_oval_size);
            float gotoPostOvalPaddingRight = getResources().getDimensionPixelSize(R.dimen.guide_goto_post_oval_padding_right);
            float menuItemOvalPaddingTop = getResources().getDimensionPixelSize(R.dimen.guide_menu_item_oval_padding_top);
            // The oval fits a square of side r whose right edge sits gotoPostOvalPaddingRight in
            // from the canvas's right; e.g. width 1080, padding 40 and r 120 give left 920 and
            // right 1040.
            float left = canvas.getWidth() - gotoPostOvalPaddingRight - r;
            float right = canvas.getWidth() - gotoPostOvalPaddingRight;
            float top = menuItemOvalPaddingTop;
            float bottom = top + r;

            mRectF = new RectF(left, top, right, bottom);
            mXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            mBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            mTempCanvas = new Canvas(mBitmap);
        }
        mTempCanvas.drawColor(Color.parseColor("#c0000000"));
        mPaint.setColor(Color.TRANSPARENT);
        // With CLEAR the oval's pixels become fully transparent whatever the paint color, so the
        // image shows through there.
        mPaint.setXfermode(mXfermode);
        mPaint.setAntiAlias(true);
        mTempCanvas.drawOval(mRectF, mPaint);
        // Drawn after super.onDraw, so the layer lies on top of the image.
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }
}
