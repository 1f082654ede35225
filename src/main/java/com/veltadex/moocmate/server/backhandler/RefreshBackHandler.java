/*
 * Stops a SwipeRefreshLayout's spinning indicator when a request finishes, whether it succeeded,
 * returned an error code or failed at the network level. The response and error details are
 * ignored.
 */
package com.veltadex.moocmate.server.backhandler;

import android.support.v4.widget.SwipeRefreshLayout;

import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.model.BaseResponse;

public class RefreshBackHandler extends DefaultBackHandler<BaseResponse>{

    /**
     * Set once by the constructor. Every callback calls it directly, so it must not be null.
     */
    private SwipeRefreshLayout refreshLayout;

    public RefreshBackHandler(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void onRequestSuccess(BaseResponse data) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestError(int errorCode, ErrorData errorData) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onNetError(String msg) {
        refreshLayout.setRefreshing(false);
    }
}
