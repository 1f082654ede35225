/*
 * Base holder for SimpleListAdapter data rows: subclasses fill their views from one item in
 * bindData and wire clicks to the adapter's listener in bindClick.
 */
package com.veltadex.moocmate.ui.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veltadex.moocmate.ui.adapter.SimpleListAdapter;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder
{
  public BaseViewHolder(View itemView)
  {
    super(itemView);
  }

  public abstract void bindData(T data);
  public abstract void bindClick(T data, int pos, SimpleListAdapter.OnItemClickListener listener);
}
