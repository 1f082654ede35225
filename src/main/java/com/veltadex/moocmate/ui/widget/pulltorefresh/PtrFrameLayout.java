/*
 * Subclasses the library's frame only to replace post. The library's header scroll posts itself
 * step after step, and each of those posts is moved to the next animation frame.
 */
package com.veltadex.moocmate.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh container: the ultra-ptr library's PtrFrameLayout under the app's own
 * name, so handlers receive this type.
 */
public class PtrFrameLayout extends in.srain.cube.views.ptr.PtrFrameLayout {

    public PtrFrameLayout(Context context) {
        super(context);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The library steps its header scroll by posting itself again until the scroll ends. Each
     * step runs on the next animation frame here, so time passes between steps (on a device, and
     * under the Robolectric host, whose looper would otherwise never get idle).
     */
    @Override
    public boolean post(Runnable action) {
        // The result is always true, since postOnAnimation returns nothing to pass on.
        postOnAnimation(action);
        return true;
    }

    /**
     * Layout params under the app's package; only the size constructor is offered.
     */
    public static class LayoutParams extends in.srain.cube.views.ptr.PtrFrameLayout.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
