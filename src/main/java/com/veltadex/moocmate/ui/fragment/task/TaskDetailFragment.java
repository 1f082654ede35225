/*
 * Shows one task, looked up by ID, in a RecyclerView inside a pull-to-refresh layout. newInstance
 * puts the ID in the fragment arguments. init wires up the pull header, the list and the toolbar,
 * then calls initData. initData shows the task cached by TaskServer and fetches it only when the
 * cache has no task or the task has no status. refresh also runs when the enter animation finishes
 * and on each pull. Every successful fetch replaces the whole adapter.
 */
package com.veltadex.moocmate.ui.fragment.task;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.model.Task;
import com.veltadex.moocmate.server.TaskServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.adapter.TaskDetailAdapter;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrDefaultHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.header.MoocGlassesHeaderView;
import com.veltadex.moocmate.ui.widget.pulltorefresh.util.PtrLocalDisplay;

/**
 * Shows the details of a single task in a pull-to-refresh list.
 */
public class TaskDetailFragment extends BaseFragment {
    private static final String TAG = TaskDetailFragment.class.getSimpleName();
    PtrFrameLayout mRefreshLayout;
    RecyclerView mList;
    Task mTask;
    private int mTaskID;

    /**
     * The ID goes into the arguments bundle under "task_id". initData reads it back from there, so
     * the fragment must be created through this method.
     */
    public static TaskDetailFragment newInstance(int taskId) {
        TaskDetailFragment fragment = new TaskDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("task_id", taskId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected void onAnimationDone() {
        // Fetches the task each time the enter animation completes, whatever initData found in the
        // cache.
        refresh();
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_task_detail;
    }

    @Override
    protected void init() {
        //pull to refresh init & listener
        mRefreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.refreshLayout);
        MoocGlassesHeaderView header = new MoocGlassesHeaderView(getActivity());
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        // Top padding is 15dp and bottom padding is 10dp, both converted to pixels.
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setUp(mRefreshLayout);
        mRefreshLayout.setLoadingMinTime(mActivity.getResources().getInteger(R.integer.ptr_loading_min_time));
        mRefreshLayout.setDurationToCloseHeader(mActivity.getResources().getInteger(R.integer.ptr_duration_to_close));
        mRefreshLayout.setHeaderView(header);
        // The header is both the header view and a UI handler, so it can react to pull and refresh
        // states.
        mRefreshLayout.addPtrUIHandler(header);
        mRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the default check says the content can be
                // pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh();
            }
        });

        // init info recycler view
        mList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));

        //init toolbar title
        ((TextView) rootView.findViewById(R.id.toolbar_text)).setText(mActivity.getString(R.string.frag_task_detail));
        rootView.findViewById(R.id.toolbar_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });
        // Called last because it uses mList, which must already have its layout manager.
        initData();
    }

    private void initData() {
        // getArguments() is null if the fragment was not built by newInstance, and this line would
        // then throw.
        mTaskID = getArguments().getInt("task_id");
        // This is a synchronous cache lookup and may return null; the adapter below is then built
        // with a null task.
        mTask = TaskServer.getInstance().getTaskByID(mTaskID);
        mList.swapAdapter(new TaskDetailAdapter(mActivity, mTask), true);

        // Skips the network request when the cached task already has a status.
        if (mTask == null || !mTask.hasStatus()) refresh();
    }

    /**
     * Runs an asynchronous fetch. On success it stores the task and swaps in a new adapter.
     * onResponse closes the pull header. If the request does not succeed, mTask stays as it was.
     */
    final void refresh() {
        TaskServer.getInstance().getTaskByID(mTaskID, new DefaultBackHandler<Task>() {
            @Override
            public void onRequestSuccess(Task data) {
                super.onRequestSuccess(data);
                mTask = data;
                // isAdded() guards against touching the list and mActivity after the fragment has
                // left its activity.
                if (isAdded()) mList.swapAdapter(new TaskDetailAdapter(mActivity, mTask), true);
            }

            @Override
            public void onResponse() {
                mRefreshLayout.refreshComplete();
            }
        });
    }
}
