/*
 * Draws a ripple circle: onTouchEvent records where the touch is, and performClick animates the
 * circle's radius from that point. dispatchDraw paints the optional image under the children and
 * the circle over them. When the animation ends the circle is cleared and onRippleDone is called.
 */
package com.veltadex.moocmate.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Layout that shows a short ripple from the touch point when clicked and tells its
 * OnRippleListener once the ripple has finished. It can also show an image of its own.
 */
public class RippleView extends FrameLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRippleListener mListener;
    private Drawable mImage;
    private boolean mTouchAble = true;
    private float mX, mY, mRadius;
    private ValueAnimator mAnimator;

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // Being clickable lets a tap reach performClick even without an OnClickListener.
        setClickable(true);
        mPaint.setColor(0x33000000);
    }

    public void setOnRippleListener(OnRippleListener listener) {
        mListener = listener;
    }

    public void setImageResource(int resId) {
        mImage = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    /** With false the view ignores touches: no ripple and no click. */
    public void setTouchAble(boolean touchAble) {
        mTouchAble = touchAble;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchAble) {
            return false;
        }
        // Updated on every event, so the ripple starts where the last touch event, normally the
        // release, happened.
        mX = event.getX();
        mY = event.getY();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // While a ripple runs, another click still reaches super.performClick but starts no new
        // ripple and no second onRippleDone.
        if (mAnimator != null && mAnimator.isRunning()) {
            return handled;
        }
        // Growing to the diagonal covers the whole view from any start point, for example radius
        // 500 for a 300 × 400 view, over 200 ms.
        mAnimator = ValueAnimator.ofFloat(0, (float) Math.hypot(getWidth(), getHeight()));
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRadius = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The radius is reset before the listener runs, so the circle is gone on the next
                // draw whatever the listener does.
                mRadius = 0;
                invalidate();
                if (mListener != null) {
                    mListener.onRippleDone(RippleView.this);
                }
            }
        });
        mAnimator.start();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mImage != null) {
            // The image is drawn at its intrinsic size, capped to the view and centred, and a
            // drawable with no intrinsic size fills the view. For example, 48 × 48 in a 100 × 60
            // view gives left 26, top 6.
            int w = mImage.getIntrinsicWidth() > 0 ? Math.min(mImage.getIntrinsicWidth(), getWidth()) : getWidth();
            int h = mImage.getIntrinsicHeight() > 0 ? Math.min(mImage.getIntrinsicHeight(), getHeight()) : getHeight();
            int left = (getWidth() - w) / 2;
            int top = (getHeight() - h) / 2;
            mImage.setBounds(left, top, left + w, top + h);
            mImage.draw(canvas);
        }
        super.dispatchDraw(canvas);
        if (mRadius > 0) {
            canvas.drawCircle(mX, mY, mRadius, mPaint);
        }
    }

    public interface OnRippleListener {
        void onRippleDone(View view);
    }
}
