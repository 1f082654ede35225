/*
 * Crops an avatar from an image. A full-size ImageView child starts centre-cropped, and the first
 * touch switches it to a matrix that is moved by hand. One-finger drags translate that matrix, and
 * pinches scale it about the pinch focus. dispatchDraw dims everything outside a centred square
 * frame, and clip() renders the child's current drawing into a bitmap the size of that frame, so
 * the result matches what the frame shows. The frame is worked out again from the current size
 * each time; because the child fills this layout from its origin, the child's coordinates are this
 * layout's.
 */
package com.veltadex.moocmate.ui.widget.cutImageLayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Avatar crop layout: the image can be dragged and pinched under a centred square frame, and
 * clip() returns the part of the image inside the frame.
 */
public class CutImageLayout extends FrameLayout {
    private final ImageView mImageView;
    private final ScaleGestureDetector mScaleDetector;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Inset of the frame from the nearer pair of edges: 20 dp in pixels, so 40 px at density 2.
     */
    private final int mMargin;
    /**
     * The previous event's point and pointer count; a drag step is the difference from this point,
     * and it is taken only when both events had exactly one pointer.
     */
    private float mLastX, mLastY;
    private int mLastPointers;

    public CutImageLayout(Context context) {
        this(context, null);
    }

    public CutImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMargin = (int) (20 * getResources().getDisplayMetrics().density);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale is applied after the current matrix, about the focus point, so the
                // part of the image under the fingers stays in place.
                Matrix matrix = new Matrix(mImageView.getImageMatrix());
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                mImageView.setImageMatrix(matrix);
                return true;
            }
        });
    }

    public ImageView getCutImageView() {
        return mImageView;
    }

    /** The image inside the square frame, at the frame's size on screen. */
    public Bitmap clip() {
        int side = getFrameSide();
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifting by the frame's top-left corner puts the frame at the bitmap's origin. For a
        // 1080x1920 view at density 2, side is 1000 and the shift is (-40, -460).
        canvas.translate(-(getWidth() - side) / 2f, -(getHeight() - side) / 2f);
        mImageView.draw(canvas);
        return bitmap;
    }

    private int getFrameSide() {
        // The floor of 1 keeps createBitmap from getting a zero or negative size when the view is
        // no larger than twice the margin, as before layout.
        return Math.max(Math.min(getWidth(), getHeight()) - 2 * mMargin, 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mImageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            // From the first touch on, the shown placement is moved by hand.
            Matrix matrix = new Matrix(mImageView.getImageMatrix());
            // The matrix is copied before the switch and set right after it, so the image stays
            // where centre-crop placed it instead of jumping.
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            mImageView.setImageMatrix(matrix);
        }
        // Every event goes to the scale detector, which follows the pointers itself and scales
        // only during a two-finger pinch; the pan below needs one finger, so the two never act on
        // the same move.
        mScaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && mLastPointers == 1) {
            Matrix matrix = new Matrix(mImageView.getImageMatrix());
            matrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            mImageView.setImageMatrix(matrix);
        }
        mLastX = event.getX();
        mLastY = event.getY();
        // A lifted finger changes which pointer getX reads, so the next move only re-anchors.
        mLastPointers = action == MotionEvent.ACTION_POINTER_UP ? 0 : event.getPointerCount();
        // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children, so the dimming and the border lie over the
        // image.
        super.dispatchDraw(canvas);
        int side = getFrameSide();
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x99000000);
        // Four bands cover the areas above, below, left and right of the frame without
        // overlapping, so the dimming is even.
        canvas.drawRect(0, 0, getWidth(), top, mPaint);
        canvas.drawRect(0, top + side, getWidth(), getHeight(), mPaint);
        canvas.drawRect(0, top, left, top + side, mPaint);
        canvas.drawRect(left + side, top, getWidth(), top + side, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        mPaint.setColor(Color.WHITE);
        // The 2 px white stroke is centred on the frame's edge.
        canvas.drawRect(left, top, left + side, top + side, mPaint);
    }
}
