/*
 * Starts the icon upload on click. If isUp is already set, the click only shows a wait toast.
 * Otherwise it requires a nonzero drawable id and sets isUp before calling ImageServer.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.veltadex.moocmate.server.ImageServer;

class UploadClickListener implements View.OnClickListener {
    final CreateRoomAvaterFragment fragment;

    UploadClickListener(CreateRoomAvaterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!fragment.isUp) {
            if (fragment.selectAvaterImageId != 0){
                fragment.isUp = true;
                // The cast requires the selected resource to be a BitmapDrawable; the same bitmap
                // is handed to UploadCallback so it can be stored after success.
                Bitmap bitmap = ((BitmapDrawable)fragment.getResources().getDrawable(fragment.selectAvaterImageId)).getBitmap();
                ImageServer.getInstance().uploadImageToQiniu(bitmap,new UploadCallback(this, bitmap));
            }
        } else {
            fragment.showShortToast("正在上传，请稍后");
        }
    }
}
