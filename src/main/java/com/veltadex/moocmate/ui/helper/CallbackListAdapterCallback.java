/*
 * Bridges CallbackList to an adapter. The three notify methods are package-private, so only code
 * in this package, such as CallbackList, drives the adapter, and each one maps to the matching
 * ranged notify call. Subclasses implement only the two comparisons.
 */
package com.veltadex.moocmate.ui.helper;

import android.support.v7.widget.RecyclerView;

/**
 * Passes CallbackList changes on to a RecyclerView adapter; subclasses say which items are the
 * same entry and whether their shown contents are the same.
 */
public abstract class CallbackListAdapterCallback {
    private final RecyclerView.Adapter mAdapter;

    public CallbackListAdapterCallback(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    public abstract boolean areContentsTheSame(Object oldItem, Object newItem);

    public abstract boolean areItemsTheSame(Object oldItem, Object newItem);

    void onInserted(int position, int count) {
        mAdapter.notifyItemRangeInserted(position, count);
    }

    void onRemoved(int position, int count) {
        mAdapter.notifyItemRangeRemoved(position, count);
    }

    void onChanged(int position, int count) {
        mAdapter.notifyItemRangeChanged(position, count);
    }
}
