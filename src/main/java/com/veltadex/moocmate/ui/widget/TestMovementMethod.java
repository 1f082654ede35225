/*
 * Keeps link taps working while also catching taps on plain text. On each finger lift, the touch
 * point is turned into a text offset. If no ClickableSpan touches that offset, the listener set
 * through setOnTextClickListener is told and the event is consumed. Every other event goes to
 * LinkMovementMethod.
 */
package com.veltadex.moocmate.ui.widget;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that also reports a tap on text outside any link to its TextClickedListener.
 */
public class TestMovementMethod extends LinkMovementMethod {
    private TextClickedListener mListener;

    public void setOnTextClickListener(TextClickedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
            // Touch coordinates are moved into the layout's space by taking off the padding and
            // adding the scroll: a tap at x=50 with 16 px padding and no scroll reads x=34.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // A zero-length range finds the spans that touch the offset. Returning true keeps
            // LinkMovementMethod from acting on this lift, even when no listener is set.
            if (buffer.getSpans(offset, offset, ClickableSpan.class).length == 0) {
                if (mListener != null) {
                    mListener.onTextClicked();
                }
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    public interface TextClickedListener {
        void onTextClicked();
    }
}
