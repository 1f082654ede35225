/*
 * Broadcasts change notifications to every registered RecyclerView adapter, so one data source can
 * refresh all the lists bound to it. Registration comes from the platform Observable, and
 * unregistering is guarded. Each notify method walks the inherited observer list and forwards the
 * same call, with the same arguments, to each adapter.
 */
package com.veltadex.moocmate.server.observer;

import android.database.Observable;
import android.support.v7.widget.RecyclerView;

public class ServerDataObservable extends Observable<RecyclerView.Adapter> {
    private static final String TAG = "ServerDataObservable";

    /**
     * Reads the inherited mObservers list directly, so it reflects registrations made through the
     * base class.
     */
    public boolean hasObservers() {
        return !mObservers.isEmpty();
    }

    @Override
    public void unregisterObserver(RecyclerView.Adapter observer) {
        // The base unregister throws when the observer is null or not registered. The exception is
        // printed and swallowed, so a repeated or stray unregister does not crash the caller.
        try {
            if (hasObservers())
                super.unregisterObserver(observer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notifyDataSetChanged() {
        // Walking from the end means an adapter that unregisters itself inside its callback does
        // not make the loop skip its neighbour.
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).notifyDataSetChanged();
        }
    }

    public void notifyItemRangeChanged(int positionStart, int itemCount) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).notifyItemRangeChanged(positionStart, itemCount);
        }
    }

    public void notifyItemRangeInserted(int positionStart, int itemCount) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).notifyItemRangeInserted(positionStart, itemCount);
        }
    }

    public void notifyItemRangeRemoved(int positionStart, int itemCount) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).notifyItemRangeRemoved(positionStart, itemCount);
        }
    }

    public void notifyItemMoved(int fromPosition,int toPosition) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            mObservers.get(i).notifyItemMoved(fromPosition, toPosition);
        }
    }
}
