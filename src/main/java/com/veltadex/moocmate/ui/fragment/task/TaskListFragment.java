/*
 * Lists a room's tasks. In history mode it shows expired tasks instead, 20 per page. The room ID
 * and the history flag come from the arguments, which init reads before it builds the pull header,
 * the adapter and the scroll listener. The network callbacks never pass the list to the adapter.
 * They only rebuild the divider index, the footer and the empty view. onDestroy unregisters the
 * adapter from TaskServer for the room. The task click listener maps taps, long presses and the
 * expired entry to status changes, the detail page or a history copy of this fragment.
 */
package com.veltadex.moocmate.ui.fragment.task;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.model.TaskStatus;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.TaskServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.adapter.FooterHolder;
import com.veltadex.moocmate.ui.adapter.TaskListAdapter;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleListDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrDefaultHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.header.MoocGlassesHeaderView;
import com.veltadex.moocmate.ui.widget.pulltorefresh.util.PtrLocalDisplay;

import java.util.List;

public class TaskListFragment extends BaseFragment {
    static final String TAG = TaskListFragment.class.getSimpleName();
    private RecyclerView mList;
    PtrFrameLayout mRefreshLayout;
    TaskListAdapter mAdapter;
    /**
     * Comes from the room cache or, when the cache has no entry, from an asynchronous request in
     * initData.
     */
    Room mRoom;
    int mRoomID;

    /**
     * Passing true for history makes refresh and loadMore work on tasks with the "expired" status.
     */
    public static TaskListFragment newInstance(int roomId, boolean history) {
        TaskListFragment fragment = new TaskListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("room_id", roomId);
        bundle.putBoolean("history", history);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected void onAnimationDone() {
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mAdapter is set only in init, so this check covers a destroy that happens before init
        // ran.
        if (mAdapter != null) TaskServer.getInstance().unregisterAdapter(mRoomID, mAdapter);
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_task_list;
    }

    @Override
    protected void init() {
        // Must run first, because the adapter constructor below needs mRoomID and history.
        initData();

        //pull to refresh init & listener
        mRefreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.refreshLayout);
        MoocGlassesHeaderView header = new MoocGlassesHeaderView(getActivity());
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setUp(mRefreshLayout);
        mRefreshLayout.setLoadingMinTime(mActivity.getResources().getInteger(R.integer.ptr_loading_min_time));
        mRefreshLayout.setDurationToCloseHeader(mActivity.getResources().getInteger(R.integer.ptr_duration_to_close));
        mRefreshLayout.setHeaderView(header);
        mRefreshLayout.addPtrUIHandler(header);
        mRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh();
            }
        });

        //init recyclerview , set listener, load more data
        mList = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // init adapter
        mAdapter = new TaskListAdapter(mActivity, mRoomID, history);
        // The empty view stays hidden until the first refresh finds out whether there is anything
        // to show.
        rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
        mAdapter.setOnItemClickListener(taskClick);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.setAdapter(mAdapter);
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loads more only when scrolling has stopped, the list is scrolled past its first
                // item, the last adapter position is on screen, and neither a pull refresh nor an
                // adapter load is running. For example, with 25 items it triggers when the last
                // visible position is 24 and the first fully visible position is above 0.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findFirstCompletelyVisibleItemPosition() > 0
                        && layoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1
                        && !mRefreshLayout.isRefreshing() && !mAdapter.isLoading()) {
                    // Does nothing unless the fragment is in history mode.
                    loadMore();
                }
            }
        });
    }

    private void initData() {
        mRoomID = getArguments().getInt("room_id");
        history = getArguments().getBoolean("history");
        mRoom = RoomServer.getInstance().getRoomByID(mRoomID);
        if (mRoom == null) {
            // The result is only stored in mRoom; it does not rebuild the list.
            RoomServer.getInstance().getRoomByID(false, mRoomID, new DefaultBackHandler<Room>() {
                @Override
                public void onRequestSuccess(Room data) {
                    super.onRequestSuccess(data);
                    mRoom = data;
                }
            });
        }
    }

    final void refresh() {
        if (history) {
            // A history refresh always starts again from offset 0 and asks for 20 expired tasks.
            TaskServer.getInstance().getTaskListByStatus(mRoomID, "expired", 0, 20, new DefaultBackHandler<List<TaskStatus>>() {
                @Override
                public void onResponse() {
                    // closes the pull header, on success or failure
                    mRefreshLayout.refreshComplete();
                }

                @Override
                public void onRequestSuccess(List<TaskStatus> data) {
                    super.onRequestSuccess(data);
                    mAdapter.generateDividerIndex();
                    mAdapter.setFooterMode(FooterHolder.FOOTER_NONE);
                    // Without braces, the else pairs with the inner if, so neither branch runs
                    // once the fragment is detached. The empty view appears only when there is no
                    // data and no expired entry.
                    if (isAdded())
                        if (mAdapter.getDataCount() == 0 && !mAdapter.hasExpiredTask()) showEmptyLayout();
                        else hideEmptyLayout();
                }
            });
        } else {
            // All the work is in onResponse, not onRequestSuccess, so the dividers and the empty
            // view are recalculated whenever this callback fires.
            TaskServer.getInstance().getMyTaskList(true, mRoomID, new DefaultBackHandler<List<TaskStatus>>() {
                @Override
                public void onResponse() {
                    mRefreshLayout.refreshComplete();
                    mAdapter.generateDividerIndex();
                    if (isAdded())
                        if (mAdapter.getDataCount() == 0 && !mAdapter.hasExpiredTask()) showEmptyLayout();
                        else hideEmptyLayout();
                }
            });
        }
    }

    /**
     * The next page uses the current data count as its offset. With 20 tasks loaded, it requests
     * offset 20 and count 20.
     */
    final void loadMore() {
        if (history) {
            // The footer switches to FOOTER_LOADING while a page loads and back to FOOTER_NONE on
            // success.
            mAdapter.setFooterMode(FooterHolder.FOOTER_LOADING);
            TaskServer.getInstance().getTaskListByStatus(mRoomID, "expired", mAdapter.getDataCount(), 20, new DefaultBackHandler<List<TaskStatus>>() {
                @Override
                public void onRequestSuccess(List<TaskStatus> data) {
                    super.onRequestSuccess(data);
                    mAdapter.generateDividerIndex();
                    mAdapter.setFooterMode(FooterHolder.FOOTER_NONE);
                }
            });
        }
    }

    private TaskListAdapter.OnTaskClickListener taskClick = new TaskListAdapter.OnTaskClickListener() {
        @Override
        public void onSelectorClick(int position, TaskStatus status) {
            GKLog.i(TAG, "点击选择 pos=" + position + " taskName=" + status.getMission().getCaption());
            // A finished task sends "accept" and any other task sends "complete". On success only
            // the divider index is rebuilt here.
            if (status.isFinished())
                TaskServer.getInstance().modifyTaskStatus(mRoomID, status, "accept", new DefaultBackHandler<BaseResponse>() {
                    @Override
                    public void onRequestSuccess(BaseResponse data) {
                        mAdapter.generateDividerIndex();
                    }
                });
            else TaskServer.getInstance().modifyTaskStatus(mRoomID, status, "complete", new DefaultBackHandler<BaseResponse>() {
                @Override
                public void onRequestSuccess(BaseResponse data) {
                    mAdapter.generateDividerIndex();
                }
            });
        }

        @Override
        public void onTaskClick(int position, TaskStatus status) {
            // Opens the detail page using the mission's ID.
            TaskDetailFragment.newInstance(status.getMission().getId()).showMe();
        }

        @Override
        public void onTaskLongClick(final int position, final TaskStatus status) {
            // The delete option is offered only for tasks whose status is "accept".
            if ("accept".equals(status.getStatus())) {
                new SimpleListDialog(mActivity, SimpleListDialog.SelectMode.NORMAL, new String[]{"删除任务"}).
                        setOnItemClickListener(new BaseConfirmDialog.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(Dialog dialog, Bundle bundle) {
                                dialog.dismiss();
                                // The row is removed and the dividers rebuilt before the "refuse"
                                // request is sent, so the row disappears at once. The list is
                                // redrawn again only when the request succeeds.
                                mAdapter.removeTask(position);
                                mAdapter.generateDividerIndex();
                                TaskServer.getInstance().modifyTaskStatus(mRoomID, status, "refuse", new DefaultBackHandler<BaseResponse>() {
                                    @Override
                                    public void onRequestSuccess(BaseResponse response) {
                                        super.onRequestSuccess(response);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }).show();
            }
        }

        @Override
        public void onExpiredClick(int position) {
            // Opens another instance for the same room in history mode.
            TaskListFragment.newInstance(mRoomID, true).showMe();
        }
    };

    public void showEmptyLayout() {
        (rootView.findViewById(R.id.empty_layout)).setVisibility(View.VISIBLE);
        ImageView icon = (ImageView) rootView.findViewById(R.id.empty_icon);
        icon.setImageResource(R.drawable.icon_task_empty);
        TextView title = (TextView) rootView.findViewById(R.id.empty_title);
        title.setText(mActivity.getString(R.string.task_empty));
    }

    public void hideEmptyLayout() {
        (rootView.findViewById(R.id.empty_layout)).setVisibility(View.GONE);
    }

    /**
     * Set in initData and read by init, refresh and loadMore to choose between the history
     * behaviour and the current-task behaviour.
     */
    private boolean history;
}
