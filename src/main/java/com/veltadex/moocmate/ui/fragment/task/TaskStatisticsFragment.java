/*
 * Shows a paged list of task statistics for one room, with pull-to-refresh and loading more on
 * scroll. init wires up the refresh header, the toolbar, the list and its scroll listener, then
 * reads the room id from the arguments that newInstance stored. refresh asks the server for the
 * first page and replaces the adapter's rows, while loadMore asks for rows after the adapter's
 * last task id and appends them. Tapping a row opens that task's detail page.
 */
package com.veltadex.moocmate.ui.fragment.task;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.model.Task;
import com.veltadex.moocmate.server.TaskServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.adapter.TaskStatisticsAdapter;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrDefaultHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.header.MoocGlassesHeaderView;
import com.veltadex.moocmate.ui.widget.pulltorefresh.util.PtrLocalDisplay;

import java.util.List;

public class TaskStatisticsFragment extends BaseFragment {

    private static final String TAG = "TaskStatisticsFragment";
    TaskStatisticsAdapter mAdapter;
    PtrFrameLayout mRefreshLayout;

    private RecyclerView mList;
    private int mRoomID;

    /**
     * The room id travels in the arguments bundle under "room_id", and initData reads it back with
     * the same key, so the two strings must stay identical.
     */
    public static TaskStatisticsFragment newInstance(int roomID) {
        TaskStatisticsFragment fragment = new TaskStatisticsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("room_id", roomID);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected void onAnimationDone() {
        // The first load waits until the entry animation ends, and it sends whatever mRoomID holds
        // at that moment.
        refresh();
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_task_statistics;
    }

    @Override
    protected void init() {

        mRefreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.refreshLayout);
        mList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mAdapter = new TaskStatisticsAdapter(mActivity);

        MoocGlassesHeaderView glassesHeaderView = new MoocGlassesHeaderView(getActivity());
        glassesHeaderView.setLayoutParams(new PtrFrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        glassesHeaderView.setPadding(0, PtrLocalDisplay.dp2px(15), 0,
                PtrLocalDisplay.dp2px(10));
        glassesHeaderView.setUp(mRefreshLayout);

        // The header stays visible for at least 1000 ms even if the request returns sooner, then
        // takes 1500 ms to close.
        mRefreshLayout.setLoadingMinTime(1000);
        mRefreshLayout.setDurationToCloseHeader(1500);
        mRefreshLayout.setHeaderView(glassesHeaderView);
        mRefreshLayout.addPtrUIHandler(glassesHeaderView);
        mRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the content cannot scroll further up, so
                // pulling inside a scrolled list just scrolls it.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh();
            }
        });

        rootView.findViewById(R.id.toolbar_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar icon acts as back, popping this fragment off the back stack.
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });
        ((TextView) rootView.findViewById(R.id.toolbar_text)).setText(mActivity
                .getString(R.string.frag_task_statistics));

        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.setAdapter(mAdapter);
        mList.addItemDecoration(new TaskStatisticsAdapter.ItemDivider(mActivity));
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // With 20 rows, loading fires when scrolling stops with row 19 visible and row 0
                // not fully shown. If all 5 rows fit on screen, row 0 is fully visible, so the
                // position is 0 and nothing loads. The isRefreshing check keeps a page load from
                // overlapping a reload.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // load the next page once scrolling stops at the end of the list
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && layoutManager.findFirstCompletelyVisibleItemPosition() > 0
                        && layoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1
                        && !mRefreshLayout.isRefreshing()) {
                    loadMore();
                }

            }
        });
        mAdapter.setItemClickListener(itemClick);

        // The room id is read last in init, and mRoomID stays 0 if no arguments were supplied.
        initData();
    }



    private void initData() {
        if (getArguments() != null) {
            mRoomID = getArguments().getInt("room_id");
        }
    }

    public void refresh() {
        // Offset 0 requests the first page, and setData replaces everything the adapter held,
        // including pages added by loadMore.
        TaskServer.getInstance().getTaskStatistics(mRoomID, 0,
                new DefaultBackHandler<List<Task>>() {
                    @Override
                    public void onRequestSuccess(List<Task> taskList) {
                        super.onRequestSuccess(taskList);
                        mAdapter.setData(taskList);
                    }

                    @Override
                    public void onResponse() {
                        // Closing the header is done in onResponse, kept apart from the success
                        // handler that swaps in the new data.
                        mRefreshLayout.refreshComplete();
                    }
                });
    }

    public void loadMore() {
        // The last task id shown is the cursor: the server is asked for tasks after it, and the
        // results are appended. The refresh header is not touched here.
        int lastTaskID=mAdapter.getLastTaskID();
        TaskServer.getInstance().getTaskStatistics(mRoomID, lastTaskID,
                new DefaultBackHandler<List<Task>>() {
                    @Override
                    public void onRequestSuccess(List<Task> taskList) {
                        super.onRequestSuccess(taskList);
                        mAdapter.addData(taskList);
                    }
                });
    }

    /**
     * Only the clicked task's id is passed to the detail page; the position argument is not used.
     */
    private TaskStatisticsAdapter.OnItemClickListener itemClick=new TaskStatisticsAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position, Task task) {
            TaskDetailFragment taskDetailFragment = TaskDetailFragment.newInstance(task.getId());
            taskDetailFragment.showMe();
        }
    };
}
