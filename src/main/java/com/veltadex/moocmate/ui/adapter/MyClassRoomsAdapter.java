package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.IMServer;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * Grid of the rooms the user has joined (home screen). Each cell shows the room icon on its tinted
 * background, the name and the number of unread chat messages; a tap opens the room.
 */
public class MyClassRoomsAdapter extends RecyclerView.Adapter {

    private Context mContext;
    private List<Room> mData;

    private DisplayImageOptions iconOptions;
    private int iconRound;

    public MyClassRoomsAdapter(Context ctx) {
        mContext = ctx;
        // The live joined list of RoomServer; it notifies this adapter when the list changes.
        mData = RoomServer.getInstance().registerJoinedAdapter(this);
        iconRound = mContext.getResources().getDimensionPixelSize(R.dimen.share_to_mooc_icon_size);
        iconOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(iconRound))
                .build();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_my_classroom, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        final Room room = mData.get(position);

        itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickableCheck.checkClickable()) {
                    // Joined rooms open the chat, or the post list when the room has no chat group.
                    if (TextUtil.isEmpty(room.getChatgroup_id())) {
                        PostListFragment.newInstance(room.getId()).showMe();
                    } else {
                        ChatFragment.newInstance(room.getId()).showMe();
                    }
                }
            }
        });

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(iconRound);
        try {
            drawable.setColor(Color.parseColor("#" + room.getBackground_color()));
        } catch (IllegalArgumentException e) {
            drawable.setColor(mContext.getResources().getColor(R.color.color_089bdf));
        }
        itemHolder.roomIcon.setBackgroundDrawable(drawable);
        ImageLoader.getInstance().displayImage(room.getIcon(), itemHolder.roomIcon, iconOptions);
        itemHolder.roomName.setText(room.getName());

        int unread = IMServer.getInstance().getUnreadMessageCount(room.getChatgroup_id());
        if (unread > 99) {
            itemHolder.unreadCount.setVisibility(View.VISIBLE);
            itemHolder.unreadCount.setText("99+");
        } else if (unread > 0) {
            itemHolder.unreadCount.setVisibility(View.VISIBLE);
            itemHolder.unreadCount.setText(String.valueOf(unread));
        } else {
            itemHolder.unreadCount.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public ImageView roomIcon;
        public TextView roomName;
        public TextView unreadCount;

        public ItemHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            roomIcon = (ImageView) rootView.findViewById(R.id.room_icon);
            roomName = (TextView) rootView.findViewById(R.id.room_name);
            unreadCount = (TextView) rootView.findViewById(R.id.room_unread_count);
        }
    }

    /**
     * Spacing of the room grid: a gap around every cell and a top margin above the first row.
     */
    public static class ItemDivider extends RecyclerView.ItemDecoration {
        int gap;
        int marginTop;

        public ItemDivider(Context context) {
            gap = context.getResources().getDimensionPixelSize(R.dimen.roomlist_item_gap);
            marginTop = context.getResources().getDimensionPixelOffset(R.dimen.roomlist_item_margin_top);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The grid has three columns, so positions 0 to 2 form the first row.
            int position = parent.getChildAdapterPosition(view);
            if (position >= 0 && position < 3) {
                outRect.set(gap / 2, marginTop, gap / 2, gap);
            } else {
                outRect.set(gap / 2, 0, gap / 2, gap);
            }
        }
    }
}
