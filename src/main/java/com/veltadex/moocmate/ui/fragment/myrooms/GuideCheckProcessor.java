/*
 * Holds the fragment it reports to; process ignores the message fields and only delegates to
 * checkRoomGuide, which compares the adapter's item count with zero.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.os.Message;

import com.veltadex.moocmate.core.util.EventProcessor;

/**
 * Re-evaluates the empty-list guide image whenever UPDATE_ROOM_GUIDE arrives.
 */
class GuideCheckProcessor implements EventProcessor{
    final MyClassRoomFragment fragment;

    GuideCheckProcessor(MyClassRoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void process(Message msg) {
        fragment.checkRoomGuide();
    }
}
