/*
 * Calls the fragment's refresh; init posts it with a 500 ms delay to load the list the first time.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

class RefreshRunnable implements Runnable {
    final MyClassRoomFragment fragment;

    RefreshRunnable(MyClassRoomFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.refresh();
    }
}
