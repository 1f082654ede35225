/*
 * Lists the user's collections in a RecyclerView, with pull-to-refresh at the top and load-more at
 * the bottom; both fetch through CollectionServer.getCollectionList. The refresh and load-more
 * callbacks never hand items to mAdapter. They only close the refresh header, reset the footer and
 * re-check for an empty list, and mAdapter is unregistered from CollectionServer in onDestroy. The
 * first refresh starts once the entry animation ends. A tap opens a post detail or an article in
 * BrowserFragment, and a long press offers to delete the collection.
 */
package com.veltadex.moocmate.ui.fragment.collections;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Collection;
import com.veltadex.moocmate.server.CollectionServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.adapter.CollectionsAdapter;
import com.veltadex.moocmate.ui.adapter.FooterHolder;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleListDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.fragment.post.PostDetailFragment;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrDefaultHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.header.MoocGlassesHeaderView;
import com.veltadex.moocmate.ui.widget.pulltorefresh.util.PtrLocalDisplay;

public class CollectionsFragment extends BaseFragment {
    private static final String TAG = "CollectionsFragment";

    private RecyclerView mList;
    CollectionsAdapter mAdapter;
    PtrFrameLayout mRefreshLayout;

    public static CollectionsFragment newInstance() {
        return new CollectionsFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAdapter != null) {
            // Guarded because mAdapter is set only in init.
            CollectionServer.getInstance().unregisterAdapter(mAdapter);
        }
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected void onAnimationDone() {
        // The first load is started here, after the entry animation, through the refresh layout's
        // automatic refresh.
        mRefreshLayout.autoRefresh(true);
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_collections;
    }

    @Override
    protected void init() {
        mRefreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.refreshLayout);
        MoocGlassesHeaderView glassesHeaderView = new MoocGlassesHeaderView(getActivity());
        glassesHeaderView.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        glassesHeaderView.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay
                .dp2px(10));
        glassesHeaderView.setUp(mRefreshLayout);

        mRefreshLayout.setLoadingMinTime(mActivity.getResources().getInteger(R.integer.ptr_loading_min_time));
        mRefreshLayout.setDurationToCloseHeader(mActivity.getResources().getInteger(R.integer.ptr_duration_to_close));
        mRefreshLayout.setHeaderView(glassesHeaderView);
        // The header is both the visible header view and a UI handler, so it follows the pull and
        // refresh states.
        mRefreshLayout.addPtrUIHandler(glassesHeaderView);
        mRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
                                             View header) {
                // A pull starts a refresh only when the content is already scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown
                        (frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh();
            }
        });

        mList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mAdapter = new CollectionsAdapter(mActivity);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.addItemDecoration(new CollectionsAdapter.ItemDivider(mActivity));
        mList.setAdapter(mAdapter);
        mAdapter.setItemClickListener(itemClick);

        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // At 0 the list is at its top or fits on screen, so no load-more runs.
                    int firstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
                    if (firstVisiblePosition > 0) { // 第一个完全可观之后才启动加载
                        // More is loaded only when the last adapter position is on screen and no
                        // pull refresh is running; with an item count of 20, position 19 must be
                        // visible.
                        if (manager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1 && !mRefreshLayout.isRefreshing()) {
                            loadMore();
                        }
                    }
                }
            }
        });

        ((TextView) rootView.findViewById(R.id.toolbar_text)).setText(getString(R.string.frag_collection));

        rootView.findViewById(R.id.toolbar_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar icon acts as back, popping the top entry off the activity's back
                // stack.
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });

        // Starts hidden; checkEmpty decides after each refresh.
        rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
    }

    final void refresh() {
        // refresh passes true and loadMore passes false to the same list request.
        CollectionServer.getInstance().getCollectionList(true, new DefaultBackHandler<BaseResponse>() {
            @Override
            public void onResponse() {
                // The header is closed on every response. checkEmpty runs only while the fragment
                // is attached, because showEmptyLayout calls getString, which needs a host
                // activity.
                mRefreshLayout.refreshComplete();
                if (isAdded()) {
                    checkEmpty();
                }
            }
        });
    }

    /**
     * Set while a load-more request is in flight, so repeated scroll-idle events start no second
     * request until onResponse clears it.
     */
    boolean flying;

    final void loadMore() {
        if (!flying) {
            flying = true;
            CollectionServer.getInstance().getCollectionList(false, new DefaultBackHandler<BaseResponse>() {
                @Override
                public void onResponse() {
                    // Clears the footer once the request answers, before allowing the next
                    // load-more.
                    mAdapter.setFooterMode(FooterHolder.FOOTER_NONE);
                    flying = false;
                }
            });
        }
    }

    final void checkEmpty() {
        // An adapter count of exactly 1 is treated as empty; any other count, including 0, hides
        // the empty layout.
        if (mAdapter.getItemCount() == 1) {
            showEmptyLayout();
        } else {
            hideEmptyLayout();
        }
    }

    public void showEmptyLayout() {
        rootView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
        ((ImageView) rootView.findViewById(R.id.empty_icon)).setImageResource(R.drawable.icon_collection_empty);
        ((TextView) rootView.findViewById(R.id.empty_title)).setText(getString(R.string.collection_empty));
    }

    public void hideEmptyLayout() {
        rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
    }

    private CollectionsAdapter.OnCollectionClickListener itemClick = new CollectionsAdapter.OnCollectionClickListener() {
        @Override
        public void onItemClick(int position, final Collection collection) {
            // Taps are ignored unless ClickableCheck.checkClickable() returns true.
            if (ClickableCheck.checkClickable()) {

                if ("post".equals(collection.getSnapshot().getGenre())) {
                    // The post id is the third "/"-separated part of the uri: "/posts/42" splits
                    // into "", "posts" and "42", giving 42. A uri with fewer than three parts
                    // throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
                    // NumberFormatException.
                    String[] strings = collection.getUri().split("/");
                    int id = Integer.valueOf(strings[2]);
                    PostDetailFragment postDetailFragment = PostDetailFragment.newInstance(collection.getRoom().getId(), id, false);
                    postDetailFragment.showMe();
                }

                // An article opens in the browser only when its snapshot exists; other genres do
                // nothing on tap.
                if ("article".equals(collection.getSnapshot().getGenre()) && collection.getSnapshot().hasSnapshot()) {
                    BrowserFragment.newInstance(collection.getSnapshot().getArticle_snapshot().getUrl()).showMe();
                }
            }
        }

        @Override
        public void onItemLongClick(final int position, final Collection collection) {
            // A long press shows a one-entry menu, and choosing that entry deletes the collection
            // on the server.
            new SimpleListDialog(mActivity, SimpleListDialog.SelectMode.NORMAL,
                    new String[]{mActivity.getString(R.string.dialog_text_delete_collection)})
                    .setOnItemClickListener(new BaseConfirmDialog.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(Dialog dialog, Bundle bundle) {
                            dialog.dismiss();

                            CollectionServer.getInstance().cancelCollect(collection.getId(),
                                    new DefaultBackHandler<Collection>() {
                                        @Override
                                        public void onRequestSuccess(Collection result) {
                                            // The row is removed only after the server confirms,
                                            // at the position captured when the long press
                                            // happened.
                                            mAdapter.remove(position);
                                            checkEmpty();
                                            Toast.makeText(mActivity, "删除成功", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }).show();
        }

        @Override
        public void onLinkClick(int position, Collection collection) {
            if (ClickableCheck.checkClickable()) {
                // Opens the article snapshot URL for any genre, as long as a snapshot exists.
                if (collection.getSnapshot().hasSnapshot()) {
                    BrowserFragment.newInstance(collection.getSnapshot().getArticle_snapshot().getUrl()).showMe();
                }
            }
        }
    };
}
