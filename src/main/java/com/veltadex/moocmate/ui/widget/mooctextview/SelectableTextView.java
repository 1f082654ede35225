/*
 * Draws a translucent highlight between two text offsets, with a round handle hanging below each,
 * and lets either handle be dragged to move its offset. A caller first gives the touch point and
 * this view's offset in the scrolled content, then calls showSelectionCursors. From then until
 * hideCursor or recycle, every change goes to the OnCursorStateChangedListener, with y given in
 * the linked scroll view's visible area. Touches off the handles, and all touches while no
 * selection is shown, get the normal TextView handling.
 */
package com.veltadex.moocmate.ui.widget.mooctextview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Article text view with a selection between two draggable cursor handles. It only shows and
 * moves the selection; SelectableTextViewManager decides when, and what a selection does.
 */
public class SelectableTextView extends TextView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * Radius of a drawn handle, 8 dp, so 16 px at density 2; a touch counts as on the handle
     * within twice that.
     */
    private final float mHandleRadius;
    private final CursorSelection mSelection = new CursorSelection();
    private ObservableScrollView mScrollView;
    private OnCursorStateChangedListener mCursorListener;
    private boolean mCursorShowing;
    private int mDexY;
    /**
     * View-local point, set through setTouchPoint, that showSelectionCursors and getTouchPosition
     * turn into a text offset.
     */
    private int mTouchX, mTouchY;
    // 0: no handle dragged, 1: start handle, 2: end handle.
    private int mDragging;

    public SelectableTextView(Context context) {
        this(context, null);
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandleRadius = 8 * getResources().getDisplayMetrics().density;
        mPaint.setColor(0xff24b0f0);
    }

    public void setObservableScrollView(ObservableScrollView scrollView) {
        mScrollView = scrollView;
        scrollView.mTextView = this;
    }

    public void setOnCursorStateChangedListener(OnCursorStateChangedListener listener) {
        mCursorListener = listener;
    }

    /** This view's top within the scrolled content, used for the cursor positions reported. */
    public void setCursorDexY(int dexY) {
        mDexY = dexY;
    }

    public void setTouchPoint(int x, int y) {
        mTouchX = x;
        mTouchY = y;
    }

    /** Text offsets {start, end} under the last touch point (both the same offset). */
    public int[] getTouchPosition() {
        int offset = getOffsetForPosition(mTouchX, mTouchY);
        return new int[]{offset, offset};
    }

    public boolean isSelectCursorShowing() {
        return mCursorShowing;
    }

    public CursorSelection getCursorSelection() {
        return mSelection;
    }

    /** Selects the character under the last touch point and shows the two handles. */
    public void showSelectionCursors() {
        int offset = getOffsetForPosition(mTouchX, mTouchY);
        // The offset is clamped to a real character and the end is put one after it. With 10
        // characters, a touch past the end gives offset 10, so start is 9 and end is 10; with no
        // text, both are 0.
        mSelection.start = Math.max(Math.min(offset, length() - 1), 0);
        mSelection.end = Math.min(mSelection.start + 1, length());
        mCursorShowing = true;
        invalidate();
        if (mCursorListener != null) {
            mCursorListener.onShowCursors(this, handleX(mSelection.start), reportedY(mSelection.start),
                    handleX(mSelection.end), reportedY(mSelection.end));
        }
    }

    public void hideCursor() {
        // Acting only while the handles are shown means the listener hears onHideCursors once per
        // selection; further calls do nothing.
        if (mCursorShowing) {
            mCursorShowing = false;
            mDragging = 0;
            invalidate();
            if (mCursorListener != null) {
                mCursorListener.onHideCursors(this);
            }
        }
    }

    public void recycle() {
        hideCursor();
        mCursorListener = null;
        if (mScrollView != null) {
            mScrollView.mTextView = null;
            mScrollView = null;
        }
    }

    final void onParentScrolled() {
        if (mCursorShowing && mCursorListener != null) {
            mCursorListener.onViewScroll(handleX(mSelection.start), reportedY(mSelection.start),
                    handleX(mSelection.end), reportedY(mSelection.end));
        }
    }

    private int handleX(int offset) {
        // Layout positions are relative to the text area, so the total left padding moves them
        // into view coordinates.
        return (int) getLayout().getPrimaryHorizontal(offset) + getTotalPaddingLeft();
    }

    private int handleY(int offset) {
        Layout layout = getLayout();
        // The handle is anchored at the bottom of the offset's line, so it hangs below the text
        // instead of covering it.
        return layout.getLineBottom(layout.getLineForOffset(offset)) + getTotalPaddingTop();
    }

    private int reportedY(int offset) {
        // Example: with mDexY 300, a line bottom at 120 and the scroll view scrolled by 200, the
        // reported y is 220.
        return mDexY + handleY(offset) - (mScrollView == null ? 0 : mScrollView.getScrollY());
    }

    private boolean isOnHandle(float x, float y, int offset) {
        // The drawn circle's centre is one radius below the line bottom, as in onDraw; the hit
        // area has twice the drawn radius.
        return Math.hypot(x - handleX(offset), y - handleY(offset) - mHandleRadius) < 2 * mHandleRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mCursorShowing || getLayout() == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The start handle is tested first, so it wins when the two handles overlap.
                mDragging = isOnHandle(x, y, mSelection.start) ? 1 : isOnHandle(x, y, mSelection.end) ? 2 : 0;
                if (mDragging != 0) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (mCursorListener != null) {
                        mCursorListener.onDragStarts(this);
                    }
                    // Returning true on the down keeps the following moves and the lift coming to
                    // this view, and the parent is asked not to turn the drag into a scroll.
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging != 0) {
                    // The handle hangs below its line, so the offset is taken a handle above.
                    int offset = getOffsetForPosition(x, y - 2 * mHandleRadius);
                    if (mDragging == 1) {
                        // A handle may be dragged past the other one, leaving start after end;
                        // onDraw puts them in order, but the listener receives them as they are.
                        mSelection.start = offset;
                    } else {
                        mSelection.end = offset;
                    }
                    invalidate();
                    if (mCursorListener != null) {
                        // Here y is the view-local line bottom, not the scroll-adjusted value
                        // passed to onShowCursors and onViewScroll.
                        mCursorListener.onPositionChanged(this, mDragging == 1, handleX(offset), handleY(offset),
                                mSelection.start, mSelection.end);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging != 0) {
                    boolean start = mDragging == 1;
                    mDragging = 0;
                    if (mCursorListener != null) {
                        // CANCEL ends a drag the same way a lift does, so mDragging never stays
                        // set.
                        mCursorListener.onCusorPassUp(start);
                    }
                    return true;
                }
                break;
            default:
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCursorShowing && getLayout() != null) {
            // The highlight goes under the text: it is drawn before super.onDraw, shifted by the
            // padding because the selection path is in layout coordinates, at alpha 0x55, and the
            // handles are drawn opaque afterwards.
            canvas.save();
            canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
            getLayout().getSelectionPath(Math.min(mSelection.start, mSelection.end),
                    Math.max(mSelection.start, mSelection.end), mPath);
            mPaint.setAlpha(0x55);
            canvas.drawPath(mPath, mPaint);
            canvas.restore();
        }
        super.onDraw(canvas);
        if (mCursorShowing && getLayout() != null) {
            mPaint.setAlpha(0xff);
            canvas.drawCircle(handleX(mSelection.start), handleY(mSelection.start) + mHandleRadius, mHandleRadius, mPaint);
            canvas.drawCircle(handleX(mSelection.end), handleY(mSelection.end) + mHandleRadius, mHandleRadius, mPaint);
        }
    }

    /**
     * Start and end are written only inside this package, and start may be greater than end after
     * a drag.
     */
    public static class CursorSelection {
        int start;
        int end;

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }

    public interface OnCursorStateChangedListener {
        void onShowCursors(View v, int startX, int startY, int endX, int endY);

        void onDragStarts(View v);

        void onPositionChanged(View v, boolean isStartCursor, int x, int y, int startOffset, int endOffset);

        void onHideCursors(View v);

        void onCusorPassUp(boolean isStartCursor);

        void onViewScroll(int startX, int startY, int endX, int endY);
    }
}
