/*
 * Redraws the room grid for a data update message, treating arg1 as an adapter position.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.os.Message;

import com.veltadex.moocmate.core.util.EventProcessor;

class ItemChangedProcessor implements EventProcessor {
    final MyClassRoomFragment fragment;

    ItemChangedProcessor(MyClassRoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void process(Message msg) {
        // A non-negative arg1 redraws only that position; for example, 4 refreshes the fifth cell.
        // Any negative value redraws every item.
        if (msg.arg1 >= 0) {
            fragment.mAdapter.notifyItemChanged(msg.arg1);
        } else {
            fragment.mAdapter.notifyDataSetChanged();
        }
    }
}
