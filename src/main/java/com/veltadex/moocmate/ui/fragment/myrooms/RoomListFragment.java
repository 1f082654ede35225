/*
 * Shows a paged list of study rooms in a RecyclerView, with a top bar whose create button appears
 * only for the ALL list type. Loading goes through RoomServer.getRoomList: refresh passes true and
 * loadMore passes false, and the callbacks here only clear an in-flight flag and reset the list
 * footer. An UPDATE_DATA message delivered under the ROOM_LIST handler key refreshes any list
 * whose type is not ALL. When the fragment is destroyed, the adapter is unregistered from
 * RoomServer and the handler is removed. The list type must be set before init runs, because init
 * reads it for the divider and the top bar.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.adapter.ClassRoomListAdapter;
import com.veltadex.moocmate.ui.adapter.FooterHolder;
import com.veltadex.moocmate.ui.fragment.BaseFragment;

import java.util.List;

/**
 * 自习室列表 fragment
 */
public class RoomListFragment extends BaseFragment {

    private RecyclerView mList;
    private Handler mHandler;
    private FrameLayout mGuideView;
    final private static String TAG = "RoomListFragment";

    public static RoomListFragment newInstance() {
        RoomListFragment fragment = new RoomListFragment();
        return fragment;
    }

    /**
     * Sets the type before the fragment is shown, so init sees it; the no-argument factory keeps
     * the ALL default.
     */
    public static RoomListFragment newInstance(ClassRoomListType type) {
        RoomListFragment fragment = new RoomListFragment();
        fragment.setRoomListType(type);
        return fragment;
    }

    @Override
    protected void onAnimationDone() {
        // The first load starts from this BaseFragment callback rather than from init.
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks every row as changed so that visible rows rebind when the fragment starts again;
        // the null check covers a start before init has built the adapter.
        if (mAdapter != null) {
            mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            // Removing both the adapter registration and the handler stops RoomServer and
            // HandlerUtil from reaching this destroyed fragment.
            RoomServer.getInstance().unregisterRoomListAdapter(mAdapter);
        }
        HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.ROOM_LIST);
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_room_list;
    }

    @Override
    protected void init() {

        mList = (RecyclerView) findViewById(R.id.recyclerview_roomlist);
        mAdapter = new ClassRoomListAdapter(mActivity);
        LinearLayoutManager manager = new LinearLayoutManager(mActivity);
        mList.setLayoutManager(manager);
        mList.setAdapter(mAdapter);
        // The divider is built from mRoomListType, which is why the type has to be set before
        // init.
        mList.addItemDecoration(new ClassRoomListAdapter.ItemDivider(mActivity, mRoomListType));
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int currentFirstVisibleItem = manager.findFirstCompletelyVisibleItemPosition();
                int currentLastVisibleItem = manager.findLastVisibleItemPosition();
                // With 20 items, a first fully visible position of 3 and a last visible position
                // of 19 trigger loadMore once scrolling stops. A list that still shows position 0
                // fully never pages, even when its last item is on screen.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && currentFirstVisibleItem > 0
                        && currentLastVisibleItem == mAdapter.getItemCount() - 1) {
                    loadMore();
                }
            }
        });
        TextView textTitle = (TextView) findViewById(R.id.topbar_text);
        // The title is fixed text here and does not come from the type's getName.
        textTitle.setText("全部自习室");
        findViewById(R.id.topbar_btn_icon).setVisibility(View.GONE);
        if (mRoomListType == ClassRoomListType.ALL) {
            findViewById(R.id.topbar_btn_text).setVisibility(View.VISIBLE);
            TextView textbtn = (TextView) findViewById(R.id.topbar_btn_text);
            textbtn.setText("创建");
            findViewById(R.id.topbar_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag allows only one checked-room request at a time, and each of the
                    // three callbacks clears it.
                    if (!isgetCheckedRoom) {
                        isgetCheckedRoom = true;
                        RoomServer.getInstance().getCheckedRoom(new BackHandler<List<Room>>() {
                            @Override
                            public void onRequestSuccess(List<Room> response) {
                                isgetCheckedRoom = false;
                                // An empty result opens a blank create page. Otherwise the first
                                // returned room is passed along with REQUEST_CREATE_ROOM.
                                if (response.size() <= 0) {

                                    CreateNewRoomFragment.newInstance().showMe();
                                } else {

                                    CreateNewRoomFragment.newInstance(response.get(0), CreateNewRoomFragment.REQUEST_CREATE_ROOM).showMe();
                                }
                            }

                            @Override
                            public void onRequestError(int errCode, ErrorData errData) {
                                // A request error only clears the flag and shows the user nothing.
                                isgetCheckedRoom = false;

                            }

                            @Override
                            public void onNetError(String msg) {
                                isgetCheckedRoom = false;
                                showShortToast("网络连接失败，请检查网络");
                            }
                        });
                    } else {
                        // A second tap during a pending request only shows a toast.
                        showShortToast("正在加载审核自习室，请稍后");
                    }
                }
            });
        }
        rootView.findViewById(R.id.topbar_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon pops this fragment off the activity's back stack.
                mActivity.getSupportFragmentManager().popBackStack();
            }
        });

        initHandler();
    }

    private void initHandler() {

        addEventProcessor(HandlerUtil.MessageCode.UPDATE_DATA, new EventProcessor() {
            @Override
            public void process(Message msg) {
                // The ALL list ignores UPDATE_DATA and reloads only when it is first shown.
                if (mRoomListType != ClassRoomListType.ALL)
                    refresh();
            }
        });
        // Registration comes after the processor is added, so the handler has its UPDATE_DATA
        // processor from the start.
        registerEventHandler(HandlerUtil.HandlerKey.ROOM_LIST);
    }

    /**
     * True while a loadMore request is pending, and cleared in that request's onResponse.
     */
    boolean flying;

    final void refresh() {
        // Passes true for a refresh with an empty callback; refresh neither reads nor sets flying.
        RoomServer.getInstance().getRoomList(true, new DefaultBackHandler<BaseResponse>() {
            @Override
            public void onResponse() {
            }
        });
    }

    boolean isgetCheckedRoom = false;

    final void loadMore() {
        // The flying check drops repeated scroll-end triggers while a page is loading, and the
        // footer shows loading until onResponse switches it back to none.
        if (!flying) {
            flying = true;
            mAdapter.setFooterMode(FooterHolder.FOOTER_LOADING);
            RoomServer.getInstance().getRoomList(false, new DefaultBackHandler<BaseResponse>() {
                @Override
                public void onResponse() {
                    flying = false;
                    mAdapter.setFooterMode(FooterHolder.FOOTER_NONE);
                }
            });
        }
    }

    /**
     * Room categories; ALL means the unfiltered list, and each other value names one category.
     */
    public enum ClassRoomListType {

        // @formatter:off
        ALL,
        COMPUTER_SCIENCE,
        SCIENCE_AND_ENGINEERING,
        ECONOMIC_MANAGEMENT,
        ART_AND_DESIGN,
        HUMANITIES_AND_SOCIAL_SCIENCE,
        LANGUAGES,
        STUDY_ABROAD,
        OTHER;
        // @formatter:on

        public final String getName(Context ctx) {
            // Maps each constant to its string resource; the default branch gives ALL's string for
            // any constant that has no case.
            String ret;
            switch (this) {
                case ALL:
                    ret = ctx.getString(R.string.frag_room_list);
                    break;
                case COMPUTER_SCIENCE:
                    ret = ctx.getString(R.string.type_room_computer);
                    break;
                case SCIENCE_AND_ENGINEERING:
                    ret = ctx.getString(R.string.type_room_science_tech);
                    break;
                case ECONOMIC_MANAGEMENT:
                    ret = ctx.getString(R.string.type_room_ecmanagment);
                    break;
                case ART_AND_DESIGN:
                    ret = ctx.getString(R.string.type_room_art);
                    break;
                case HUMANITIES_AND_SOCIAL_SCIENCE:
                    ret = ctx.getString(R.string.type_room_human);
                    break;
                case LANGUAGES:
                    ret = ctx.getString(R.string.type_room_language);
                    break;
                case STUDY_ABROAD:
                    ret = ctx.getString(R.string.type_room_life);
                    break;
                case OTHER:
                    ret = ctx.getString(R.string.type_room_extra);
                    break;
                default:
                    ret = ctx.getString(R.string.frag_room_list);
            }
            return ret;
        }

        public final String getQueryTag(Context ctx) {
            // ALL yields null and every other type yields its getName text, so the query tag
            // always equals the displayed category name.
            String ret;
            switch (this) {
                case ALL:
                    ret = null;
                    break;
                default:
                    ret = getName(ctx);
                    break;
            }
            return ret;
        }
    }

    /**
     * Defaults to ALL, so the no-argument factory produces the full list with the create button.
     */
    ClassRoomListType mRoomListType = ClassRoomListType.ALL;

    public void setRoomListType(ClassRoomListType type) {
        mRoomListType = type;
    }

    /**
     * Null until init runs, which is why onStart and onDestroy check it first.
     */
    ClassRoomListAdapter mAdapter;

}
