/*
 * Passes the app's frame to the library's own check, which accepts it because PtrFrameLayout
 * extends the library's frame type.
 */
package com.veltadex.moocmate.ui.widget.pulltorefresh;

import android.view.View;

/**
 * Default pull check of the ultra-ptr library: the content can be pulled down when it is scrolled
 * to its top.
 */
public class PtrDefaultHandler {

    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }
}
