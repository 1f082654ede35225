package com.veltadex.moocmate.ui.fragment.myrooms;

import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;

class RefreshResponseHandler extends DefaultBackHandler<BaseResponse> {
    final MyClassRoomFragment fragment;

    RefreshResponseHandler(MyClassRoomFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs the base response handling first, rechecks the guide image, then ends the
     * pull-to-refresh animation.
     */
    @Override
    public void onResponse() {
        super.onResponse();
        fragment.checkRoomGuide();
        fragment.mRefreshLayout.refreshComplete();
    }
}
