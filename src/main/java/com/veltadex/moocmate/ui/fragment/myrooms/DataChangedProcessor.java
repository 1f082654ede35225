/*
 * Redraws the whole room list whenever its event arrives, ignoring the message contents; the null
 * check skips the redraw if init has not yet created the adapter.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.os.Message;

import com.veltadex.moocmate.core.util.EventProcessor;

class DataChangedProcessor implements EventProcessor {
    final MyClassRoomFragment fragment;

    DataChangedProcessor(MyClassRoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void process(Message msg) {
        if (fragment.mAdapter != null) {
            fragment.mAdapter.notifyDataSetChanged();
        }
    }
}
