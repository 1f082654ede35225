/*
 * Base for RecyclerView adapters whose items live in a CallbackList wired to the adapter through a
 * CallbackListAdapterCallback. Each item method delegates to that list, and the callback forwards
 * the list's two comparison questions to the abstract areItemsTheSame and areContentsTheSame that
 * subclasses implement.
 */
package com.veltadex.moocmate.ui.adapter;

import android.support.v7.widget.RecyclerView;

import com.veltadex.moocmate.ui.helper.CallbackList;
import com.veltadex.moocmate.ui.helper.CallbackListAdapterCallback;

import java.util.Collection;
import java.util.List;

public abstract class BaseAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * Built per adapter instance with this adapter passed to the callback; the unchecked casts
     * hold because the list is typed CallbackList<T>, so only T items enter it.
     */
    protected CallbackList<T> data = new CallbackList<>(
            new CallbackListAdapterCallback(this) {
                @Override
                public boolean areContentsTheSame(Object oldItem, Object newItem) {
                    T o = (T) oldItem;
                    T n = (T) newItem;
                    return BaseAdapter.this.areContentsTheSame(o, n);
                }

                @Override
                public boolean areItemsTheSame(Object oldItem, Object newItem) {
                    T o = (T) oldItem;
                    T n = (T) newItem;
                    return BaseAdapter.this.areItemsTheSame(o, n);
                }
            }
    );

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    /**
     * The int results are whatever CallbackList returns for each insert, passed on unchanged.
     */
    public int add(T item) {
        return this.data.add(item);
    }

    public int add(int i, T item) {
        return this.data.add(i, item);
    }

    public int addAll(Collection<? extends T> collection) {
        return this.data.addAll(collection);
    }

    public int addAll(int i, Collection<? extends T> collection) {
        return this.data.addAll(i, collection);
    }

    public T get(int i) {
        return this.data.get(i);
    }

    public List<T> getAll() {
        return this.data.getAll();
    }

    public boolean remove(T item) {
        return this.data.remove(item);
    }

    public T removeItemAt(int i) {
        return this.data.removeItemAt(i);
    }

    public void clear() {
        this.data.clear();
    }

    public int indexOf(T item) {
        return this.data.indexOf(item);
    }

    /**
     * Subclasses decide what counts as the same item and as unchanged contents; the list gets both
     * answers through the callback above.
     */
    protected abstract boolean areContentsTheSame(T oldItem, T newItem);

    protected abstract boolean areItemsTheSame(T oldItem, T newItem);

}
