/*
 * Screen for building a room icon: a preview icon on a colored background. Separate listener
 * classes each hold this fragment and write its package-private fields. ColorChangeListener sets
 * colorBg, and the icon click opens a picker dialog whose entries set selectAvaterNumber and
 * selectAvaterImageId. The upload button turns the selected drawable into a bitmap and uploads it.
 * UploadCallback then stores the result and the color in RoomServer and pops the screen. isUp
 * keeps a second upload from starting while one is still running.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.widget.ColorPick.ColorPicker;

public class CreateRoomAvaterFragment extends BaseFragment {

    private ColorPicker colorPicker;

    /**
     * Views looked up in init; they stay null until init has run.
     */
    RelativeLayout avaterBg;
    ImageView avaterIcon;
    /**
     * The default pair (electron drawable, index 0) matches the first case in
     * AvaterItemClickListener, so the first dialog marks entry 0. UploadClickListener skips the
     * upload only when this id is 0.
     */
    int selectAvaterImageId = R.drawable.room_avater_electron;
    int selectAvaterNumber = 0;
    /**
     * Replaced by a new dialog on every call to showAvaterIconDialog; AvaterItemClickListener
     * dismisses whichever one is current.
     */
    AlertDialog avaterSelectDialog;
    /**
     * 0 means no color was picked; on a successful upload UploadCallback replaces 0 with a fixed
     * default.
     */
    int colorBg;
    /**
     * Set to true by UploadClickListener before an upload starts, and set back to false by each
     * UploadCallback outcome, whether success, request error or network error.
     */
    boolean isUp = false;

    public static CreateRoomAvaterFragment newInstance() {
        // Sets an empty argument Bundle; init reads nothing from it.
        Bundle bundle = new Bundle();
        CreateRoomAvaterFragment fragment = new CreateRoomAvaterFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_create_room_avater;
    }

    @Override
    protected void init() {
        TextView titleText = (TextView) findViewById(R.id.topbar_text);
        titleText.setText("创建头像");
        findViewById(R.id.topbar_btn).setVisibility(View.GONE);
        findViewById(R.id.topbar_icon).setOnClickListener(new BackClickListener(this));

        avaterBg = (RelativeLayout) findViewById(R.id.create_room_avater);

        colorPicker = (ColorPicker) findViewById(R.id.create_room_select_color);
        colorPicker.setOnColorChangedListener(new ColorChangeListener(this));

        avaterIcon = (ImageView) findViewById(R.id.create_room_avater_icon);
        avaterIcon.setOnClickListener(new AvaterIconClickListener(this));

        findViewById(R.id.create_room_avater_button).setOnClickListener(new UploadClickListener(this));
    }

    /**
     * Inflates a fresh content view on every call. Because of this, only the current selection
     * carries a visible marker and markers from earlier dialogs do not carry over. Every entry
     * shares the single onClickListener.
     */
    final void showAvaterIconDialog() {
        View contentView= LayoutInflater.from(mActivity).inflate(R.layout.list_avater_icon_create_room, null);
        contentView.findViewById(R.id.create_room_avater_item_electron).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_art).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_chemistory).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_computer).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_economy).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_education).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_energy).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_extra).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_food).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_human).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_law).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_life).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_math).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_medicine).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_music).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_physics).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_writing).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_psychology).setOnClickListener(onClickListener);
        contentView.findViewById(R.id.create_room_avater_item_project).setOnClickListener(onClickListener);
        // mark the currently selected item
        ViewGroup viewGroup = (ViewGroup) ((ViewGroup)contentView).getChildAt(selectAvaterNumber);
        // This assumes the root's child at selectAvaterNumber is a ViewGroup whose second child is
        // the selection marker. The index must therefore stay within the root's child count, which
        // is 0 to 18 for the values AvaterItemClickListener writes.
        viewGroup.getChildAt(1).setVisibility(View.VISIBLE);

        avaterSelectDialog = new AlertDialog.Builder(mActivity).setView(contentView).create();
        avaterSelectDialog.show();
    }

    /**
     * An instance field initializer, so it runs during construction, before init or any dialog can
     * use it. One listener serves all entries and tells them apart by view id.
     */
    View.OnClickListener onClickListener = new AvaterItemClickListener(this);

}
