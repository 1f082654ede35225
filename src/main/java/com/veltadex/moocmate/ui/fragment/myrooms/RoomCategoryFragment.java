/*
 * Lists the rooms for one category tag, using pull-to-refresh and paging from SimpleListFragment.
 * initArgs takes the tag from the arguments and shows any cached rooms for it. refreshData reloads
 * the first page, and loadMoreData appends further pages using the adapter count as the offset. A
 * click on a row either joins the room or opens its chat, post list or join page.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.adapter.FooterHolder;
import com.veltadex.moocmate.ui.adapter.viewholder.BaseViewHolder;
import com.veltadex.moocmate.ui.adapter.viewholder.RoomListItem;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class RoomCategoryFragment extends SimpleListFragment<Room> {

    /**
     * Category tag read from the arguments; it serves as the title and as the query key for every
     * list request.
     */
    private String mCategory;
    /**
     * True while a load-more request is in flight and cleared in its onResponse; it also stops
     * onAnimationDone from starting a refresh.
     */
    boolean loading;

    /**
     * Stores the category under "room_category", the key that initArgs reads.
     */
    public static RoomCategoryFragment newInstance(String category) {
        RoomCategoryFragment fragment = new RoomCategoryFragment();
        Bundle args = new Bundle();
        args.putString("room_category", category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Config getConfig() {
        return new BaseFragment.Config.Builder().hasToolbar(true).build();
    }

    @Override
    protected void onAnimationDone() {
        if(!loading){
            mRefreshLayout.autoRefresh();
        }
    }

    @Override
    public void initArgs() {
        if (getArguments() != null) {
            mCategory = getArguments().getString("room_category");
            setTitle(mCategory);
            // Cached rooms are shown only if the adapter already exists; otherwise the list waits
            // for refreshData.
            if(mAdapter != null) {
                mAdapter.setData(RoomServer.getInstance().getRoomListByTagCache(mCategory));
            }
        }
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_list_room;
    }

    @Override
    protected BaseViewHolder<Room> getItemViewHolder(View itemView) {
        return new RoomListItem(itemView);
    }

    @Override
    protected RecyclerView.ItemDecoration getItemDecoration() {
        return new ItemDivider(mActivity);
    }

    @Override
    protected void onListItemClick(int viewId, final int position, Bundle bundle) {

        // room_id falls back to 0 when the bundle lacks it.
        int roomId = bundle.getInt("room_id", 0);

        switch (viewId) {
            case R.id.layout_joinroom:
                RoomServer.getInstance().joinClassroom(roomId, new DefaultBackHandler<BaseResponse>() {
                    @Override
                    public void onRequestSuccess(BaseResponse response) {
                        super.onRequestSuccess(response);
                        // Only the clicked row is redrawn after a successful join; the click event
                        // below is sent right away, not after the response.
                        mAdapter.notifyItemChanged(position);
                    }
                });

                HashMap<String, String> map = new HashMap<>();
                map.put("room_id", String.valueOf(roomId));
                MobclickAgent.onEvent(mActivity, "join_room_click", map);
                break;

            case R.id.layout_ripple:
                boolean isMember = bundle.getBoolean("is_member", false);
                // A missing chat group id counts as empty, so the member is sent to the post list.
                String chatGroupId = bundle.getString("chat_group_id", "");

                if (isMember) {
                    if (TextUtil.isEmpty(chatGroupId)) {
                        PostListFragment.newInstance(roomId).showMe();
                    } else {
                        ChatFragment.newInstance(roomId).showMe();
                    }
                } else {
                    // The room is looked up in RoomServer by id; if the lookup returns null,
                    // nothing opens.
                    Room room = RoomServer.getInstance().getRoomByID(roomId);
                    if (room != null) {
                        ClassRoomUnjoinInfoFragment.newInstance(room).showMe();
                    }
                }
                break;
        }
    }

    @Override
    protected void refreshData() {
        mAdapter.setFooterMode(FooterHolder.FOOTER_LOADING);
        RoomServer.getInstance().getRoomListByTag(mCategory, 0, PAGE_SIZE,
                new DefaultBackHandler<List<Room>>() {
                    @Override
                    public void onRequestSuccess(List<Room> rooms) {
                        super.onRequestSuccess(rooms);
                        // A short first page ends paging: if PAGE_SIZE were 20 and 7 rooms came
                        // back, noMoreData is set and the no-more footer is shown.
                        if (rooms.size() < PAGE_SIZE) {
                            noMoreData = true;
                            mAdapter.setFooterMode(FooterHolder.FOOTER_NO_MORE);
                        }
                        mAdapter.setData(rooms);
                    }

                    @Override
                    public void onResponse() {
                        super.onResponse();
                        // Stops the refresh indicator and hides the footer.
                        mRefreshLayout.refreshComplete();
                        mAdapter.setFooterMode(FooterHolder.FOOTER_NONE);
                    }
                });
    }

    @Override
    protected void loadMoreData() {
        if (noMoreData) {
            mAdapter.setFooterMode(FooterHolder.FOOTER_NO_MORE);
        } else {
            if (!loading) {
                loading = true;
                // The offset is the item count minus one, which equals the rooms loaded when one
                // extra footer row is counted: 20 rooms plus the footer give 21, so the next page
                // starts at 20.
                RoomServer.getInstance().getRoomListByTag(mCategory, mAdapter.getItemCount() - 1, PAGE_SIZE,
                        new DefaultBackHandler<List<Room>>() {
                            @Override
                            public void onRequestSuccess(List<Room> rooms) {
                                super.onRequestSuccess(rooms);
                                if (rooms.size() < PAGE_SIZE) {
                                    noMoreData = true;
                                }

                                mAdapter.addData(rooms);
                            }

                            @Override
                            public void onResponse() {
                                super.onResponse();
                                // loading is cleared in onResponse rather than in
                                // onRequestSuccess.
                                loading = false;
                            }
                        });
            }
        }
    }

    /**
     * Puts a gap below every row and an extra top margin above the first row.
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
            // Only adapter position 0 gets marginTop; every row, the first included, gets gap at
            // the bottom.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.set(0, marginTop, 0, gap);
            } else {
                outRect.set(0, 0, 0, gap);
            }
        }
    }
}
