package com.veltadex.moocmate.ui.fragment.myrooms;

import android.os.Message;

import com.veltadex.moocmate.core.util.EventProcessor;

/**
 * Re-evaluates the empty-list guide image whenever event 1000 arrives.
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
