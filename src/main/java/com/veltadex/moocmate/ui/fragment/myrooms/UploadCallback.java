/*
 * Receives the result of the icon upload started by UploadClickListener. On success it stores the
 * returned string as the image URL, the bitmap and the background color in RoomServer for room
 * creation, then leaves the screen. Each of the three outcomes clears isUp, so another upload can
 * start.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.graphics.Bitmap;

import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.BackHandler;

class UploadCallback implements BackHandler<String> {
    final UploadClickListener clickListener;
    final Bitmap icon;

    UploadCallback(UploadClickListener clickListener, Bitmap icon) {
        this.clickListener = clickListener;
        this.icon = icon;
    }

    @Override
    public void onRequestSuccess(String response) {
        RoomServer.getInstance().setCreateRoomImageUrl(response);
        RoomServer.getInstance().setCreateRoomImageBitmap(icon);
        // default background when no color was picked
        if (clickListener.fragment.colorBg == 0) {
            // For example, if the user never touched the color picker, colorBg is still 0 and this
            // fixed color is stored instead.
            clickListener.fragment.colorBg = 0xFF19AAE9;
        }
        RoomServer.getInstance().setCreateRoomBgColor(clickListener.fragment.colorBg);
        clickListener.fragment.showShortToast("上传成功");
        clickListener.fragment.mActivity.getSupportFragmentManager().popBackStack();
        clickListener.fragment.isUp = false;
    }

    @Override
    public void onRequestError(int code, ErrorData error) {
        clickListener.fragment.showShortToast("请求失败");
        clickListener.fragment.isUp = false;
    }

    @Override
    public void onNetError(String error) {
        clickListener.fragment.showShortToast("网络异常");
        clickListener.fragment.isUp = false;
    }
}
