/*
 * Shows a list of items of type T in a RecyclerView, followed by one footer row that reports
 * loading or no more data, or stays hidden. Data rows come from a caller-supplied
 * ViewHolderCreator, which gives the layout and builds the holder; the adapter then binds the item
 * and, if set, the click listener. The footer state is set with setFooterMode, and isLoading
 * reports it. An empty list shows no rows at all, not even the footer.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.adapter.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

public class SimpleListAdapter<T> extends RecyclerView.Adapter<BaseViewHolder>
{
  private Context                   mContext;
  /**
   * The adapter owns this list: setData and addData copy items into it, so later adds or removes
   * on the caller's list do not show until passed in again.
   */
  private ArrayList<T>              mData;
  private ViewHolderCreator<T>      mHolderCreator;
  private OnItemClickListener       mClickListener;
  private OnItemLongClickListener   mLongClickListener;

  /**
   * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
   */
  private static final int          ITEM_DATA   = 1;
  private static final int          ITEM_FOOTER = 2;

  // FooterHolder mode: loading, no more data, anything else: footer hidden
  private int                       mFooterMode;

  @Override
  public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
  {
    BaseViewHolder holder = null;
    View itemView = null;
    switch (type)
    {
    case ITEM_DATA:
      // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
      // still applies its layout params to the inflated view.
      itemView = LayoutInflater.from(mContext).inflate(mHolderCreator.getLayoutResId(), viewGroup, false);
      holder = mHolderCreator.getViewHolder(itemView);
      // A creator that returns null fails here with IllegalStateException instead of later inside
      // RecyclerView.
      assertHolder(holder);
      break;
    case ITEM_FOOTER:
      itemView = LayoutInflater.from(mContext).inflate(R.layout.item_list_loading_footer, viewGroup, false);
      holder = new FooterHolder(itemView);
      break;
    default:
      break;
    }
    return holder;
  }

  @Override
  public void onBindViewHolder(BaseViewHolder viewHolder, int position)
  {
    switch (getItemViewType(position))
    {
    case ITEM_DATA:
      // Data rows use position directly as the index, because the footer comes after all data, so
      // positions 0 to size-1 match mData.
      viewHolder.bindData(mData.get(position));
      // Rows bound before a listener is set keep no click handling until they are bound again.
      if (mClickListener != null)
        viewHolder.bindClick(mData.get(position), position, mClickListener);
      break;
    case ITEM_FOOTER:
      FooterHolder fViewHolder = (FooterHolder) viewHolder;
      if (mFooterMode == FooterHolder.FOOTER_LOADING)
      {
        fViewHolder.itemView.setVisibility(View.VISIBLE);
        fViewHolder.hintText.setText("正在加载更多…");
        Animation loadingAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading_rotate);
        fViewHolder.loadingIcon.startAnimation(loadingAnim);
      }
      else if (mFooterMode == FooterHolder.FOOTER_NO_MORE)
      {
        // A recycled footer may still be spinning from loading mode, so its animation is stopped
        // before the icon is hidden.
        fViewHolder.loadingIcon.clearAnimation();
        fViewHolder.itemView.setVisibility(View.VISIBLE);
        fViewHolder.loadingIcon.setVisibility(View.GONE);
        fViewHolder.hintText.setText("没有更多啦~");
      }
      else
      {
        fViewHolder.loadingIcon.clearAnimation();
        fViewHolder.itemView.setVisibility(View.GONE);
      }
      break;
    }
  }

  @Override
  public int getItemCount()
  {
    // One extra row for the footer, but only when there is data: 0 items gives 0 rows, 5 items
    // give 6 rows.
    return mData.size() == 0 ? 0 : mData.size() + 1;
  }

  @Override
  public int getItemViewType(int position)
  {
    // The last position is always the footer: with 5 items the count is 6, so position 5 is the
    // footer and 0 to 4 are data.
    return position == getItemCount() - 1 ? ITEM_FOOTER : ITEM_DATA;
  }

  public SimpleListAdapter(Context context, ViewHolderCreator<T> creator)
  {
    mContext = context;
    mData = new ArrayList<T>();
    mHolderCreator = creator;
    // FOOTER_NONE matches neither footer mode, so the footer starts hidden.
    setFooterMode(FooterHolder.FOOTER_NONE);
    // A missing creator fails at construction rather than at the first inflate.
    if (mHolderCreator == null)
      throw new IllegalStateException("SimpleListAdapter: No View Holder Creator");
  }

  public void setFooterMode(int mode)
  {
    mFooterMode = mode;
    // Only the last row, the footer, is rebound, so its hint and icon follow the new mode without
    // redrawing the data rows.
    notifyItemChanged(getItemCount() - 1);
  }

  public boolean isLoading()
  {
    return mFooterMode == FooterHolder.FOOTER_LOADING;
  }

  public void addData(List<T> data)
  {
    // Unlike setData, a null list is not checked here. The whole list is rebound, the footer
    // included.
    mData.addAll(data);
    notifyDataSetChanged();
  }

  public void setData(List<T> data)
  {
    // A null list leaves the current items and rows unchanged.
    if (data != null)
    {
      mData.clear();
      mData.addAll(data);
      notifyDataSetChanged();
    }
  }

  public void setOnItemClickListener(OnItemClickListener listener)
  {
    mClickListener = listener;
  }

  public void setOnItemLongClickListener(OnItemLongClickListener listener)
  {
    mLongClickListener = listener;
  }

  /**
   * id is the id of the view that was clicked, so one listener can tell different views in a row
   * apart; the Bundle carries the row's fields.
   */
  public static interface OnItemClickListener
  {
    public void onItemClick(int id, int position, Bundle bundle);
  }

  public static interface OnItemLongClickListener
  {
    public boolean onItemLongClick(int id, int position, Bundle bundle);
  }

  /**
   * Supplies the layout and the holder for data rows only; the footer uses its own layout.
   */
  public static interface ViewHolderCreator<T>
  {
    public BaseViewHolder<T> getViewHolder(View itemView);
    public int getLayoutResId();
  }

  private void assertHolder(BaseViewHolder holder)
  {
    if (holder == null)
      throw new IllegalStateException("SimpleListAdapter: ViewHolder created by View Holder Creator is null");
  }
}
