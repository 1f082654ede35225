/*
 * Keeps items in insertion order and reports every insert, change and removal to a
 * CallbackListAdapterCallback, which forwards them to a RecyclerView adapter. Whether two entries
 * are the same is decided by the callback's areItemsTheSame, through indexOf, add(T) and remove.
 * Only add(T) deduplicates; the indexed and bulk adds insert exactly what they are given.
 */
package com.veltadex.moocmate.ui.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Unsorted list in the manner of SortedList: every change is reported to the callback, and an
 * added item that is the same entry as one already held replaces it in place.
 */
public class CallbackList<T> {
    private final List<T> mItems = new ArrayList<>();
    private final CallbackListAdapterCallback mCallback;

    public CallbackList(CallbackListAdapterCallback callback) {
        mCallback = callback;
    }

    public int size() {
        return mItems.size();
    }

    /** Appends the item, or replaces the same entry; returns its position. */
    public int add(T item) {
        int index = indexOf(item);
        if (index < 0) {
            return add(mItems.size(), item);
        }
        // The new object replaces the old even when the contents match. onChanged is sent only
        // when areContentsTheSame says they differ, so an equal replace redraws nothing.
        T old = mItems.set(index, item);
        if (!mCallback.areContentsTheSame(old, item)) {
            mCallback.onChanged(index, 1);
        }
        return index;
    }

    public int add(int index, T item) {
        mItems.add(index, item);
        mCallback.onInserted(index, 1);
        return index;
    }

    /** Appends all items; returns the position of the first. */
    public int addAll(Collection<? extends T> items) {
        return addAll(mItems.size(), items);
    }

    /** Inserts all items at index; returns index. */
    public int addAll(int index, Collection<? extends T> items) {
        mItems.addAll(index, items);
        // An empty collection changes nothing and sends no callback, yet index is still returned.
        if (!items.isEmpty()) {
            mCallback.onInserted(index, items.size());
        }
        return index;
    }

    public T get(int index) {
        return mItems.get(index);
    }

    public List<T> getAll() {
        return Collections.unmodifiableList(mItems);
    }

    public boolean remove(T item) {
        int index = indexOf(item);
        if (index < 0) {
            return false;
        }
        removeItemAt(index);
        return true;
    }

    public T removeItemAt(int index) {
        T item = mItems.remove(index);
        mCallback.onRemoved(index, 1);
        return item;
    }

    public void clear() {
        int count = mItems.size();
        mItems.clear();
        if (count > 0) {
            // Sends one range removal covering positions 0 to count-1. An already empty list sends
            // nothing.
            mCallback.onRemoved(0, count);
        }
    }

    /** Position of the entry that is the same item, or -1. */
    public int indexOf(T item) {
        // Linear scan with the held item passed as oldItem; the first match wins.
        for (int i = 0; i < mItems.size(); i++) {
            if (mCallback.areItemsTheSame(mItems.get(i), item)) {
                return i;
            }
        }
        return -1;
    }
}
