/*
 * Connects the pull-to-refresh layout to the fragment. A pull is allowed only when the library's
 * default check says the content can be pulled down, and starting a refresh calls
 * fragment.refresh().
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.view.View;

import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrDefaultHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrHandler;

class RefreshHandler implements PtrHandler {
    final MyClassRoomFragment fragment;

    RefreshHandler(MyClassRoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    /**
     * The header animation is not ended here; RefreshResponseHandler calls refreshComplete when
     * the room list response arrives.
     */
    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        fragment.refresh();
    }
}
