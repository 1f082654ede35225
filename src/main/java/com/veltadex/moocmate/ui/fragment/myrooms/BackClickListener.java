/*
 * On click, pops the top entry of the hosting activity's support fragment back stack, which leaves
 * this screen when it is the top entry.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final CreateRoomAvaterFragment fragment;

    BackClickListener(CreateRoomAvaterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.mActivity.getSupportFragmentManager().popBackStack();
    }
}
