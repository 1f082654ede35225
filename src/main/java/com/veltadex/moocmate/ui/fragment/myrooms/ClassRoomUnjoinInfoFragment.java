/*
 * Shows a room's details and lets the user join it or enter its chat, reading the room from the
 * fragment arguments. init builds the image options and, when a room is present, initView fills
 * the avatar, name, synopsis, first deputy, member count, related course and the post and join
 * links. For a member, the join button opens ChatFragment directly. Otherwise it first calls
 * RoomServer.joinClassroom and, on success, marks the room as joined before opening the chat.
 * onResume relabels the button from the same member flag, so it reads as an enter button when the
 * user comes back.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.ImageUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.veltadex.moocmate.ui.widget.RippleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ClassRoomUnjoinInfoFragment extends BaseFragment {
    private static final String Room_Info="room_info";
    ImageView avaterImageView;
    private TextView titleTextView;
    private TextView intorductionTextView;
    private TextView classLeaderTextView;
    private TextView classMemberTextView;

    private TextView mCourseRelative;

    RelativeLayout seePostLayout;
    Button joinBtn;
    private DisplayImageOptions options;
    /**
     * The room read from the arguments; a successful join changes its member flag, which onResume
     * and the join button read again.
     */
    Room roomData;

    public ClassRoomUnjoinInfoFragment() {
    }

    public static ClassRoomUnjoinInfoFragment newInstance(Room room) {
        Bundle args = new Bundle();
        args.putSerializable(Room_Info, room);
        ClassRoomUnjoinInfoFragment fragment = new ClassRoomUnjoinInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_class_room_unjoin_info;
    }

    @Override
    protected void init() {
        roomData = (Room) getArguments().getSerializable(Room_Info);

        // Loaded icons are cached in memory and on disk, so showing the same room again can reuse
        // them.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        // Without a room nothing is bound and the layout keeps its default views.
        if (roomData != null) {
            initView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers coming back to this screen after a join has marked the room as a member; a
        // non-member keeps the layout's label.
        if (roomData.is_member()) {
            joinBtn.setText("进入自习室");
            joinBtn.invalidate();
        }
    }

    @Override
    public Config getConfig() {
        Config.Builder builder = new Config.Builder()
                .hasToolbar(true)
                .hasToolbarShadow(true);
        return builder.build();
    }

    @Override
    protected String getTitle() {
        return "自习室信息";
    }

    private void initView() {
        avaterImageView = (ImageView) findViewById(R.id.avater);
        // "0" means no custom colour; any other value is hex digits without the leading '#'.
        // A value that Color.parseColor rejects, such as an empty one, keeps the layout's colour.
        if(!roomData.getBackground_color().equals("0")){
            try {
                avaterImageView.setBackgroundColor(Color.parseColor("#"+roomData.getBackground_color()));
            } catch (IllegalArgumentException e) {
            }
        }
        // loadImage delivers a bitmap instead of binding to a view, so the bitmap is rounded and
        // set by hand; start, failure and cancel leave the avatar as laid out.
        ImageLoader.getInstance().loadImage(roomData.getIcon(), options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // The load finishes asynchronously, so a fragment removed in the meantime does
                // nothing and never reads resources without an activity.
                if (!isAdded() || getActivity() == null) return;
                // The bitmap is rounded to a square whose side is the avatar background size in
                // pixels, taken from a dimension resource.
                int side = getActivity().getResources().getDimensionPixelSize(R.dimen.create_room_avater_bg_side);
                Bitmap bp = ImageUtil.getRoundedBitmap(bitmap, side, side);
                avaterImageView.setImageBitmap(bp);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
        titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(roomData.getName());
        intorductionTextView = (TextView) findViewById(R.id.introdution);
        intorductionTextView.setText(TextUtil.blankFilter(roomData.getSynopsis()));
        classLeaderTextView = (TextView) findViewById(R.id.classleader);
        // Only the first deputy's nickname is shown; with no deputies the field keeps its layout
        // text.
        if (roomData.getDeputies().size() > 0)
            classLeaderTextView.setText(roomData.getDeputies().get(0).getUser().getNickname());
        classMemberTextView = (TextView) findViewById(R.id.member);
        // The count is followed by the 人 suffix, so a room of 12 members shows 12人.
        classMemberTextView.setText(roomData.getMembers_count() + "人");
        seePostLayout = (RelativeLayout) findViewById(R.id.class_see_post);
        seePostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostListFragment.newInstance(roomData.getId()).showMe();
            }
        });
        RippleView view = (RippleView)findViewById(R.id.class_post);
        // Finishing the ripple clicks the post row, so both views open the same PostListFragment
        // for this room's id.
        view.setOnRippleListener(new RippleView.OnRippleListener() {
            @Override
            public void onRippleDone(View rippleView) {
                seePostLayout.performClick();
            }
        });
        joinBtn = (Button) findViewById(R.id.class_join_btn);
        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Members go straight to the chat and no request is sent.
                if (roomData.is_member()) {
                    //启动聊天界面
                    ChatFragment.newInstance(roomData.getId()).showMe();
                    return;
                }
                RoomServer.getInstance().joinClassroom(roomData.getId(), new DefaultBackHandler<BaseResponse>() {
                    @Override
                    public void onRequestSuccess(BaseResponse data) {
                        super.onRequestSuccess(data);
                        // The flag is set locally, so later presses and onResume treat the room as
                        // joined without fetching it again.
                        roomData.setIs_member(true);
                        //启动聊天界面
                        ChatFragment.newInstance(roomData.getId()).showMe();
                        joinBtn.setText("进入自习室");
                    }
                });



            }
        });

        mCourseRelative = (TextView)findViewById(R.id.course_relative);
        // A course link is shown only when course info exists and reports isValid; otherwise the
        // field reads 无 and gets no click handler.
        if(roomData.getAcademy_course_info() != null
                && roomData.getAcademy_course_info().isValid())
        {
            // The Chinese name is preferred, and the plain name is used when it is null or empty,
            // since TextUtils.isEmpty treats both alike.
            if(TextUtils.isEmpty(roomData.getAcademy_course_info().getChinese_name())){
                mCourseRelative.setText(roomData.getAcademy_course_info().getName());
            }else
            {
                mCourseRelative.setText(roomData.getAcademy_course_info().getChinese_name());
            }
            findViewById(R.id.course_relative_click).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The course info is read again at click time, and its URL opens in
                    // BrowserFragment.
                    BrowserFragment.newInstance(roomData.getAcademy_course_info().getUrl()).showMe();
                }
            });
        }else {
            mCourseRelative.setText("无");
        }
    }
}
