/*
 * Lists the members of one room in a four-column grid, loading them page by page from RoomServer
 * and letting a deputy remove members. newInstance stores the room in the arguments, and init
 * reads it back, builds the grid, then requests the first page after a 200 ms delay. getData sends
 * the current offset. Its first success creates the adapter, and each later success appends rows.
 * A scroll listener fetches the next page when the last row comes into view, and isRefreshing, set
 * there and cleared in all three callbacks of getData, keeps a second page request from starting
 * while one is pending.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.app.Dialog;
import android.widget.Toast;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Member;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.adapter.ClassMemberListAdapter;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleListDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;

import java.util.List;

public class ClassRoomMemberFragment extends BaseFragment {
    private static final String ROOM = "room";
    RecyclerView memberList;

    ClassMemberListAdapter adapter;
    Room room;

    /**
     * Offset of the next page to request; it starts at 0 and is the number of members listed when
     * the user scrolls to the end.
     */
    int totalItemCounts = 0;
    /**
     * True while a page requested from the scroll listener is pending; the first request from init
     * does not set it, so it only gates the loads started by scrolling.
     */
    boolean isRefreshing = false;

    public ClassRoomMemberFragment() {
    }

    public static ClassRoomMemberFragment newInstance(Room room) {
        ClassRoomMemberFragment fragment = new ClassRoomMemberFragment();
        Bundle args = new Bundle();
        // The room travels in the arguments bundle, so a recreated fragment gets it back.
        args.putSerializable(ROOM, room);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_class_room_member;
    }

    @Override
    protected void init() {
        // The room must be in the arguments, as newInstance puts it, because getData and the
        // long-click handler read its id and deputy flag.
        setRoom((Room) getArguments().getSerializable(ROOM));
        initView();

        // Posting on the root view runs the first request on the UI thread after initView has
        // already set up the list.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        }, 200);
    }

    @Override
    public Config getConfig() {
        Config.Builder builder = new Config.Builder()
                .hasToolbar(true);
        return builder.build();
    }

    private void initView() {
        setTitle("自习室成员");

        // member list
        memberList = (RecyclerView) findViewById(R.id.member_info_layout);
        // GridLayoutManager extends LinearLayoutManager, which is why the scroll listener can cast
        // the manager to LinearLayoutManager.
        GridLayoutManager manager = new GridLayoutManager(mActivity, 4);
        memberList.setLayoutManager(manager);
        memberList.addItemDecoration(new ClassMemberListAdapter.ItemDivider(mActivity));
        memberList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // A page is requested only once scrolling stops with the final adapter row
                // visible, and never when the last visible position is 0 or less, so a list of at
                // most one row does not page.
                if (newState == recyclerView.SCROLL_STATE_IDLE) {
                    if (layoutManager.findLastVisibleItemPosition() > 0) {
                        if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                            if (!isRefreshing) {
                                isRefreshing = true;
                                // For example, after a first page of 20 the offset becomes 20, and the
                                // next rows are inserted starting at index 20.
                                totalItemCounts = adapter.getItemCount();
                                getData();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 初始化数据
     */
    final void getData() {
        // The offset is 0 on the first call, so the server returns the first page; later calls
        // pass the count captured in the scroll listener.
        RoomServer.getInstance().getRoomMember(room.getId(), totalItemCounts, new DefaultBackHandler<List<Member>>() {
            @Override
            public void onRequestSuccess(List<Member> data) {
                isRefreshing = false;
                // The adapter is created and attached only on the first page, which is also when
                // the long-click handler is wired in; an empty first page still creates it.
                if (adapter == null) {
                    adapter = new ClassMemberListAdapter(mActivity, data);
                    adapter.setItemLongClickListener(mItemLongClick);
                    memberList.setAdapter(adapter);
                } else {
                    adapter.addData(data);
                    // The inserted range starts at the row count taken before this page, so only
                    // the new rows are announced and an empty page announces none.
                    adapter.notifyItemRangeInserted(totalItemCounts, data.size());
                }
            }

            @Override
            public void onRequestError(int code, ErrorData errData) {
                // Errors only clear the flag, so the same offset is requested again the next time
                // the user scrolls to the end.
                isRefreshing = false;
            }

            @Override
            public void onNetError(String msg) {
                isRefreshing = false;
            }
        });
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.toolbar_icon:
                    getFragmentManager().popBackStack();
                    break;
            }
        }
    };

    public void setRoom(Room room) {
        this.room = room;
    }

    ClassMemberListAdapter.OnItemLongClickListener mItemLongClick = new ClassMemberListAdapter.OnItemLongClickListener() {
        @Override
        public boolean onLongClick(View v, Bundle bundle) {
            // A removal menu is offered only when the room reports isDeputy; otherwise the press
            // returns true.
            if (room.isDeputy()) {
                // The bundle carries the pressed member's user id and adapter position; the -1
                // default for position later stops any row from being removed.
                final int userId = bundle.getInt("user_id", 0);
                final int position = bundle.getInt("position", -1);
                // A press on a deputy ends here with false and offers no removal.
                if (bundle.getBoolean("is_deputy", false)) {
                    return false;
                }
                // Removal takes two steps: the one-item menu dismisses itself and opens a
                // confirmation, and only its red button sends the request.
                new SimpleListDialog(mActivity, SimpleListDialog.SelectMode.NORMAL, new String[]{"踢出自习室"}
                ).setOnItemClickListener(new BaseConfirmDialog.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(Dialog dialog, Bundle bundle) {
                        dialog.dismiss();
                        new SimpleConfirmDialog(mActivity, "确定把该用户踢出自习室？")
                                .setNegativeButton(null)
                                .setPositiveButtonRed("踢", new BaseConfirmDialog.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(Dialog dialog, Bundle bundle) {
                                        dialog.dismiss();
                                        // userId and position were captured at long-press time and
                                        // are final so these nested callbacks can use them.
                                        RoomServer.getInstance().kickOutSomeone(room.getId(), userId, new DefaultBackHandler<BaseResponse>() {
                                            @Override
                                            public void onRequestSuccess(BaseResponse data) {
                                                super.onRequestSuccess(data);
                                                // The toast needs a context, so it is skipped when
                                                // mActivity is null by the time the reply arrives.
                                                if (mActivity != null)
                                                    Toast.makeText(mActivity, "操作成功", Toast.LENGTH_SHORT).show();
                                                if (adapter != null) {
                                                    // Removing the row at the saved position updates the
                                                    // grid without reloading the list.
                                                    if (position >= 0)
                                                        adapter.removeItem(position);
                                                }
                                            }
                                        });
                                    }
                                }).show();

                    }
                }).show();
                return false;
            }
            return true;
        }
    };
}
