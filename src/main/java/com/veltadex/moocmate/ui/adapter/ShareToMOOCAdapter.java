/*
 * Lists rooms from RoomServer in a RecyclerView, each with a rounded icon, a background tinted by
 * the room's color and the room's name. The constructor registers the adapter with RoomServer and
 * keeps the list that call returns as its data. Taps report the row position to an optional
 * OnItemClickListener, and getItem maps that position back to the Room.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.RoomServer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ShareToMOOCAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<Room> mData;

    private DisplayImageOptions iconOptions;

    public ShareToMOOCAdapter(Context ctx) {
        mContext = ctx;
        mData = RoomServer.getInstance().registerJoinedAdapter(this);
        initImageLoader();
    }

    private void initImageLoader() {
        // The icon size dimension serves as the corner radius for RoundedBitmapDisplayer, and
        // icons are cached in memory and on disk.
        final int round = mContext.getResources().getDimensionPixelSize(R.dimen.share_to_mooc_icon_size);
        iconOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(round))
                .build();
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    OnItemClickListener mClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.item_share_to_mooc, null);
        return new ItemHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        Room room = mData.get(position);
        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    // This reports the position captured when the row was bound.
                    mClickListener.onItemClick(position);
                }
            }
        });
        ImageLoader.getInstance().displayImage(room.getIcon(), itemHolder.roomIcon, iconOptions);
        //颜色适配
        GradientDrawable drawable = (GradientDrawable) itemHolder.roomIcon.getBackground();
        if (drawable != null) {
            // The background's state is shared with every icon inflated from the same drawable.
            drawable.mutate();
            try {
                // The stored color has no leading "#", so one is added; for example, "ff6600"
                // becomes "#ff6600". Text that parseColor rejects, including a null color that
                // turns into "#null", falls back to the color_089bdf resource.
                drawable.setColor(Color.parseColor("#" + room.getBackground_color()));
            } catch (IllegalArgumentException e) {
                drawable.setColor(mContext.getResources().getColor(R.color.color_089bdf));
            }
        }
        itemHolder.roomName.setText(room.getName());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView roomIcon;
        public TextView roomName;

        public ItemHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            roomIcon = (ImageView) rootView.findViewById(R.id.room_icon);
            roomName = (TextView) rootView.findViewById(R.id.room_name);
        }
    }

    public Room getItem(int pos) {
        return mData.get(pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }
}
