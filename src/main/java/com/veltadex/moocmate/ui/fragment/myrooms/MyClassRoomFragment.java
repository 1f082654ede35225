/*
 * Shows the user's rooms in a three-column grid inside a pull-to-refresh layout, with a guide
 * image that appears when the list is empty. init builds the views and registers event processors
 * under the MY_CLASSROOM handler key. It also posts a first refresh 500 ms later. A refresh,
 * whether from that post or from a pull, asks RoomServer for the room list. RefreshResponseHandler
 * then rechecks the guide and closes the pull header. Incoming events either recheck the guide or
 * redraw one item or the whole list. onDestroy removes the adapter registration, the handler key
 * and the helper.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.ui.adapter.MyClassRoomsAdapter;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.helper.MainFrameHelper;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;
import com.veltadex.moocmate.ui.widget.pulltorefresh.header.MoocGlassesHeaderView;
import com.veltadex.moocmate.ui.widget.pulltorefresh.util.PtrLocalDisplay;

public class MyClassRoomFragment extends BaseFragment {

    private static final String TAG = "MyClassRoomFragment";
    /**
     * Package-private so the processors and response handlers in this package can redraw the list
     * or read its item count.
     */
    MyClassRoomsAdapter mAdapter;
    PtrFrameLayout mRefreshLayout;
    private RecyclerView mList;
    private MainFrameHelper mainFrameHelper;
    private ImageView guideImage;

    public static MyClassRoomFragment newInstance() {
        return new MyClassRoomFragment();
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_myclassroom;
    }

    /**
     * Redraws the list on every resume so data that changed while the screen was hidden shows up;
     * the null check covers a resume before init has run.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Undoes what init set up: it releases the adapter from RoomServer, removes the MY_CLASSROOM
     * handler and destroys the helper. The null checks allow for a destroy before init ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            RoomServer.getInstance().unregisterJoinedAdapter(mAdapter);
        }
        HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.MY_CLASSROOM);
        if(mainFrameHelper != null) mainFrameHelper.destroy();
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected void init() {
        mainFrameHelper = new MainFrameHelper(this);
        mainFrameHelper.initMainView();
        guideImage = (ImageView) findViewById(R.id.myclassroom_guide);
        mRefreshLayout = (PtrFrameLayout) findViewById(R.id.myclassroom_swiprefreshlayout);
        mList = (RecyclerView) findViewById(R.id.myclassroom_recyclerview);
        mAdapter = new MyClassRoomsAdapter(mActivity);
        // The span count of 3 sets three rooms per row.
        GridLayoutManager layoutManager = new GridLayoutManager(mActivity, 3);
        mList.setLayoutManager(layoutManager);
        mList.setAdapter(mAdapter);
        mList.addItemDecoration(new MyClassRoomsAdapter.ItemDivider(mActivity));

        MoocGlassesHeaderView header = new MoocGlassesHeaderView(mActivity);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT,
                PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        // Adds 15 dp above and 10 dp below the header content, converted to pixels.
        header.setPadding(0, PtrLocalDisplay.dp2px(15),
                0, PtrLocalDisplay.dp2px(10));
        header.setUp(mRefreshLayout);
        mRefreshLayout.setLoadingMinTime(mActivity.getResources().getInteger(R.integer.ptr_loading_min_time));
        mRefreshLayout.setDurationToCloseHeader(mActivity.getResources().getInteger(R.integer.ptr_duration_to_close));
        mRefreshLayout.setHeaderView(header);
        mRefreshLayout.addPtrUIHandler(header);
        // A pull starts RefreshHandler, which calls refresh; the layout's loading minimum time and
        // close duration come from integer resources set just above.
        mRefreshLayout.setPtrHandler(new RefreshHandler(this));
        initHandler();
        // Runs the first load 500 ms after init through RefreshRunnable, which calls the same
        // refresh used by a pull.
        rootView.postDelayed(new RefreshRunnable(this), 500);
    }

    private void initHandler() {
        // The guide event rechecks the guide image, a data update redraws one item or the whole
        // list, and an unread count change redraws the whole list.
        addEventProcessor(HandlerUtil.MessageCode.UPDATE_ROOM_GUIDE, new GuideCheckProcessor(this));
        addEventProcessor(HandlerUtil.MessageCode.UPDATE_DATA, new ItemChangedProcessor(this));
        addEventProcessor(HandlerUtil.MessageCode.UPDATE_UNREAD_MESSAGE_COUNT, new DataChangedProcessor(this));
        // Registers under the key that onDestroy later removes.
        registerEventHandler(HandlerUtil.HandlerKey.MY_CLASSROOM);
    }

    /**
     * Returns at once; the result arrives in RefreshResponseHandler, which rechecks the guide and
     * ends the pull animation.
     */
    final void refresh() {
        RoomServer.getInstance().getMyRoomListForSort(new RefreshResponseHandler(this));
    }

    /**
     * Uses the adapter's current count, so it is only accurate after the adapter has been updated
     * with the latest data.
     */
    final void checkRoomGuide() {
        if (mAdapter.getItemCount() == 0) {
            guideImage.setVisibility(View.VISIBLE);
        } else {
            guideImage.setVisibility(View.GONE);
        }
    }
}
