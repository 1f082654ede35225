/*
 * Shows one study room's details: its icon on a coloured background, name, synopsis, member count
 * and linked course, with actions to list members, share, exit, edit the room, open the course
 * page and toggle notices. The room id comes in through the arguments set by newInstance. init
 * finds the views and wires the ripple wrappers, then initData takes the Room from RoomServer's
 * lookup, or fetches it when the lookup returns null. bindData fills the views and runs again on
 * resume and on back. The notice switch is read from RoomServer once in init and written back on
 * each toggle.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleConfirmDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.browser.BrowserFragment;
import com.veltadex.moocmate.ui.widget.RippleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ClassRoomInfoFragment extends BaseFragment {

    private static final String TAG = ClassRoomInfoFragment.class.getSimpleName();

    private ImageView roomIcon;
    private TextView roomName;
    private TextView roomDescription;
    private TextView roomMateCount;
    private TextView mCourseInfo;

    View exitRoom;
    View classMember;
    View shareRoom;

    /**
     * Read from the "room_id" argument in initData; stays 0 when the fragment has no arguments.
     */
    int mRoomID;

    private DisplayImageOptions iconOptions;

    private ImageView switchThumb;
    private ImageView swithTrack;
    private View noticeSwitch;
    /**
     * Local copy of this room's notice setting, shown by updateSwitchStatus and saved through
     * RoomServer when toggled.
     */
    boolean noticeStatus;

    /**
     * Null until the lookup or the fetch in initData yields a room; bindData does nothing while it
     * is null.
     */
    Room mRoom;

    /**
     * Stores the id under "room_id", the same key initData reads back.
     */
    public static ClassRoomInfoFragment newInstance(int roomID) {
        ClassRoomInfoFragment fragment = new ClassRoomInfoFragment();
        Bundle args = new Bundle();
        args.putInt("room_id", roomID);
        fragment.setArguments(args);
        return fragment;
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
    public void onResume() {
        super.onResume();
        if (mRoom != null)
            roomMateCount.setText(mRoom.getMembers_count() + "人");
        // Rebinding on resume refreshes every view from mRoom's current fields, not just the
        // member count set above.
        bindData();
    }

    @Override
    protected String getTitle() {
        // Shown as the title until a room is known; bindData then sets the room's name through
        // setTitle.
        return mRoom != null ? mRoom.getName() : "自习室信息";
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_class_room_info;
    }

    @Override
    protected void init() {
        // iconOptions must exist before initData runs below, because initData can call bindData,
        // which loads the icon with these options, synchronously.
        initImageLoader();
        roomIcon = (ImageView) rootView.findViewById(R.id.room_icon);
        roomName = (TextView) rootView.findViewById(R.id.room_name);
        roomDescription = (TextView) rootView.findViewById(R.id.room_description);
        roomMateCount = (TextView) rootView.findViewById(R.id.room_mate_count);
        exitRoom = rootView.findViewById(R.id.exit_room);
        classMember = rootView.findViewById(R.id.class_member);
        shareRoom = rootView.findViewById(R.id.share_room);

        mCourseInfo = (TextView) findViewById(R.id.room_course_name);

        ((RippleView) findViewById(R.id.exit_room_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {
            @Override
            public void onRippleDone(View rippleView) {
                exitRoom.performClick();
            }
        });

        ((RippleView) findViewById(R.id.share_room_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {
            @Override
            public void onRippleDone(View rippleView) {
                shareRoom.performClick();
            }
        });

        ((RippleView) findViewById(R.id.class_member_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {
            @Override
            public void onRippleDone(View rippleView) {
                classMember.performClick();
            }
        });

        ((RippleView) findViewById(R.id.class_info_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {
            @Override
            public void onRippleDone(View rippleView) {
                // Opens the room editor in change-info mode; bindData shows this row only when the
                // room is_deputy.
                CreateNewRoomFragment.newInstance(mRoom, CreateNewRoomFragment.REQUEST_CHANGE_ROOM_INFO).showMe();
            }
        });

        ((RippleView) findViewById(R.id.class_course_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {
            @Override
            public void onRippleDone(View rippleView) {
                // The course page opens only when the room has course info that reports itself
                // valid; otherwise the tap is ignored.
                if (mRoom != null && mRoom.getAcademy_course_info() != null && mRoom.getAcademy_course_info().isValid()) {
                    BrowserFragment.newInstance(mRoom.getAcademy_course_info().getUrl()).showMe();
                }
            }
        });

        // Must run before the notice switch is read below, since checkNoticeSwitch uses the
        // mRoomID that initData sets.
        initData();

        switchThumb = (ImageView) rootView.findViewById(R.id.settings_msg_reminder_switch_thumb);
        swithTrack = (ImageView) rootView.findViewById(R.id.settings_msg_reminder_switch_track);
        noticeSwitch = findViewById(R.id.notice_switch);

        noticeSwitch.setOnClickListener(onClick);

        noticeStatus = RoomServer.getInstance().checkNoticeSwitch(mRoomID);

        updateSwitchStatus();
    }

    /**
     * Draws the switch by hand: each call builds new thumb layout params of the dimension size,
     * centred vertically and aligned to the track's right edge when on or its left edge when off,
     * and swaps both track and thumb images to match.
     */
    final void updateSwitchStatus() {
        int thumbSize = mActivity.getResources().getDimensionPixelSize(R.dimen.classroom_info_switch_thumb_size);
        if (noticeStatus) {
            swithTrack.setImageResource(R.drawable.icon_switch_bg_on);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbSize, thumbSize);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            switchThumb.setLayoutParams(params);
            switchThumb.setImageResource(R.drawable.icon_switch_btn_on);
        } else {
            swithTrack.setImageResource(R.drawable.icon_switch_bg_off);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbSize, thumbSize);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            switchThumb.setLayoutParams(params);
            switchThumb.setImageResource(R.drawable.icon_switch_btn_off);
        }
    }

    /**
     * Tries RoomServer's lookup first and binds straight away on a hit. On a miss it asks
     * RoomServer again with the true flag and a callback that stores the room and binds it when
     * the request succeeds. Without arguments nothing is set or bound.
     */
    private void initData() {
        if (getArguments() != null) {
            mRoomID = getArguments().getInt("room_id");
            mRoom = RoomServer.getInstance().getRoomByID(mRoomID);
            if (mRoom == null) {
                RoomServer.getInstance().getRoomByID(true, mRoomID, new DefaultBackHandler<Room>() {
                    @Override
                    public void onRequestSuccess(Room room) {
                        super.onRequestSuccess(room);
                        mRoom = room;
                        bindData();
                    }
                });
            } else {
                bindData();
            }
        }
    }

    @Override
    protected void onBack() {
        // Rebinds when returning to this page so the views match mRoom's current fields.
        super.onBack();
        bindData();
    }

    /**
     * Copies mRoom's fields into the views and attaches the action listeners; it is called from
     * several places and does nothing while mRoom is null.
     */
    final void bindData() {
        if (mRoom != null) {
            setTitle(mRoom.getName());
            // The icon view's background must be a GradientDrawable, or this cast throws; its
            // colour is set below.
            GradientDrawable background = (GradientDrawable) roomIcon.getBackground();

            imageLoader.displayImage(mRoom.getIcon(), roomIcon, iconOptions);
            // A colour of "0" leaves the background as it is. Otherwise the stored value lacks the
            // hash, so "24b0f0" is parsed as "#24b0f0", and any value Color.parseColor rejects
            // falls back to the color_24b0f0 resource.
            if (background != null && !mRoom.getBackground_color().equals("0")) {

                roomIcon.invalidate();

                try {
                    background.setColor(Color.parseColor("#" + mRoom.getBackground_color()));
                } catch (IllegalArgumentException e) {
                    background.setColor(mActivity.getResources().getColor(R.color.color_24b0f0));
                }

            }

            roomName.setText(mRoom.getName());
            roomDescription.setText(mRoom.getSynopsis());
            // Member count followed by the "人" suffix, for example 12 becomes "12人".
            roomMateCount.setText(mRoom.getMembers_count() + "人");


            // Prefers the course's Chinese name and falls back to its plain name when that is
            // empty; "无" is shown when there is no valid course.
            if (mRoom.getAcademy_course_info() != null && mRoom.getAcademy_course_info().isValid()) {
                if (TextUtils.isEmpty(mRoom.getAcademy_course_info().getChinese_name()))
                    mCourseInfo.setText(mRoom.getAcademy_course_info().getName());
                else
                    mCourseInfo.setText(mRoom.getAcademy_course_info().getChinese_name());
            } else {
                mCourseInfo.setText("无");
            }

            // The listeners are attached here, not in init, so these actions only respond once a
            // room is bound; calling bindData again just replaces them.
            exitRoom.setOnClickListener(onClick);
            shareRoom.setOnClickListener(onClick);
            classMember.setOnClickListener(onClick);


            // Deputies get the edit icon and edit row and lose the exit row. The else branch hides
            // the edit controls and leaves exit's visibility unchanged.
            if (mRoom.is_deputy()) {
                exitRoom.setVisibility(View.GONE);
                findViewById(R.id.room_edit).setVisibility(View.VISIBLE);
                findViewById(R.id.class_info_ripple).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.room_edit).setVisibility(View.GONE);
                findViewById(R.id.class_info_ripple).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared handler for the member, share and exit rows, which bindData wires, and for the notice
     * switch, which init wires.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.class_member:
                    ClassRoomMemberFragment.newInstance(mRoom).showMe();
                    // Sends an analytics event carrying the room id as a string.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("room_id", String.valueOf(mRoomID));
                    MobclickAgent.onEvent(mActivity, "to_member_list", map);
                    break;
                case R.id.share_room:
                    ShareClassroomFragment.newInstance(mRoomID).showMe();
                    break;
                case R.id.exit_room:
                    // Asks for confirmation first. Quitting happens only through the red positive
                    // button; the negative button is given a null listener.
                    new SimpleConfirmDialog(mActivity, mActivity.getString(R.string.dialog_text_confirm_quit_room))
                            .setNegativeButton(null)
                            .setPositiveButtonRed(mActivity.getString(R.string.dialog_pos_quit),
                                    new BaseConfirmDialog.OnButtonClickListener() {
                                        @Override
                                        public void onButtonClick(Dialog dialog, Bundle extras) {
                                            dialog.dismiss();
                                            // The dialog closes before the request, and the page
                                            // leaves only if the quit request succeeds.
                                            RoomServer.getInstance().quitClassroom(mRoomID, new DefaultBackHandler<BaseResponse>() {
                                                @Override
                                                public void onRequestSuccess(BaseResponse response) {
                                                    // leave both this page and the room page behind it
                                                    mActivity.getSupportFragmentManager().popBackStack();
                                                    mActivity.getSupportFragmentManager().popBackStack();
                                                }
                                            });
                                        }
                                    })
                            .show();
                    break;
                case R.id.notice_switch:
                    // Flips the local flag, saves it for this room and redraws the switch, in that
                    // order, so the view always shows the saved state.
                    noticeStatus = !noticeStatus;
                    RoomServer.getInstance().setNoticeSwitch(mRoomID, noticeStatus);
                    updateSwitchStatus();

                    // Prints the stored "NOTICE_LIST" preference to standard output after each
                    // toggle.
                    System.out.println(" json == " + SPUtil.getInstance().getString("NOTICE_LIST"));
                    break;
            }
        }
    };

    /**
     * Room icons are cached both in memory and on disk, so rebinding on resume or back can reuse a
     * loaded image.
     */
    private void initImageLoader() {
        iconOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

}
