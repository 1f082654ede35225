/*
 * Shows one post of a room with its replies in a pull-to-refresh list, and lets the user like,
 * collect and reply to it, delete their own replies, and edit, delete or push the post when
 * PostServer grants those permissions. The room and post ids come from the argument bundle that
 * newInstance builds. After the enter animation, a cached post is shown at once; otherwise a
 * pull-to-refresh is started, which calls refreshPost. refreshPost then chains into
 * refreshRepliesAndInfo, which loads replies, statistics and supporters. The adapter keeps the
 * post in row 0 and the replies after it. mPost, replyTo and two in-flight counters are shared by
 * the click listeners, the reply editor and the network callbacks.
 */
package com.veltadex.moocmate.ui.fragment.post;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.KeyboardUtil;
import com.veltadex.moocmate.core.util.NetworkUtil;
import com.veltadex.moocmate.model.AuthorMeta;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Collection;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.model.PostReply;
import com.veltadex.moocmate.model.PostStatistics;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.model.Snapshot;
import com.veltadex.moocmate.server.PostServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.adapter.FooterHolder;
import com.veltadex.moocmate.ui.adapter.PostDetailAdapter;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleListDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.widget.ItemAnimatorWithoutAlpha;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrDefaultHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.header.MoocGlassesHeaderView;
import com.veltadex.moocmate.ui.widget.pulltorefresh.util.PtrLocalDisplay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields below are written both by UI callbacks and by network callbacks. All of them are read
 * through the PostServer singleton's results, and all of these callbacks run through the same
 * instance.
 */
public class PostDetailFragment extends BaseFragment {

    static final String TAG = PostDetailFragment.class.getSimpleName();

    /**
     * The limit is compared against realTextCount, so it counts characters with all whitespace
     * removed, not the raw editor length.
     */
    private static final int REPLY_TEXT_COUNT_LIMIT = 140;

    private int notificationID;
    /**
     * Guards loadMoreReplies. It is true from the moment a load-more request starts until its
     * onResponse runs, so scroll events in between start no second request.
     */
    boolean flying;
    /**
     * Counts refreshPost and refreshRepliesAndInfo requests that have not yet reached onResponse.
     * FlyingRequestBack closes the refresh header only when the count drops back to zero.
     */
    private int flyingRequestCount;
    int mRoomID;
    int mPostID;
    private boolean toReply;
    private Room mRoom;
    /**
     * Stays null until either the PostServer cache or refreshPost supplies the post. Listeners
     * that dereference it are reached only through rows the adapter shows after setPost.
     */
    Post mPost;

    private RecyclerView mList;
    PostDetailAdapter mAdapter;
    EditText replyEditor;
    private TextWatcher replyWatcher;
    TextView sendReplyBtn;

    PtrFrameLayout mRefreshLayout;

    /**
     * When non-null, the next sent reply is addressed to this user. It is cleared by onReplyClick,
     * by emptying the editor (count 0 in the watcher) and after each send.
     */
    AuthorMeta replyTo;

    /**
     * Handles actions on the post row, which is adapter position 0. That is why every success path
     * here rebinds only item 0.
     */
    private PostDetailAdapter.OnPostClickListener postClick = new PostDetailAdapter.OnPostClickListener() {

        @Override
        public void onPostClick() {

        }

        @Override
        public void onReplyClick() {
            // The keyboard opens only if checkPermission runs the Runnable. The hint and the
            // cleared reply target below are applied at once, whatever the permission result.
            PostServer.getInstance().checkPermission(mActivity, mRoomID, new Runnable() {
                @Override
                public void run() {
                    KeyboardUtil.showSoftKeyboard(replyEditor, mActivity);
                }
            });
            replyEditor.setHint("一起来讨论吧");
            replyTo = null;
        }

        @Override
        public void onLikeClick(ImageView like, TextView likeNum) {
            // ClickableCheck throttles repeated taps so that one tap does not send both a like and
            // an unlike.
            if (ClickableCheck.checkClickable()) {
                // Which request is sent depends on mPost's current support flag. This code changes
                // no field of mPost itself; row 0 is redrawn from whatever state mPost holds when
                // the request succeeds.
                if (mPost.is_support()) {
                    PostServer.getInstance().cancelLikePost(mPost, new DefaultBackHandler<BaseResponse>() {
                        @Override
                        public void onRequestSuccess(BaseResponse baseResponse) {
                            super.onRequestSuccess(baseResponse);
                            mAdapter.notifyItemChanged(0);
                        }
                    });
                } else {
                    PostServer.getInstance().likePost(mPost, new DefaultBackHandler<BaseResponse>() {
                        @Override
                        public void onRequestSuccess(BaseResponse baseResponse) {
                            super.onRequestSuccess(baseResponse);
                            mAdapter.notifyItemChanged(0);
                        }
                    });
                }
            }
        }

        @Override
        public void onCollectClick(ImageView collect, TextView collectNum) {
            if (ClickableCheck.checkClickable()) {
                // A post counts as collected when it holds a current favorite. The success
                // branches below keep that object and favorites_count in step locally, without
                // refetching the post.
                if (mPost.hasFavorite()) {
                    PostServer.getInstance().cancelCollectPost(mPost, new DefaultBackHandler<Collection>() {
                        @Override
                        public void onRequestSuccess(Collection collection) {
                            super.onRequestSuccess(collection);
                            showShortToast(R.string.collection_removed);
                            mPost.setCurrent_favorite(null);
                            // The count is clamped at zero. For example, a stale count of 0 gives
                            // max(-1, 0) = 0 rather than a negative number on screen.
                            mPost.setFavorites_count(Math.max(mPost.getFavorites_count() - 1, 0));
                            mAdapter.notifyItemChanged(0);
                        }
                    });
                } else {
                    PostServer.getInstance().collectPost(mPost, new DefaultBackHandler<Collection>() {
                        @Override
                        public void onRequestSuccess(Collection collection) {
                            super.onRequestSuccess(collection);
                            showShortToast(R.string.collection_added);
                            mPost.setCurrent_favorite(collection);
                            mPost.setFavorites_count(mPost.getFavorites_count() + 1);
                            mAdapter.notifyItemChanged(0);
                        }
                    });
                }
            }
        }

        @Override
        public void onLinkClick() {
            if (ClickableCheck.checkClickable()) {
                // Opens the URL of the shared article snapshot in the in-app browser. This assumes
                // the post row shows this link only for posts that have a snapshot.
                BrowserFragment.newInstance(mPost.getArticle_snapshot().getUrl()).showMe();
            }
        }
    };
    /**
     * Handles taps on reply rows. The position passed in is the adapter position, so it is offset
     * by one from the index into mPost's reply list.
     */
    private PostDetailAdapter.OnReplyClickListener replyClick = new PostDetailAdapter.OnReplyClickListener() {
        @Override
        public void onClick(int position, PostReply reply) {
            if (ClickableCheck.checkClickable()) {
                // Clears any half-typed text before switching the target. Clearing fires the text
                // watcher with count 0, which resets replyTo; that is why replyTo is assigned only
                // after the clear.
                replyEditor.getText().clear();
                replyEditor.setHint(getString(R.string.post_detail_reply_to_hint) + " " + reply.getUser().getNickname() + ":");
                replyTo = reply.getUser();
                KeyboardUtil.showSoftKeyboard(replyEditor, mActivity);
            }
        }

        @Override
        public void onLongClick(final int position, final PostReply reply) {
            // 只有回复的作者本人可以删除回复
            if (UserServer.getInstance().isCurrentUser(reply.getUser())) {
                // Offers a single delete action in a list dialog. Choosing it removes the reply at
                // once, without waiting for the server.
                new SimpleListDialog(mActivity,
                        SimpleListDialog.SelectMode.NORMAL,
                        new String[]{mActivity.getString(R.string.dialog_text_delete_reply)})
                        .setOnItemClickListener(new BaseConfirmDialog.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(Dialog dialog, Bundle args) {
                                dialog.dismiss();
                                // Position 1 is the first reply because row 0 is the post. So
                                // position 3, for example, removes reply index 2.
                                mPost.getReplies().remove(position - 1);
                                mAdapter.notifyDataSetChanged();
                                // The list has already been updated locally. The default handler
                                // adds no local reaction to the delete request.
                                PostServer.getInstance().deleteReply(reply, new DefaultBackHandler<>());
                            }
                        })
                        .show();
            }
        }
    };

    /**
     * The keys written here are read back by initArgs during init; both sides must use the same
     * strings.
     */
    public static PostDetailFragment newInstance(int roomID, int postID, boolean toReply) {
        PostDetailFragment fragment = new PostDetailFragment();
        Bundle args = new Bundle();
        args.putInt("room_id", roomID);
        args.putInt("post_id", postID);
        args.putBoolean("to_reply", toReply);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_post_detail;
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    public Config getConfig() {
        return new Config.Builder()
                .hasToolbar(true)
                .hasToolbarShadow(true)
                .build();
    }

    @Override
    protected String getTitle() {
        return "";
    }

    @Override
    protected void onInflateMenu(Toolbar toolbar) {
        // All three permissions are asked of PostServer by room and post id. They are checked
        // again each time this runs, after the post has been loaded.
        boolean editAble = PostServer.getInstance().hasEditPermission(mRoomID, mPostID);
        boolean deleteAble = PostServer.getInstance().hasDeletePermission(mRoomID, mPostID);
        boolean broadcastAble = PostServer.getInstance().hasPushPermission(mRoomID, mPostID);
        // The menu is replaced only when at least one action is allowed. When none is allowed, the
        // existing menu is left as it is.
        if (editAble || deleteAble || broadcastAble) {
            getMenu().clear();
            toolbar.inflateMenu(R.menu.menu_post_detail);
            getMenu().findItem(R.id.post_edit).setVisible(editAble);
            getMenu().findItem(R.id.post_delete).setVisible(deleteAble);
            getMenu().findItem(R.id.post_push).setVisible(broadcastAble);
        }
    }

    @Override
    protected boolean onMenuItemClick(MenuItem item) {
        if (ClickableCheck.checkClickable()) {
            switch (item.getItemId()) {
                case R.id.post_edit:
                    // Posts without a snapshot URI, or with an empty one, open the plain post
                    // editor; otherwise the share-link editor is used.
                    Snapshot snapshot = mPost.getArticle_snapshot();
                    if (snapshot == null || TextUtils.isEmpty(snapshot.getUri())) {
                        PostNewFragment.newInstance(mPost).showMe();
                    } else {
                        PostNewShareLinkFragment.newInstance(mPost).showMe();
                    }
                    return true;
                case R.id.post_delete:
                    new SimpleConfirmDialog(mActivity, "确定删除吗？")
                            .setNegativeButton(null)
                            .setPositiveButtonRed(mActivity.getString(R.string.dialog_pos_delete), new BaseConfirmDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(Dialog dialog, Bundle args) {
                                    dialog.dismiss();
                                    // The toast and the record-list update message are sent only
                                    // on success. The page is popped in onResponse instead, and
                                    // that override does not call super.
                                    PostServer.getInstance().deletePost(mRoomID, mPost, new DefaultBackHandler<BaseResponse>() {
                                        @Override
                                        public void onRequestSuccess(BaseResponse delResult) {
                                            showShortToast("删除成功");
                                            HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.RECORD_LIST, HandlerUtil.MessageCode.UPDATE_DATA);
                                            super.onRequestSuccess(delResult);
                                        }

                                        @Override
                                        public void onResponse() {
                                            mActivity.getSupportFragmentManager().popBackStack();
                                        }
                                    });
                                }
                            }).show();
                    return true;
                case R.id.post_push:
                    new SimpleConfirmDialog(mActivity, "确定将该贴推送给所有自习室成员？")
                            .setPositiveButtonBlue("推送", new BaseConfirmDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(Dialog dialog, Bundle args) {
                                    dialog.dismiss();
                                    // The broadcast is addressed by room and post id, not by the
                                    // post object. The toast is skipped if the fragment was
                                    // detached before the reply arrived.
                                    PostServer.getInstance().broadcastPost(mRoomID, mPostID, new DefaultBackHandler<BaseResponse>() {
                                        @Override
                                        public void onRequestSuccess(BaseResponse baseResponse) {
                                            super.onRequestSuccess(baseResponse);
                                            if (isAdded()) {
                                                showShortToast("推送成功");
                                            }
                                        }
                                    });
                                }
                            })
                            .setNegativeButton(null)
                            .show();
                    return true;
            }
        }
        // Returns false for unknown items, or when the click throttle rejects the tap, so the
        // event is not consumed.
        return false;
    }

    @Override
    protected void onAnimationDone() {
        // Tries the PostServer cache first. Only when there is no cached post does the refresh
        // header run, which reaches refreshPost through onRefreshBegin.
        mPost = PostServer.getInstance().getPostByID(mPostID);
        if (mPost == null) {
            mRefreshLayout.autoRefresh(true);
        } else {
            mAdapter.setPost(mPost);
            refreshRepliesAndInfo();
            // The menu is inflated again here because permission checks may depend on the post now
            // being available.
            onInflateMenu(toolbar);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinds the post row on every start, so returning to this page redraws row 0 from
        // mPost's current fields.
        if (mPost != null) {
            mAdapter.notifyItemChanged(0);
        }
    }

    @Override
    protected void init() {
        // Must run before anything that reads mRoomID or mPostID, including permission checks and
        // the refresh callbacks.
        initArgs();

        mList = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        mAdapter = new PostDetailAdapter(mActivity);
        replyEditor = (EditText) rootView.findViewById(R.id.reply_edit);
        sendReplyBtn = (TextView) rootView.findViewById(R.id.send_reply);

        mRefreshLayout = (PtrFrameLayout) rootView.findViewById(R.id.refreshLayout);
        MoocGlassesHeaderView header = new MoocGlassesHeaderView(getActivity());
        PtrFrameLayout.LayoutParams lp = new PtrFrameLayout.LayoutParams(
                PtrFrameLayout.LayoutParams.MATCH_PARENT,
                PtrFrameLayout.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(lp);

        // 15dp of padding above the header and 10dp below it, converted to pixels for the current
        // display.
        header.setPadding(0, PtrLocalDisplay.dp2px(15.0F), 0, PtrLocalDisplay.dp2px(10.0F));
        header.setUp(mRefreshLayout);

        mRefreshLayout.setLoadingMinTime(mActivity.getResources().getInteger(R.integer.ptr_loading_min_time));
        mRefreshLayout.setDurationToCloseHeader(mActivity.getResources().getInteger(R.integer.ptr_duration_to_close));
        mRefreshLayout.setHeaderView(header);
        mRefreshLayout.addPtrUIHandler(header);
        // Pull-to-refresh is allowed only when the content is already scrolled to its top. Each
        // refresh reloads the full post through refreshPost.
        mRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshPost();
            }
        });

        mAdapter.setReplyClickListener(replyClick);
        mAdapter.setPostClickListener(postClick);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.setItemAnimator(new ItemAnimatorWithoutAlpha());
        mList.setAdapter(mAdapter);
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Load-more fires only when scrolling has stopped, the top item is no longer fully
                // visible and the last adapter item is on screen. For example, with 21 items it
                // fires when the last visible position is 20. It is skipped during a pull refresh.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && manager.findFirstCompletelyVisibleItemPosition() > 0
                        && manager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1
                        && !mRefreshLayout.isRefreshing()) {
                    loadMoreReplies();
                }
            }
        });

        bindReplyBtnAction();
        // The send button starts disabled because the watcher only reacts to later text changes,
        // and the editor starts empty.
        sendReplyBtn.setClickable(false);

        // The empty/error layout stays hidden until showErrorLayout makes it visible.
        rootView.findViewById(R.id.empty_layout).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.recycle();
        if (replyEditor != null) {
            // Listeners registered in init are detached here, so the editor and refresh layout
            // stop calling back into this fragment after it is destroyed.
            replyEditor.removeTextChangedListener(replyWatcher);
        }
        if (mRefreshLayout != null) {
            mRefreshLayout.setPtrHandler(null);
        }
    }

    private void initArgs() {
        Bundle args = getArguments();
        mRoomID = args.getInt("room_id");
        mPostID = args.getInt("post_id");
        toReply = args.getBoolean("to_reply");
    }

    /**
     * Call once from each counted request's onResponse. Extra calls would take the counter below
     * zero and skip the zero check that closes the header.
     */
    final void FlyingRequestBack() {
        flyingRequestCount--;
        if (flyingRequestCount == 0) {
            mRefreshLayout.refreshComplete();
        }
    }

    /**
     * 从网络获取帖子详情
     */
    final void refreshPost() {
        // Incremented before the request is sent. When the success path starts
        // refreshRepliesAndInfo, that call increments again, so the header stays open while
        // replies load, provided this request's onResponse runs after its success callback.
        flyingRequestCount++;
        PostServer.getInstance().getPostByID(mPostID, new DefaultBackHandler<Post>() {
            @Override
            public void onRequestSuccess(Post post) {
                super.onRequestSuccess(post);
                mPost = post;
                mAdapter.setPost(mPost);
                refreshRepliesAndInfo();
                onInflateMenu(toolbar);
            }

            @Override
            public void onRequestError(int errCode, ErrorData error) {
                super.onRequestError(errCode, error);
                // A failed load replaces the whole page with the error layout, not just a toast.
                showErrorLayout(errCode);
            }

            @Override
            public void onResponse() {
                super.onResponse();
                FlyingRequestBack();
            }
        });
    }

    /**
     * 从网络获取所有回复内容及帖子收藏点赞评论数量
     */
    final void refreshRepliesAndInfo() {
        // Only the replies request is counted. The statistics and supporter requests chained
        // inside its success run after the counter has been released, so the header can close
        // before they finish.
        flyingRequestCount++;
        // The first argument is true here and the post object is passed. loadMoreReplies passes
        // false and only the id.
        PostServer.getInstance().getReplies(true, mPost, new DefaultBackHandler<BaseResponse>() {
            @Override
            public void onRequestSuccess(BaseResponse baseResponse) {
                super.onRequestSuccess(baseResponse);
                mAdapter.notifyDataSetChanged();
                GKLog.i(TAG, "test replies itemCount=" + mAdapter.getItemCount());

                PostServer.getInstance().getPostStatistics(mPostID, new DefaultBackHandler<PostStatistics>() {
                    @Override
                    public void onRequestSuccess(PostStatistics postStatistics) {
                        super.onRequestSuccess(postStatistics);
                        // The statistics are written into mPost before row 0 is rebound, so the
                        // counts on screen come from this response.
                        mPost.setStatistics(postStatistics);
                        mAdapter.notifyItemChanged(0);

                        PostServer.getInstance().getPostSupporters(mPostID, new DefaultBackHandler<BaseResponse>() {
                            @Override
                            public void onRequestSuccess(BaseResponse baseResponse) {
                                super.onRequestSuccess(baseResponse);
                                mAdapter.notifyItemChanged(0);
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse() {
                super.onResponse();
                FlyingRequestBack();
            }
        });
    }

    final void showErrorLayout(int errCode) {
        // The isAdded check matters because this runs from a network callback that can arrive
        // after the fragment is detached and rootView is no longer shown.
        if (isAdded()) {
            String errorTitle = "出错啦！";
            // HTTP-style 404 is the only code with its own message; every other code gets the
            // generic title.
            if (errCode == 404) {
                errorTitle = "帖子已经不存在啦";
            }

            // Hides the reply bar and the list and shows the empty layout with an error icon, so
            // no further input can reach a post that failed to load.
            rootView.findViewById(R.id.reply_edit_holder).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
            mRefreshLayout.setVisibility(View.GONE);
            ((ImageView) rootView.findViewById(R.id.empty_icon)).setImageResource(R.drawable.icon_error);
            ((TextView) rootView.findViewById(R.id.empty_title)).setText(errorTitle);
        }
    }

    /**
     * 从网络获取更多回复
     */
    final void loadMoreReplies() {
        // Requests that arrive while flying is set are dropped, not queued.
        if (!flying) {
            flying = true;
            // The footer spinner is shown before sending and hidden in onResponse. That override
            // does not call super, and it resets flying so the next scroll can load again.
            mAdapter.setFooterMode(FooterHolder.FOOTER_LOADING);
            PostServer.getInstance().getReplies(false, mPostID, new DefaultBackHandler<BaseResponse>() {
                @Override
                public void onResponse() {
                    mAdapter.setFooterMode(FooterHolder.FOOTER_NONE);
                    flying = false;
                }
            });
        }
    }

    private void bindReplyBtnAction() {
        // Updates the send button on every edit, using three states: empty, over the limit, or
        // sendable. Each state sets style, background, text and clickability together so the
        // button never keeps a stale mix.
        replyWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String editContent = editable.toString();
                int count = realTextCount(editContent);
                // An editor that is empty or holds only whitespace also drops the reply target. So
                // deleting all text turns the next reply back into a reply to the post.
                if (count == 0) {
                    sendReplyBtn.setTextAppearance(mActivity, R.style.font_459faeb7);
                    sendReplyBtn.setBackgroundResource(R.drawable.background_common_button_unclickable);
                    sendReplyBtn.setText("发送");
                    sendReplyBtn.setClickable(false);
                    replyTo = null;
                } else if (count > REPLY_TEXT_COUNT_LIMIT) {
                    // The label shows how far the text is over the limit. For example, 145 counted
                    // characters give 5, the label becomes the number 5 between two characters,
                    // and the span from 1 to exceedNum.length()+1, here 1 to 2, colours just the
                    // digits.
                    count -= REPLY_TEXT_COUNT_LIMIT;
                    String exceedNum = String.valueOf(count);
                    SpannableString more = new SpannableString("多" + exceedNum + "字");
                    more.setSpan(
                            new ForegroundColorSpan(mActivity.getResources().getColor(R.color.color_ff6b6b)),
                            1,
                            exceedNum.length() + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    sendReplyBtn.setText(more);
                    sendReplyBtn.setTextAppearance(mActivity, R.style.font_459faeb7);
                    sendReplyBtn.setBackgroundResource(R.drawable.background_common_button_unclickable);
                    sendReplyBtn.setClickable(false);
                } else {
                    sendReplyBtn.setTextAppearance(mActivity, R.style.font_45ffffff);
                    sendReplyBtn.setBackgroundResource(R.drawable.selector_send_reply_btn);
                    sendReplyBtn.setText("发送");
                    sendReplyBtn.setClickable(true);
                }
            }
        };
        replyEditor.addTextChangedListener(replyWatcher);

        sendReplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the network before the permission check, so an offline tap shows a toast
                // and sends nothing.
                if (!NetworkUtil.networkConnected(mActivity)) {
                    showShortToast("网络连接失败，请检查网络");
                    return;
                }

                PostServer.getInstance().checkPermission(mActivity, mRoomID, new Runnable() {
                    @Override
                    public void run() {
                        PostReply postReply = new PostReply();
                        // The raw text is captured before the editor is cleared below. The error
                        // callbacks put this exact text back into the editor.
                        String content = replyEditor.getText().toString();
                        // A targeted reply carries the user's id and object. A reply to the post
                        // itself uses uid_at 0 to mean no addressee.
                        if (replyTo != null) {
                            // Both branches send trimText's output, so lines made only of
                            // whitespace are removed before the reply is sent.
                            postReply.setContent(trimText(content));
                            postReply.setUid_at(replyTo.getId());
                            postReply.setUser_at(replyTo);
                        } else {
                            postReply.setContent(trimText(content));
                            postReply.setUid_at(0);
                            replyTo = null;
                        }

                        PostServer.getInstance().createReply(mPost, postReply, new DefaultBackHandler<BaseResponse>() {
                            @Override
                            public void onRequestSuccess(BaseResponse reply) {
                                super.onRequestSuccess(reply);
                                if (isAdded()) {
                                    // A successful reply reloads all replies and counts, not just
                                    // the new item, so row 0's counters update too.
                                    refreshRepliesAndInfo();
                                }
                            }

                            @Override
                            public void onRequestError(int errCode, ErrorData error) {
                                super.onRequestError(errCode, error);
                                if (isAdded()) {
                                    replyEditor.setText(content);
                                }
                            }

                            @Override
                            public void onNetError(String errMsg) {
                                super.onNetError(errMsg);
                                if (isAdded()) {
                                    replyEditor.setText(content);
                                }
                            }
                        });

                        // The editor, hint and reply target are reset as soon as the request is
                        // sent, not when it succeeds; on failure the typed text comes back.
                        replyEditor.getText().clear();
                        replyEditor.setHint("一起来讨论吧");
                        replyTo = null;
                        KeyboardUtil.hideKeyboard(replyEditor, mActivity);
                    }
                });
            }
        });
    }

    /**
     * Counts characters after removing whitespace. For example, "a b\nc" becomes "abc" and counts
     * 3, and null or all-whitespace input counts 0.
     */
    final int realTextCount(String replyText) {
        String realText = "";
        if (replyText != null) {
            // The \s* alternative already matches every whitespace run, including tab, CR and LF.
            // Its empty matches are replaced by nothing, so they leave the text unchanged.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(replyText);
            realText = m.replaceAll("");
        }
        return realText.length();
    }

    /**
     * Splits the text on newlines and drops lines that are empty or whitespace-only. Kept lines
     * are joined with newlines, and spaces inside a line are not touched. For example, "a\n\nb"
     * becomes ["a","","b"], which gives "a\nb".
     */
    final String trimText(String replyText) {
        // String.split drops trailing empty strings, so newlines at the very end produce no array
        // elements.
        String[] strArray = replyText.split("\n");
        String trimResult = "";
        for (int x = 0; x < strArray.length; x++) {
            String str = strArray[x];
            if (str.trim().length() > 0) {
                trimResult += str;
                if (x < strArray.length - 1) {
                    trimResult += "\n";
                }
            }
        }
        return trimResult;
    }
}
