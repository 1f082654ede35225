/*
 * Lets app handlers implement the two callbacks with the app's frame type. The default methods
 * receive the library's calls and cast the frame before forwarding, so a frame that is not the
 * app's PtrFrameLayout would raise ClassCastException.
 */
package com.veltadex.moocmate.ui.widget.pulltorefresh;

import android.view.View;

/**
 * Pull-to-refresh callback taking the app's PtrFrameLayout. The library calls its own signatures,
 * which are passed on here; the frame is always the app's subclass.
 */
public interface PtrHandler extends in.srain.cube.views.ptr.PtrHandler {

    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);

    @Override
    default boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header) {
        return checkCanDoRefresh((PtrFrameLayout) frame, content, header);
    }

    @Override
    default void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
        onRefreshBegin((PtrFrameLayout) frame);
    }
}
