/*
 * The fragment and its adapter share one list, mData. loadNotices fills it, clearing it first on a
 * refresh, and then updates the rows and the empty view. Paging uses a cursor: each page sets
 * until to its last id, or to 0 when it is short, and loadMore reads it, while flying blocks a
 * second load-more. A refresh starts from the pull gesture, from a delayed first load and from the
 * UPDATE_DATA event. onDestroy unregisters the MESSAGE_LIST handler that init registers.
 */
package com.veltadex.moocmate.ui.fragment.message;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.net.model.Parameter;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.model.AuthorMeta;
import com.veltadex.moocmate.model.Notice;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.server.MessageServer;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.post.PostDetailFragment;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrDefaultHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrHandler;
import com.veltadex.moocmate.ui.widget.pulltorefresh.header.MoocGlassesHeaderView;
import com.veltadex.moocmate.ui.widget.pulltorefresh.util.PtrLocalDisplay;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's notices from the server, newest first, read and unread (unread ones carry a dot).
 * Pull to refresh, scroll to the end for more. A tap marks the notice read and opens what its uri
 * points to ("/room/{id}/post/{id}" a post, "/room/{id}" the room's chat). UPDATE_DATA on
 * MESSAGE_LIST (a new push) reloads the list.
 */
public class MessageFragment extends BaseFragment {

    private static final String TAG = "MessageFragment";
    /**
     * Sent as the page limit; a page with fewer rows than this ends paging.
     */
    private static final int LIMIT = 20;

    /**
     * True lists only unread notices. Every caller passes false.
     */
    private boolean unreadOnly;

    /**
     * Its refreshing state also keeps the scroll listener from calling loadMore.
     */
    PtrFrameLayout mRefreshLayout;
    private RecyclerView mList;
    NoticeAdapter mAdapter;
    /**
     * The same list object the adapter reads, so every change needs a notify call on mAdapter.
     */
    final List<Notice> mData = new ArrayList<>();
    /**
     * Id of the last notice the server sent: the paging cursor for the next page.
     */
    private int until;
    /**
     * True while a load-more request is out; its handler's onResponse clears it.
     */
    boolean flying;

    /**
     * The flag goes in the arguments and init reads it back from there.
     */
    public static MessageFragment newInstance(boolean unreadOnly) {
        MessageFragment fragment = new MessageFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("unread_only", unreadOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Config getConfig() {
        return new Config.Builder().hasToolbar(true).build();
    }

    @Override
    protected String getTitle() {
        return "消息";
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_message;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registerEventHandler call in init, so UPDATE_DATA no longer reaches this
        // fragment.
        HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.MESSAGE_LIST);
    }

    @Override
    protected void init() {
        unreadOnly = getArguments().getBoolean("unread_only");
        mRefreshLayout = (PtrFrameLayout) findViewById(R.id.message_refresh_layout);
        MoocGlassesHeaderView header = new MoocGlassesHeaderView(mActivity);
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

        mList = (RecyclerView) findViewById(R.id.message_recyclerview);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mAdapter = new NoticeAdapter(mActivity, mData);
        mList.setAdapter(mAdapter);
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The cast holds because init installs a LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loads more once scrolling stops with the last row in view.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && layoutManager.findLastVisibleItemPosition() == mAdapter.getItemCount() - 1
                        && !mRefreshLayout.isRefreshing()) {
                    // Example: with 20 rows (positions 0 to 19), coming to rest with row 19
                    // visible calls loadMore, unless a pull refresh is running.
                    loadMore();
                }
            }
        });

        addEventProcessor(HandlerUtil.MessageCode.UPDATE_DATA, new EventProcessor() {
            @Override
            public void process(Message msg) {
                refresh();
            }
        });
        // Registered after the processor is added, so an UPDATE_DATA message reloads the list
        // through refresh.
        registerEventHandler(HandlerUtil.HandlerKey.MESSAGE_LIST);

        // The first load runs shortly after init, without a pull gesture.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, 300);
    }

    final void refresh() {
        // Asks for the first page and ends the pull animation when the response arrives.
        loadNotices(true, new DefaultBackHandler<List<Notice>>() {
            @Override
            public void onResponse() {
                mRefreshLayout.refreshComplete();
            }
        });
    }

    final void loadMore() {
        // until is 0 after a short last page: nothing more to load.
        if (flying || until <= 0) {
            return;
        }
        // Set before the request, so another idle scroll while it is pending returns early.
        flying = true;
        loadNotices(false, new DefaultBackHandler<List<Notice>>() {
            @Override
            public void onResponse() {
                flying = false;
            }
        });
    }

    /**
     * GET /user/current/notice?until=&limit=, newest first; until is the last id of the page
     * before.
     */
    private void loadNotices(final boolean refresh, final BackHandler<List<Notice>> handler) {
        Parameter.Builder builder = Parameter.Builder.getInstance();
        // A refresh sends cursor 0 and a later page sends the stored one; e.g. after a full page
        // ending at id 812, the next call sends until=812.
        builder.addPagingParams(refresh ? 0 : until, LIMIT);
        NetManager.getInstance().request(Request.Method.GET, "/user/current/notice", builder.build(), new DataListener<List<Notice>>() {
            @Override
            public void onRequestSuccess(List<Notice> data) {
                if (refresh) {
                    // Cleared only on success, so a failed refresh keeps the old rows.
                    mData.clear();
                }
                // A page shorter than the limit is the last one.
                until = data.size() < LIMIT ? 0 : data.get(data.size() - 1).getId();
                // The cursor comes from the page before filtering: 20 notices with 5 unread add 5
                // rows with unreadOnly but still move until to the 20th id.
                for (Notice notice : data) {
                    if (!unreadOnly || !notice.is_read()) {
                        mData.add(notice);
                    }
                }
                // The response can arrive after the fragment is detached; mData is still updated,
                // but the views are left alone.
                if (isAdded()) {
                    mAdapter.notifyDataSetChanged();
                    findViewById(R.id.message_empty).setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
                }
                // The caller's handler gets the data as well; refresh and loadMore override only
                // onResponse.
                handler.onRequestSuccess(data);
            }

            @Override
            public void onRequestError(int statusCode, ErrorData errData) {
                handler.onRequestError(statusCode, errData);
            }

            @Override
            public void onNetError(String message) {
                handler.onNetError(message);
            }
        });
    }

    /**
     * Marks the notice read on the server and in the local object, then opens its target if it has
     * one.
     */
    final void openNotice(Notice notice, int position) {
        if (!notice.is_read()) {
            MessageServer.getInstance().markMessageRead(notice.getId());
            notice.setIs_read(true);
            // The notice is changed in place, so rebinding this row hides its unread dot.
            mAdapter.notifyItemChanged(position);
        }
        // A kick notice points to a room the user has left, so it opens nothing.
        if ("kick".equalsIgnoreCase(notice.getGenre()) || TextUtils.isEmpty(notice.getUri())) {
            return;
        }
        // The uri has the carousel's forms: "/room/12" splits into 3 parts, "/room/12/post/7" into 5.
        String[] parts = notice.getUri().split("/");
        // A non-numeric id throws NumberFormatException, which is caught, so the tap opens
        // nothing.
        try {
            if (parts.length == 5 && "room".equals(parts[1]) && "post".equals(parts[3])) {
                // The room id is parts[2] and the post id is parts[4]; "/room/12/post/7" gives
                // room 12 and post 7.
                PostDetailFragment.newInstance(Integer.valueOf(parts[2]), Integer.valueOf(parts[4]), false).showMe();
            } else if (parts.length == 3 && "room".equals(parts[1])) {
                // Any other shape, such as "/room/12/x", matches neither branch and opens nothing.
                ChatFragment.newInstance(Integer.valueOf(parts[2])).showMe();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds rows straight from the fragment's mData; avatar options are sized to post_avatar_size.
     */
    class NoticeAdapter extends RecyclerView.Adapter {
        private Context mContext;
        private List<Notice> mNotices;
        private DisplayImageOptions avatarOptions;

        NoticeAdapter(Context context, List<Notice> notices) {
            mContext = context;
            mNotices = notices;
            avatarOptions = ImageServer.getAvatarDisplayOptions(
                    context.getResources().getDimensionPixelSize(R.dimen.post_avatar_size));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false);
            return new NoticeHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            NoticeHolder noticeHolder = (NoticeHolder) holder;
            final Notice notice = mNotices.get(position);
            // The one who caused the notice, else the user in its snapshot.
            AuthorMeta user = notice.getFrom_user();
            if (user == null && notice.getSnapshot() != null) {
                user = notice.getSnapshot().getUser();
            }
            // Passes a null uri when neither the sender nor the snapshot user is known.
            ImageLoader.getInstance().displayImage(user == null ? null : user.getAvatar(),
                    noticeHolder.avatar, avatarOptions);
            noticeHolder.display.setText(notice.getDisplay());
            // Uses the snapshot's display date when it is present and not empty; otherwise the raw
            // date_created string.
            if (notice.getSnapshot() != null && !TextUtils.isEmpty(notice.getSnapshot().getDate_display())) {
                noticeHolder.date.setText(notice.getSnapshot().getDate_display());
            } else {
                noticeHolder.date.setText(notice.getDate_created());
            }
            noticeHolder.unread.setVisibility(notice.is_read() ? View.GONE : View.VISIBLE);
            noticeHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens only when ClickableCheck.checkClickable allows the tap.
                    if (ClickableCheck.checkClickable()) {
                        openNotice(notice, position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mNotices.size();
        }
    }

    /**
     * Looks up the four row views once, so binding needs no findViewById calls.
     */
    static class NoticeHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView display;
        TextView date;
        View unread;

        NoticeHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.message_avatar);
            display = (TextView) itemView.findViewById(R.id.message_display);
            date = (TextView) itemView.findViewById(R.id.message_date);
            unread = itemView.findViewById(R.id.message_unread);
        }
    }
}
