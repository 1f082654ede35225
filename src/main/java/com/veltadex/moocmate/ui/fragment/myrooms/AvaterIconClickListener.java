/*
 * Opens the fragment's icon picker dialog through showAvaterIconDialog whenever the view this
 * listener is attached to is clicked.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.view.View;

class AvaterIconClickListener implements View.OnClickListener {
    final CreateRoomAvaterFragment fragment;

    AvaterIconClickListener(CreateRoomAvaterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showAvaterIconDialog();
    }
}
