/*
 * Shows the post feed of one room, whose id comes from the fragment arguments, as a
 * pull-to-refresh list. A refresh fetch (getPostList with true) runs when BaseFragment reports its
 * animation done and on each pull, and a load-more fetch (with false) runs when scrolling stops on
 * the last row. Card actions go from the adapter's listener to PostServer or open detail, reply
 * and browser screens, and each finished action redraws only the affected row. A floating menu
 * offers a new post or a new link, and opening it scans the clipboard for a URL to prefill the
 * link screen. A message banner slides in or out from the slide notice count, set by onResume and
 * by messages to a handler registered under POST_LIST.
 */
package com.veltadex.moocmate.ui.fragment.post;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.EventHandler;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Collection;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.MessageServer;
import com.veltadex.moocmate.server.PostServer;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.adapter.FooterHolder;
import com.veltadex.moocmate.ui.adapter.PostListAdapter;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.fragment.message.MessageFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.ClassRoomInfoFragment;
import com.veltadex.moocmate.ui.widget.ItemAnimatorWithoutAlpha;
import com.veltadex.moocmate.ui.widget.fab.FloatingActionButton;
import com.veltadex.moocmate.ui.widget.fab.FloatingActionMenu;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrDefaultHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.header.MoocGlassesHeaderView;
import com.veltadex.moocmate.ui.widget.pulltorefresh.util.PtrLocalDisplay;

public class PostListFragment extends BaseFragment {

    /**
     * Stores the room id under "room_id"; initRoomInfo reads it back and turns missing arguments
     * into an IllegalArgumentException, so the fragment must be built through this method.
     */
    public static PostListFragment newInstance(int roomID) {
        Bundle arguments = new Bundle();
        arguments.putInt("room_id", roomID);

        PostListFragment fragment = new PostListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void onAnimationDone() {
        // The list stays empty until the animation ends, and then the same refresh used by
        // pull-to-refresh fills it.
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds every row on each start once posts exist, so changes made while the fragment was
        // stopped are shown.
        if (mList != null && mList.getLayoutManager() != null
            && mAdapter != null && mAdapter.getDataCount() > 0) {
            mAdapter.notifyDataSetChanged();
        }

        // init is false on the first start, so the empty check is skipped there; refresh's
        // response does it instead. From the second start on, the empty layout is reconciled with
        // the adapter count.
        if (init) {
            checkListEmpty();
        }
        init = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true gives a zero duration, so the banner is already in place when the page
        // becomes visible.
        updateNotificationItem(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the POST_LIST handler stops UPDATE_DATA and UPDATE_NOTICE_COUNT from reaching
        // views of a destroyed fragment.
        HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.POST_LIST);
        if (mAdapter != null) {
            // Unregisters this adapter for mRoomID from PostServer.
            PostServer.getInstance().unregisterPostAdapter(mRoomID, mAdapter);
        }
        if (mList != null) {
            mList.clearOnScrollListeners();
        }
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_post_list;
    }

    @Override
    protected void init() {
        // Hidden until a fetch completes and checkListEmpty decides which view to show.
        findViewById(R.id.empty_layout).setVisibility(View.GONE);
        // Must run first: initList and the FAB callbacks use mRoomID, and initHandler's processors
        // use mAdapter, which initList creates.
        initRoomInfo();
        initList();
        initFABMenu();
        initHandler();
        mNotificationHolder = findViewById(R.id.new_notification);
        mNotificationContent = (TextView) findViewById(R.id.notification_content);
        mNotificationClose = findViewById(R.id.close_notification);
        mNotificationHolder.setOnClickListener(onClick);
        mNotificationClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slides the banner up by its own height and resets the stored count to 0, so
                // later calls to updateNotificationItem keep it hidden until new messages raise
                // the count.
                int height = mNotificationHolder.getHeight();
                mNotificationHolder.animate()
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(300)
                    .translationY(-height)
                    .start();
                MessageServer.getInstance().setSlideNoticeCount("message_count", 0);
            }
        });

        toolbarDetector = new GestureDetector(mActivity, toolbarClick);
        // Every toolbar touch goes to the detector, and returning true consumes it, so a double
        // tap on the toolbar scrolls the list to the top.
        toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toolbarDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    private void initRoomInfo() {
        try {
            // getArguments() is null when the fragment was created without newInstance, and the
            // resulting NullPointerException is rethrown as the error below.
            mRoomID = getArguments().getInt("room_id");
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("You should call the fragment with newInstance() method");
        }

        // The room arrives in a callback, so mRoom may still be null when initList runs right
        // after this; a later arrival goes to the adapter here.
        RoomServer.getInstance().getRoomByID(true, mRoomID, new DefaultBackHandler<Room>() {
            @Override
            public void onRequestSuccess(Room room) {
                super.onRequestSuccess(room);
                mRoom = room;
                if (mAdapter != null) {
                    mAdapter.setRoom(room);
                }
                setTitle(room.getName());
                // A room with a non-empty chat group id hides the first item of the inflated
                // toolbar menu.
                if (!TextUtil.isEmpty(room.getChatgroup_id())) {
                    getMenu().getItem(0).setVisible(false);
                }
            }
        });
    }

    private void initList() {
        mRefreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.refreshLayout);
        mLayoutManager = new LinearLayoutManager(mActivity);

        mAdapter = new PostListAdapter(mActivity, mRoomID);
        mList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mHeader = new MoocGlassesHeaderView(getActivity());
        // The header spans the width and is as tall as its content.
        mHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT, PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        // The header gets 15dp of top padding and 10dp of bottom padding, converted to pixels.
        mHeader.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
        mHeader.setUp(mRefreshLayout);
        // The minimum loading time and the header close duration come from integer resources, so
        // the glasses header stays visible for at least that long even if the fetch returns at
        // once.
        mRefreshLayout.setLoadingMinTime(mActivity.getResources().getInteger(R.integer.ptr_loading_min_time));
        mRefreshLayout.setDurationToCloseHeader(mActivity.getResources().getInteger(R.integer.ptr_duration_to_close));
        mRefreshLayout.setHeaderView(mHeader);
        mRefreshLayout.addPtrUIHandler(mHeader);
        mRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the content cannot scroll further up, that is,
                // when the list is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh();
            }
        });

        mAdapter.setClickListener(cardClick);
        // Only true if the room callback already returned; otherwise onRequestSuccess hands the
        // room to the adapter later.
        if (mRoom != null) {
            mAdapter.setRoom(mRoom);
        }
        mList.setLayoutManager(mLayoutManager);
        mList.setItemAnimator(new ItemAnimatorWithoutAlpha());
        mList.setAdapter(mAdapter);
        mList.addItemDecoration(new PostListAdapter.ItemDivider(mActivity));
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Sums the absolute scroll distance in both directions and resets only when the menu
            // toggles. For example, five downward steps of 120 px reach 600, which passes 500, so
            // the menu hides and the sum restarts at 0.
            int distance = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more only when scrolling has stopped with the first row scrolled out of
                // full view and the last adapter row visible, and no refresh or footer load is
                // running. A list that fits on one screen keeps its first row fully visible and
                // never loads more.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                    && mLayoutManager.findFirstCompletelyVisibleItemPosition() > 0
                    && mLayoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1
                    && !mRefreshLayout.isRefreshing()
                    && !mAdapter.isFooterLoading()) {
                    loadMore();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                distance += Math.abs(dy);

                // FABVisible makes each direction act once, so repeated downward scrolls do not
                // restart the hide animation.
                if (dy > 0 && distance > 500 && mFABMenu != null && FABVisible) {
                    FABVisible = false;
                    // Moves the menu down by mFABOffset, the sum computed in initFABMenu; showing
                    // it again animates the translation back to 0.
                    mFABMenu.animate()
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setDuration(200)
                            .translationY(mFABOffset);
                    distance = 0;
                }
                if (dy < 0 && distance > 500 && mFABMenu != null && !FABVisible) {
                    FABVisible = true;
                    mFABMenu.animate()
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .setDuration(200)
                            .translationY(0);
                    distance = 0;
                }
            }
        });
    }

    @Override
    protected boolean onMenuItemClick(MenuItem item) {
        boolean result = true;
        // Returns true even when checkClickable rejects the tap, so the click is treated as
        // handled; only unknown item ids give false.
        if (ClickableCheck.checkClickable()) {
            switch (item.getItemId()) {
                case R.id.room_info:
                    ClassRoomInfoFragment.newInstance(mRoomID)
                            .showMe();
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result;
    }

    private void initHandler() {
        EventHandler eventHandler = new EventHandler();
        // UPDATE_DATA redraws the whole list. UPDATE_NOTICE_COUNT updates the message banner with
        // animation. Both are registered under POST_LIST and removed in onDestroy.
        eventHandler.addMessageProcessor(HandlerUtil.MessageCode.UPDATE_DATA, new EventProcessor() {
            @Override
            public void process(android.os.Message message) {
                mAdapter.notifyDataSetChanged();
            }
        });
        eventHandler.addMessageProcessor(HandlerUtil.MessageCode.UPDATE_NOTICE_COUNT, new EventProcessor() {
            @Override
            public void process(android.os.Message message) {
                updateNotificationItem(false);
            }
        });
        HandlerUtil.getInstance().addHandler(HandlerUtil.HandlerKey.POST_LIST, eventHandler);
    }

    /**
     * Builds the floating menu with a link button and a post button, both wired to the shared
     * onClick listener.
     */
    private void initFABMenu() {
        mFABMenu = (FloatingActionMenu) rootView.findViewById(R.id.fab_menu);
        // Touching outside the open menu closes it.
        mFABMenu.setClosedOnTouchOutside(true);

        // The link button is kept in a field so setFABLinkNotify can toggle its notify dot.
        mFABLinkButton = getFABButton(R.drawable.icon_fab_link, R.string.fab_new_link, R.id.fab_new_link);
        mFABMenu.addMenuButton(mFABLinkButton);
        mFABMenu.addMenuButton(getFABButton(R.drawable.icon_fab_post, R.string.fab_new_post, R.id.fab_new_post));
        mFABMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // The clipboard is scanned each time the menu opens, not when it closes.
                if (opened) {
                    checkClipBoard();
                }
            }
        });

        // Offset in pixels: button size plus list margin plus an edge patch, all from dimension
        // resources.
        mFABOffset = mActivity.getResources().getDimensionPixelSize(R.dimen.fab_size_normal)
                + mActivity.getResources().getDimensionPixelSize(R.dimen.post_list_fab_margin)
                + mActivity.getResources().getDimensionPixelSize(R.dimen.fab_hide_edge_patch);
    }

    /**
     * Does nothing before initFABMenu has created the link button.
     */
    final void setFABLinkNotify(boolean show) {
        if (mFABLinkButton != null) {
            mFABLinkButton.setNotifyDot(show);
        }
    }

    private FloatingActionButton getFABButton(int icon, int label, int id) {
        FloatingActionButton floatingActionButton
                = new FloatingActionButton(mActivity.getApplicationContext());

        floatingActionButton.setImageResource(icon);
        String labelString = mActivity.getString(label);
        if (!TextUtils.isEmpty(labelString)) {
            floatingActionButton.setLabelText(labelString);
        }
        floatingActionButton.setColorNormalResId(R.color.color_ffffff);
        floatingActionButton.setColorPressedResId(R.color.color_f0f2f2);
        floatingActionButton.setButtonSize(FloatingActionButton.SIZE_MINI);
        floatingActionButton.setShadowXOffset(R.dimen.fab_shadow_offset_x);
        floatingActionButton.setShadowYOffset(R.dimen.fab_shadow_offset_y);
        floatingActionButton.setShadowColorResource(R.color.color_3f000000);
        floatingActionButton.setId(id);
        // Clicks go to the shared onClick listener, which dispatches on the id given here.
        floatingActionButton.setOnClickListener(onClick);
        return floatingActionButton;
    }

    final void checkClipBoard() {
        ClipboardManager clipboard
                = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();

        // No clip, or a clip with no items, leaves linkToPost and the dot unchanged.
        if (clipData == null || clipData.getItemCount() <= 0) {
            return;
        }

        // String.valueOf turns null text or a null label into the string "null", which is not
        // empty, so for the label only the contains check then decides.
        String clipContent = String.valueOf(clipData.getItemAt(0).getText());
        String clipLabel = String.valueOf(clipboard.getPrimaryClipDescription().getLabel());
        // A clip whose label already contains LINK_DESERTED_LABEL was handled before and is
        // skipped.
        if (TextUtils.isEmpty(clipLabel) || !clipLabel.contains(LINK_DESERTED_LABEL)) {
            String url = TextUtil.parseUrl(clipContent);
            // TextUtil.parseUrl yields null when no URL is found in the clip, and then the clip is
            // left untouched.
            if (url != null) {
                // Held until the link button is pressed, when it is passed to
                // PostNewShareLinkFragment.
                linkToPost = url;
                setFABLinkNotify(true);

                // Re-label the clip so the same link is not offered again
                clipboard.setPrimaryClip(new ClipData(
                        new ClipDescription(clipLabel + " " + LINK_DESERTED_LABEL, new String[]{ ClipDescription.MIMETYPE_TEXT_PLAIN }),
                        new ClipData.Item(clipContent)
                ));
            }
        }
    }

    /**
     * noAnim gives a zero duration, so onResume places the banner at once, while UPDATE_NOTICE_COUNT
     * animates it.
     */
    final void updateNotificationItem(boolean noAnim) {
        // Counts above 99 show the capped "99+" text, for example 150; counts from 1 to 99 show
        // the number, for example 5; zero or less slides the banner up by the item height.
        int messageCount = MessageServer.getInstance().getSlideNoticeCount("message_count");
        int height = mActivity.getResources().getDimensionPixelOffset(R.dimen.chat_notification_item_height);
        // 300 ms matches the close button's slide, while onResume passes true to place the banner
        // with no visible motion.
        int animTime = noAnim ? 0 : 300;

        if (messageCount > 99) {
            mNotificationContent.setText("你有99+条新消息");
            mNotificationHolder.clearAnimation();
            mNotificationHolder.animate().translationY(0).setDuration(animTime).start();
        } else if (messageCount > 0) {
            mNotificationContent.setText("你有" + messageCount + "条新消息");
            mNotificationHolder.clearAnimation();
            mNotificationHolder.animate().translationY(0).setDuration(animTime).start();
        } else {
            mNotificationHolder.clearAnimation();
            mNotificationHolder.animate().translationY(-height).setDuration(animTime).start();
        }
    }

    final void refresh() {
        // Runs as the refresh fetch, then ends the pull indicator and re-evaluates the empty
        // layout in onResponse.
        PostServer.getInstance().getPostList(true, mRoomID, new DefaultBackHandler<BaseResponse>() {
            @Override
            public void onResponse() {
                mRefreshLayout.refreshComplete();
                checkListEmpty();
            }
        });
    }

    final void loadMore() {
        // Setting the footer to loading before the request is what makes isFooterLoading block a
        // second loadMore from the scroll listener until onResponse resets it.
        mAdapter.setFooterMode(FooterHolder.FOOTER_LOADING);
        PostServer.getInstance().getPostList(false, mRoomID, new DefaultBackHandler<BaseResponse>() {
            @Override
            public void onResponse() {
                mAdapter.setFooterMode(FooterHolder.FOOTER_NONE);
            }
        });
    }

    public void checkListEmpty() {
        // Fetch responses can arrive after the fragment is detached, when rootView and mActivity
        // are no longer usable.
        if (!isAdded()) {
            return;
        }
        // Uses getDataCount rather than getItemCount, the count onStart also checks before
        // rebinding.
        if (mAdapter.getDataCount() == 0) {
            showEmptyLayout();
        } else {
            hideEmptyLayout();
        }
    }

    public void showEmptyLayout() {
        rootView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
        ((ImageView) rootView.findViewById(R.id.empty_icon)).setImageResource(R.drawable.icon_post_empty);
        ((TextView) rootView.findViewById(R.id.empty_title)).setText(mActivity.getString(R.string.post_empty));
    }

    public void hideEmptyLayout() {
        rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
    }

    @Override
    protected void onInflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.menu_post_list);
    }

    @Override
    public Config getConfig() {
        return new Config.Builder().hasToolbar(true).build();
    }

    @Override
    public String getPageTag() {
        // Adds the room id so each room's list gets its own tag, for example
        // "PostListFragment_12".
        return TAG + "_" + mRoomID;
    }

    private void showScrollHint() {
    }

    private void hideScrollHint() {
    }

    /**
     * Double tap only; single taps pass through the detector with no effect.
     */
    private GestureDetector.SimpleOnGestureListener toolbarClick = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mList.smoothScrollToPosition(0);
            return true;
        }
    };

    int mRoomID;
    PostListAdapter mAdapter;
    PtrFrameLayout mRefreshLayout;
    RecyclerView mList;
    LinearLayoutManager mLayoutManager;
    FloatingActionMenu mFABMenu;
    View mNotificationHolder;
    Room mRoom;
    /**
     * Mirrors the menu's translation: true at 0, false after it has moved down by mFABOffset.
     */
    boolean FABVisible = true;
    GestureDetector toolbarDetector;
    /**
     * Set by checkClipBoard and reset to an empty string once the link screen has been opened.
     */
    String linkToPost;
    int mFABOffset;

    /**
     * False until the first onStart finishes.
     */
    private boolean init;
    private TextView mNotificationContent;
    private View mNotificationClose;
    private MoocGlassesHeaderView mHeader;
    private FloatingActionButton mFABLinkButton;

    private static final String TAG = PostListFragment.class.getSimpleName();
    private static final String LINK_DESERTED_LABEL = "mmd";

    private static final int CLIP_REMINDER_LIFE = 5000;

    /**
     * Every action is gated by checkClickable, and those that reach the server redraw only the
     * card at its position after a successful response.
     */
    private PostListAdapter.OnCardClickListener cardClick = new PostListAdapter.OnCardClickListener() {
        @Override
        public void onPostClick(int position, Post mPost) {
            if (ClickableCheck.checkClickable()) {
                // The false flag opens the detail for reading; the reply action passes true.
                PostDetailFragment.newInstance(mRoomID, mPost.getId(), false).showMe();
            }
        }

        @Override
        public void onTaskClick(View v, int position) {
            if (ClickableCheck.checkClickable()) {
            }
        }

        @Override
        public void onLikePostClick(final ImageView look, final TextView count, final int position, final Post mPost) {
            // Calls like or cancel-like depending on is_support; on success it only redraws the
            // row and changes no field on this fragment's side.
            if (ClickableCheck.checkClickable()) {
                DefaultBackHandler<BaseResponse> backHandler = new DefaultBackHandler<BaseResponse>() {
                    @Override
                    public void onRequestSuccess(BaseResponse response) {
                        mAdapter.notifyItemChanged(position);
                    }
                };

                if (mPost.is_support()) {
                    PostServer.getInstance().cancelLikePost(mPost, backHandler);
                } else {
                    PostServer.getInstance().likePost(mPost, backHandler);
                }
            }
        }

        @Override
        public void onReplyClick(int position, final Post mPost) {
            if (ClickableCheck.checkClickable()) {
                // checkPermission decides whether the runnable runs; it opens the same detail
                // screen with true as its third argument.
                PostServer.getInstance().checkPermission(mActivity, mRoomID, new Runnable() {
                    @Override
                    public void run() {
                        PostDetailFragment.newInstance(mRoomID, mPost.getId(), true).showMe();
                    }
                });
            }
        }

        @Override
        public void onCollectPostClick(final ImageView look, final TextView count, final int position, final Post mPost) {
            if (ClickableCheck.checkClickable()) {
                // Toggles the favorite based on hasFavorite and updates the post locally on
                // success, so the redrawn row shows the new state.
                if (mPost.hasFavorite()) {
                    PostServer.getInstance().cancelCollectPost(mPost, new DefaultBackHandler<Collection>() {
                        @Override
                        public void onRequestSuccess(Collection response) {
                            super.onRequestSuccess(response);
                            showShortToast(R.string.collection_removed);
                            mPost.setCurrent_favorite(null);
                            // The count is floored at zero, so a post showing 0 favorites stays at
                            // 0 after removal.
                            mPost.setFavorites_count(Math.max(mPost.getFavorites_count() - 1, 0));
                            mAdapter.notifyItemChanged(position);
                        }
                    });
                } else {
                    PostServer.getInstance().collectPost(mPost, new DefaultBackHandler<Collection>() {
                        @Override
                        public void onRequestSuccess(Collection response) {
                            super.onRequestSuccess(response);
                            showShortToast(R.string.collection_added);
                            // Keeps the returned Collection as the current favorite, which makes
                            // hasFavorite take the cancel branch on the next tap.
                            mPost.setCurrent_favorite(response);
                            mPost.setFavorites_count(mPost.getFavorites_count() + 1);
                            mAdapter.notifyItemChanged(position);
                        }
                    });
                }
            }
        }

        @Override
        public void onReadMoreClick(int position, Post mPost) {
            if (ClickableCheck.checkClickable()) {
                PostDetailFragment.newInstance(mRoomID, mPost.getId(), false).showMe();
            }
        }

        @Override
        public void onLinkViewClick(int position, Post mLinkPost) {
            if (ClickableCheck.checkClickable()) {
                // Opens the in-app browser at the URL stored in the post's article snapshot.
                BrowserFragment.newInstance(mLinkPost.getArticle_snapshot().getUrl())
                        .showMe();
            }
        }
    };

    /**
     * Handles the two FAB buttons and the notification banner, all gated by checkClickable.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (ClickableCheck.checkClickable()) {
                switch (v.getId()) {
                    case R.id.fab_new_link:
                        // Closes the menu at once, without animation, before the permission check.
                        mFABMenu.close(false);
                        PostServer.getInstance().checkPermission(mActivity, mRoomID, new Runnable() {
                            @Override
                            public void run() {
                                PostNewShareLinkFragment
                                        .newInstance(mRoomID, linkToPost)
                                        .showMe();
                                // Cleared after use, so a later open without a fresh clipboard URL
                                // passes an empty link.
                                linkToPost = "";
                            }
                        });
                        // The dot is cleared right away, whether or not the permission check runs
                        // the runnable.
                        setFABLinkNotify(false);
                        break;
                    case R.id.fab_new_post:
                        mFABMenu.close(false);
                        PostServer.getInstance().checkPermission(mActivity, mRoomID, new Runnable() {
                            @Override
                            public void run() {
                                PostNewFragment
                                        .newInstance(mRoomID)
                                        .showMe();
                            }
                        });
                        break;
                    case R.id.new_notification:
                        // Tapping the banner opens MessageFragment with false; the banner itself
                        // is left as it is.
                        MessageFragment
                                .newInstance(false)
                                .showMe();
                        break;
                }
            }
        }
    };
}
