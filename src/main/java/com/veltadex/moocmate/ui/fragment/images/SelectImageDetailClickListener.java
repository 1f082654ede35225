/*
 * Handles clicks in the full-screen image preview. The checkbox adds the current image to the
 * shared selection list or removes it, up to ImageServer.MAX_SELECT_IMAGE_COUNT. Back pops the
 * fragment stack, and the done button sets the activity result and finishes.
 */
package com.veltadex.moocmate.ui.fragment.images;

import android.net.Uri;
import android.view.View;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;

class SelectImageDetailClickListener implements View.OnClickListener {
    final SelectImageDetailFragment fragment;

    SelectImageDetailClickListener(SelectImageDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_selectimage_bottombar_checkbox:
                // mPosition is kept current by the page-change listener, so this is the image on
                // screen.
                final Uri image = fragment.mImageList.get(fragment.mPosition);
                if (fragment.mSelectImageList.contains(image)) {
                    fragment.mCheckBox.setImageResource(R.drawable.post_selectimage_checker_unselected);
                    fragment.mSelectImageList.remove(image);
                } else {
                    // At the cap the add is skipped and the icon stays unselected, with no
                    // message.
                    if (fragment.mSelectImageList.size() < ImageServer.MAX_SELECT_IMAGE_COUNT) {
                        fragment.mCheckBox.setImageResource(R.drawable.post_selectimage_checker_selected);
                        fragment.mSelectImageList.add(image);
                    }
                }
                // Called in both branches so the done button's count and enabled state follow the
                // list.
                fragment.updateTopBarBtn();
                break;
            case R.id.topbar_leftimage:
                fragment.mActivity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.topbar_rightbtn:
                ((SelectImageActivity) fragment.mActivity).setResult();
                fragment.mActivity.finish();
                break;
        }

    }
}
