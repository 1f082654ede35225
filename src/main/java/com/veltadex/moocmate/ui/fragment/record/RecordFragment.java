/*
 * Lists the user's post records in a pull-to-refresh RecyclerView. It reloads from RecordServer
 * when the entry animation ends or the user pulls down, and appends more when the list is scrolled
 * to the bottom. refresh and loadMore both call getRecordList, with true and false respectively,
 * and update the refresh header, the footer or the empty layout when the response arrives. Card
 * clicks open a post detail or a browser, or toggle like and collect state through PostServer and
 * redraw the affected row. An event handler registered under RECORD_LIST lets other code ask for a
 * redraw or a delayed reload, and onDestroy removes it.
 */
package com.veltadex.moocmate.ui.fragment.record;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Collection;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.server.PostServer;
import com.veltadex.moocmate.server.RecordServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.adapter.FooterHolder;
import com.veltadex.moocmate.ui.adapter.RecordAdapter;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.fragment.post.PostDetailFragment;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrDefaultHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.header.MoocGlassesHeaderView;
import com.veltadex.moocmate.ui.widget.pulltorefresh.util.PtrLocalDisplay;

public class RecordFragment extends BaseFragment {

    private static final String TAG = "RecordFragment";

    PtrFrameLayout mRefreshLayout;
    private RecyclerView mList;
    RecordAdapter mAdapter;

    /**
     * True while a loadMore request is outstanding, so repeated scroll-idle events don't start
     * overlapping page loads.
     */
    boolean flying;

    public static RecordFragment newInstance() {
        return new RecordFragment();
    }

    @Override
    protected void onAnimationDone() {
        // Starts a refresh programmatically once the entry animation finishes.
        mRefreshLayout.autoRefresh(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mAdapter is assigned only in init, so this check covers a fragment destroyed before its
        // view was set up.
        if (mAdapter != null) {
            RecordServer.getInstance().unregisterAdapter(mAdapter);
        }
        HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.RECORD_LIST);
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_record;
    }

    @Override
    protected void init() {
        // Kept in a final local so the scroll listener below can ask it whether a refresh is
        // running.
        final PtrFrameLayout frame = mRefreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.refreshLayout);
        MoocGlassesHeaderView header = new MoocGlassesHeaderView(getActivity());
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        // Header padding of 15 dp above and 10 dp below, converted to pixels.
        header.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        header.setUp(frame);
        // The minimum time the loading state stays shown and the header close duration both come
        // from integer resources.
        frame.setLoadingMinTime(mActivity.getResources().getInteger(R.integer.ptr_loading_min_time));
        frame.setDurationToCloseHeader(mActivity.getResources().getInteger(R.integer.ptr_duration_to_close));
        frame.setHeaderView(header);
        frame.addPtrUIHandler(header);
        frame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh();
            }
        });

        mList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mAdapter = new RecordAdapter(mActivity);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.addItemDecoration(new RecordAdapter.ItemDivider(mActivity));
        mAdapter.setClickListener(cardClick);
        mList.setAdapter(mAdapter);
        mList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastPosition = layoutManager.findLastVisibleItemPosition();

                // Loads more only when scrolling has stopped, the list is off its top, the last
                // row is visible and no pull refresh is running. A first fully visible position
                // above 0 means a list that fits on screen never triggers a load. For 20 items,
                // lastPosition must be 19 and firstPosition at least 1.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && firstPosition > 0
                        && lastPosition == mAdapter.getItemCount() - 1
                        && !frame.isRefreshing()) {
                    loadMore();
                }
            }
        });

        // Stays hidden until the first refresh response decides whether the list is empty.
        rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.toolbar_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });
        ((TextView) rootView.findViewById(R.id.toolbar_text)).setText("发言记录");
        initHandler();
    }

    private void initHandler() {
        // For UPDATE_DATA, arg1 == 1 only redraws the current data. Any other value reloads the
        // list after a 300 ms delay.
        addEventProcessor(HandlerUtil.MessageCode.UPDATE_DATA, new EventProcessor() {
            @Override
            public void process(Message msg) {
                if (msg.arg1 == 1) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    //延时刷新
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, 300);
                }
            }
        });
        registerEventHandler(HandlerUtil.HandlerKey.RECORD_LIST);
    }

    final void refresh() {

        // Passes true here where loadMore passes false; the response closes the header first, then
        // updates the empty layout only while the fragment is attached.
        RecordServer.getInstance().getRecordList(true, new DefaultBackHandler<BaseResponse>() {
            @Override
            public void onResponse() {
                mRefreshLayout.refreshComplete();
                if (isAdded()) {
                    // A single remaining adapter item counts as no records; two or more hides the
                    // empty layout.
                    if (mAdapter.getItemCount() == 1) {
                        showEmptyLayout();
                    } else {
                        hideEmptyLayout();
                    }
                }
            }
        });
    }

    final void loadMore() {
        if (flying) {
            return;
        }
        flying = true;
        // The footer shows a loading state for the request and returns to none in the response,
        // where flying is also cleared to allow the next load.
        mAdapter.setFooterMode(FooterHolder.FOOTER_LOADING);
        RecordServer.getInstance().getRecordList(false, new DefaultBackHandler<BaseResponse>() {
            @Override
            public void onResponse() {
                mAdapter.setFooterMode(FooterHolder.FOOTER_NONE);
                flying = false;
            }
        });
    }

    private RecordAdapter.OnCardClickListener cardClick = new RecordAdapter.OnCardClickListener() {


        @Override
        public void onPostClick(int position, Post post) {
            // The detail page opens only when ClickableCheck.checkClickable allows the click.
            if (ClickableCheck.checkClickable()) {
                PostDetailFragment.newInstance(post.getRoom().getId(), post.getId(), false).showMe();
            }
        }

        @Override
        public void onLikePostClick(final ImageView likeIcon, final TextView goodNum, final int position, final Post post) {
            if (ClickableCheck.checkClickable()) {

                // On success only the row is redrawn; is_support picks between like and unlike,
                // and this code does not change the post's fields itself.
                DefaultBackHandler<BaseResponse> callback = new DefaultBackHandler<BaseResponse>() {
                    @Override
                    public void onRequestSuccess(BaseResponse baseResponse) {
                        mAdapter.notifyItemChanged(position);
                    }
                };

                if (post.is_support()) {
                    PostServer.getInstance().cancelLikePost(post, callback);
                } else {
                    PostServer.getInstance().likePost(post, callback);
                }
            }
        }

        @Override
        public void onReplyClick(int position, Post post) {
            PostDetailFragment.newInstance(post.getRoom().getId(), post.getId(), false).showMe();
        }

        @Override
        public void onCollectPostClick(ImageView collectIve, TextView collectTv, final int position, final Post post) {
            if (ClickableCheck.checkClickable()) {
                // Collect and uncollect each update the post locally on success: the favorite is
                // set to the returned Collection or cleared, and the count moves by one.
                if (post.hasFavorite()) {
                    PostServer.getInstance().cancelCollectPost(post, new DefaultBackHandler<Collection>() {
                        @Override
                        public void onRequestSuccess(Collection collection) {
                            super.onRequestSuccess(collection);
                            showShortToast(R.string.collection_removed);
                            post.setCurrent_favorite(null);
                            // Math.max keeps the count from going negative, so a count already at
                            // 0 stays 0 instead of becoming -1.
                            post.setFavorites_count(Math.max(post.getFavorites_count() - 1, 0));
                            mAdapter.notifyItemChanged(position);
                        }
                    });
                } else {
                    PostServer.getInstance().collectPost(post, new DefaultBackHandler<Collection>() {
                        @Override
                        public void onRequestSuccess(Collection collection) {
                            super.onRequestSuccess(collection);
                            showShortToast(R.string.collection_added);
                            post.setCurrent_favorite(collection);
                            post.setFavorites_count(post.getFavorites_count() + 1);
                            mAdapter.notifyItemChanged(position);
                        }
                    });
                }
            }
        }

        @Override
        public void onReadMoreClick(int position, Post post) {
            if (ClickableCheck.checkClickable()) {
                PostDetailFragment.newInstance(post.getRoom().getId(),post.getId(), false).showMe();
            }
        }

        @Override
        public void onLinkViewClick(String room_id, int position, Post article) {
            if (ClickableCheck.checkClickable()) {
                // Opens the URL of the post's article snapshot in BrowserFragment.
                BrowserFragment.newInstance(article.getArticle_snapshot().getUrl()).showMe();
            }
        }
    };

    /**
     * Shows the empty layout with the record-specific icon and text, and does nothing when the
     * fragment is not attached.
     */
    public void showEmptyLayout() {
        if (isAdded()) {
            rootView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            ((ImageView) rootView.findViewById(R.id.empty_icon)).setImageResource(R.drawable.icon_record_empty);
            ((TextView) rootView.findViewById(R.id.empty_title)).setText(mActivity.getString(R.string.record_empty));
        }
    }

    /**
     * Hides the empty layout again when a refresh finds records.
     */
    public void hideEmptyLayout() {
        rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
    }
}
