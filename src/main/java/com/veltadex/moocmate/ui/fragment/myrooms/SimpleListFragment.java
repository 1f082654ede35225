/*
 * Base for a pull-to-refresh vertical list. Subclasses supply the item layout, the view holder,
 * argument handling, reloading, paging and click handling. init wires up the refresh header, the
 * adapter and a scroll listener, then calls initArgs. A pull gesture calls refreshData, and a
 * scroll that stops with the last item visible calls loadMoreData unless a refresh is running;
 * item clicks reach onListItemClick through the adapter.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.adapter.SimpleListAdapter;
import com.veltadex.moocmate.ui.adapter.viewholder.BaseViewHolder;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrDefaultHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.header.MoocGlassesHeaderView;
import com.veltadex.moocmate.ui.widget.pulltorefresh.util.PtrLocalDisplay;

public abstract class SimpleListFragment<T> extends BaseFragment{
    
    private static final String TAG = "SimpleListFragment" ;

    // 刷新列表控件
    protected PtrFrameLayout mRefreshLayout;
    protected RecyclerView mList;
    protected SimpleListAdapter<T> mAdapter ;

    protected boolean noMoreData ;

    protected final static int PAGE_SIZE = 20 ;
    
    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_simple_list;
    }

    @Override
    protected void init() {
        mRefreshLayout = (PtrFrameLayout)findViewById(R.id.refresh_layout);
        // header
        final MoocGlassesHeaderView header = new MoocGlassesHeaderView(getActivity());
        PtrFrameLayout.LayoutParams params = new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT,
                PtrFrameLayout.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(params);
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setUp(mRefreshLayout);

        mRefreshLayout.setLoadingMinTime(mActivity.getResources().getInteger(R.integer.ptr_loading_min_time));
        mRefreshLayout.setDurationToCloseHeader(mActivity.getResources().getInteger(R.integer.ptr_duration_to_close));
        // The header is registered as both the header view and a UI handler, so it receives the
        // pull and refresh progress it animates.
        mRefreshLayout.setHeaderView(header);
        mRefreshLayout.addPtrUIHandler(header);
        mRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the default handler finds the content can be
                // pulled down at that moment.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The subclass reloads its data here when a pull refresh starts.
                refreshData();
            }
        });
        
        mList = (RecyclerView) findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mAdapter = new SimpleListAdapter<T>(mActivity, creator) ;
        mAdapter.setOnItemClickListener(clickListener);
        mList.setAdapter(mAdapter);
        // Nothing is added unless a subclass overrides getItemDecoration to return a non-null
        // decoration.
        if(getItemDecoration()!=null)
            mList.addItemDecoration(getItemDecoration());
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                // More data loads only when a scroll comes to rest with the first item not fully
                // visible, so a list that fits on one screen never pages. For example, with 20
                // items and positions 12 to 19 on screen, the last visible position 19 equals 20 -
                // 1, so loadMoreData runs.
                if(newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findFirstCompletelyVisibleItemPosition() > 0){

                    if(layoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount()-1){
                        // Skipped while a pull refresh is in progress.
                        if(!mRefreshLayout.isRefreshing()){
                            loadMoreData();
                        }
                    }
                }
            }
        });

        // Runs last, so subclasses can already use mAdapter, mList and mRefreshLayout while
        // reading their arguments.
        initArgs();

    }

    /**
     * The default null means no divider or spacing; subclasses override this to add one.
     */
    protected RecyclerView.ItemDecoration getItemDecoration(){
        return null ;
    }

    protected abstract int getItemLayoutId();
    protected abstract BaseViewHolder<T> getItemViewHolder(View view) ;

    protected abstract void initArgs() ;
    protected abstract void refreshData();
    protected abstract void loadMoreData();

    /**
     * Receives the clicked view id, the adapter position and the bundle exactly as the adapter
     * reports them.
     */
    protected abstract void onListItemClick(int viewId, int position, Bundle args);

    protected boolean needRefreshAnimation(){
        return true ;
    }

    /**
     * Links the adapter to the subclass: the adapter gets its item layout id and view holders from
     * the abstract methods.
     */
    private SimpleListAdapter.ViewHolderCreator<T> creator = new SimpleListAdapter.ViewHolderCreator() {
        @Override
        public int getLayoutResId() {
            return getItemLayoutId();
        }

        @Override
        public BaseViewHolder getViewHolder(View view) {
            return getItemViewHolder(view);
        }
    };

    /**
     * Forwards each item click from the adapter unchanged to onListItemClick.
     */
    private SimpleListAdapter.OnItemClickListener clickListener = new SimpleListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int viewId, int position, Bundle bundle) {
            onListItemClick(viewId, position, bundle);
        }
    };

}
