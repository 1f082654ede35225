/*
 * Runs one form that creates a study room, edits an existing one, or shows a submitted one
 * read-only, chosen by the arguments the two factories store. init fills the category map, and
 * then initView binds the views and, for a room argument, fills and locks fields by flag. One
 * click listener handles the form's own views and the buttons inside the category and
 * avatar-source dialogs it builds. The avatar URL, bitmap and background colour are kept in
 * RoomServer singleton state, which this fragment writes on upload, reads when it builds a request
 * and clears in onDestroyView. Confirm sends a RoomReq through RoomServer and pops the back stack
 * on success.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.ImageUtil;
import com.veltadex.moocmate.core.util.KeyboardUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Course;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.model.request.RoomReq;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.CourseMatchDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CreateNewRoomFragment extends BaseFragment {
    /**
     * These two values are passed as the FLAG_TAG argument, not as activity request codes. With a
     * Room, REQUEST_CREATE_ROOM shows that room read-only, and REQUEST_CHANGE_ROOM_INFO makes it
     * editable except for its name.
     */
    public static final int REQUEST_CREATE_ROOM = 1111;
    public static final int REQUEST_CHANGE_ROOM_INFO = 1110;
    /**
     * The only code passed to startActivityForResult, and the only one onActivityResult acts on.
     */
    private static final int REQUEST_SELECT_AVATAR = 1112;
    private static final String ROOM_CHANGE = "room_change";
    private static final String FLAG_TAG = "flag_tag";
    ImageView avater;
    EditText nameEdit;
    private TextView introdutionText;
    Room mRoom;
    TextView mCourseView;
    private EditText mPlanEditor;
    Course mCourse;
    /**
     * The chosen category key, one of typeMap's keys. It is null until a category button is
     * clicked, and changeRoom then falls back to the room's stored category.
     */
    String typeRoom;
    AlertDialog avaterTypeDialog;
    private AlertDialog roomTypeDialog;
    private TextView typeRoomText;
    private DisplayImageOptions iconOptions;
    /**
     * Maps server category keys to string resource ids. It is used to show a room's category and
     * to build the single tag sent with each request.
     */
    private HashMap<String, Integer> typeMap = new HashMap<>();

    /**
     * No flag is stored, so getInt in initView returns 0, which matches no case, and the form
     * starts blank in create mode.
     */
    public static CreateNewRoomFragment newInstance() {
        Bundle args = new Bundle();
        CreateNewRoomFragment fragment = new CreateNewRoomFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The flag only has an effect when it equals REQUEST_CREATE_ROOM or REQUEST_CHANGE_ROOM_INFO.
     */
    public static CreateNewRoomFragment newInstance(Room room , int falg) {
        Bundle args = new Bundle();
        args.putSerializable(ROOM_CHANGE, room);
        args.putInt(FLAG_TAG, falg);
        CreateNewRoomFragment fragment = new CreateNewRoomFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_create_new_room;
    }

    @Override
    public void onPause() {
        super.onPause();
        // isAdded guards the call, because onPause can run when the fragment is not attached.
        if (isAdded())
            KeyboardUtil.hideKeyboard(nameEdit, mActivity);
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
        return "创建自习室";
    }

    @Override
    protected void init() {
        // Both caches are on, so the room icon loaded in setData can be reused from memory or
        // disk.
        iconOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        typeMap.put("type_art",R.string.type_room_art);
        typeMap.put("type_computer",R.string.type_room_computer);
        typeMap.put("type_ecmanagment",R.string.type_room_ecmanagment);
        typeMap.put("type_extra",R.string.type_room_extra);
        typeMap.put("type_human",R.string.type_room_human);
        typeMap.put("type_language",R.string.type_room_language);
        typeMap.put("type_life",R.string.type_room_life);
        typeMap.put("type_science_tech",R.string.type_room_science_tech);

        // This must run after the map is filled, because initView looks up the room's category in
        // typeMap.
        initView();

    }

    @Override
    public void onStart() {
        super.onStart();
        // The window belongs to the host activity, so the pan mode set here on start is set back
        // to resize in onStop, or other screens would keep it.
        if (mActivity != null)
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mActivity != null)
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void initView() {
        nameEdit = (EditText) findViewById(R.id.name);
        nameEdit.setTextColor(getResources().getColor(R.color.color_000000));
        // Swaps the hint on focus, showing the length limit while typing and the prompt otherwise.
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus){
                    nameEdit.setHint("最多10个字");
                }else{
                    nameEdit.setHint("点此处起个名字");
                }
            }
        });
        findViewById(R.id.online_course_match).setOnClickListener(onClick);
        mCourseView = (TextView) findViewById(R.id.online_course);
        mPlanEditor = (EditText) findViewById(R.id.study_plan);
        findViewById(R.id.room_type).setOnClickListener(onClick);
        typeRoomText = (TextView) findViewById(R.id.room_type_text);
        typeRoomText.setTextColor(getResources().getColor(R.color.color_000000));
        avater = (ImageView) findViewById(R.id.avatar);
        avater.setOnClickListener(onClick);
        introdutionText = (TextView) findViewById(R.id.introdution);
        introdutionText.setTextColor(getResources().getColor(R.color.color_000000));

        findViewById(R.id.confirm).setOnClickListener(onClick);

        // Both factories set arguments, so this is non-null for fragments they build. The no-room
        // factory leaves the flag at 0 and mRoom null, so confirm creates a room.
        if (getArguments()!=null) {
            int request =getArguments().getInt(FLAG_TAG);
            mRoom = (Room) getArguments().getSerializable(ROOM_CHANGE);

            switch (request) {
                case REQUEST_CHANGE_ROOM_INFO:
                    // This case dereferences mRoom without a null check, so the edit flag must
                    // come with a Room.
                    setData(mRoom);
                    if (mRoom.getCategory() != null && typeMap.containsKey(mRoom.getCategory())) {
                        typeRoomText.setText(typeMap.get(mRoom.getCategory()));
                    }
                    // Seeds the shared URL with the current icon, so changeRoom sends the same
                    // icon unless a new upload replaces it.
                    RoomServer.getInstance().setCreateRoomImageUrl(mRoom.getIcon());
                    // A colour of "0" means none is stored, and it is skipped so it isn't parsed
                    // as a colour; a value Color.parseColor rejects keeps setData's fallback.
                    try {
                        if (!mRoom.getBackground_color().equals("0"))
                            avater.setBackgroundColor(Color.parseColor("#" + mRoom.getBackground_color()));
                    } catch (IllegalArgumentException e) {
                    }
                    // Name stays locked while editing, yet changeRoom still sends it and compares
                    // it.
                    nameEdit.setEnabled(false);
                    findViewById(R.id.create_room_hint).setVisibility(View.GONE);
                    break;
                case REQUEST_CREATE_ROOM:
                    // View-only mode: name, category, introduction and avatar are disabled and
                    // confirm is hidden, so nothing can be submitted from this screen.
                    if (mRoom!=null) {
                        setData(mRoom);
                        nameEdit.setEnabled(false);
                        findViewById(R.id.room_type).setEnabled(false);
                        introdutionText.setEnabled(false);
                        avater.setEnabled(false);
                        if (typeMap.containsKey(mRoom.getCategory())) {
                            typeRoomText.setText(typeMap.get(mRoom.getCategory()));
                        }
                        findViewById(R.id.confirm).setVisibility(View.GONE);
                        findViewById(R.id.create_room_hint).setVisibility(View.GONE);
                        findViewById(R.id.create_room_check_hint).setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }

        }

    }
    /**
     * Fills the form from a room. The stored colour is hex without '#', so "24b0f0" becomes
     * "#24b0f0". The course shows its Chinese name when present, otherwise its name, and only when
     * isValid is true.
     */
    private void setData(Room room) {
        nameEdit.setText(room.getName());
        introdutionText.setText(room.getSynopsis());
        try{
            findViewById(R.id.avatar).setBackgroundColor(Color.parseColor("#" + room.getBackground_color()));
        }catch (IllegalArgumentException e){
            // A colour that Color.parseColor rejects falls back to this fixed blue.
            findViewById(R.id.avatar).setBackgroundColor(Color.parseColor("#24b0f0"));
        }
        imageLoader.displayImage(room.getIcon(), avater, iconOptions);
        // mCourse is set even when invalid, so change detection in changeRoom compares against the
        // room's own course id.
        mCourse =room.getAcademy_course_info();
        if (mCourse!=null && mCourse.isValid()) {
            if (TextUtils.isEmpty(mCourse.getChinese_name())) {
                mCourseView.setText(mCourse.getName());
            }else{
                mCourseView.setText(mCourse.getChinese_name());
            }
        }
        mPlanEditor.setText(room.getPlan());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks are ignored. data is read without a check, so a
        // RESULT_OK must carry the image_uri_key extra.
        if (requestCode == REQUEST_SELECT_AVATAR && resultCode == Activity.RESULT_OK){
            final String path = Uri.decode(data.getParcelableExtra("image_uri_key").toString());
            // The picked image is uploaded first, and only the returned URL is stored in
            // RoomServer. That URL is what createRoom requires and what changeRoom sends.
            ImageServer.getInstance().uploadImageToQiniu(mActivity, path, new DefaultBackHandler<String>() {
                @Override
                public void onRequestSuccess(String response) {
                    RoomServer.getInstance().setCreateRoomImageUrl(response);
                    Bitmap bitmap;
                    try {
                        // The preview is built from the local file after upload. An IOException
                        // here is only logged, but the URL is already stored, so the upload still
                        // counts.
                        bitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), Uri.parse(path));
                        // Rounds the bitmap to a square of the avatar background's dimension, for
                        // example 120×120 px if that dimen resolves to 120.
                        int size = getResources().getDimensionPixelSize(R.dimen.create_room_avater_bg_side);
                        Bitmap backBitmap = ImageUtil.getRoundedBitmap(bitmap, size, size);
                        avater.setImageBitmap(backBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRequestError(int statusCode, ErrorData error) {
                    ErrorHelper.getInstance().showErrorMessage("请求失败");
                }

                @Override
                public void onNetError(String errorString) {
                    showShortToast("网络异常");
                }
            });
        }
    }

    /**
     * Serves both the form views and the buttons inside the dialogs, because showRoomTypeDialog
     * and showTypeAvaterDialog register this same listener. Each category case sets typeRoom
     * before setRoomType updates the label.
     */
    View.OnClickListener onClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.online_course_match:
                    showCourseMatchDialog();
                    break;
                case R.id.avatar:
                    showTypeAvaterDialog();
                    break;
                case R.id.type_room_computer:
                    typeRoom="type_computer";
                    setRoomType(R.string.type_room_computer);
                    break;
                case R.id.type_room_ecmanagment:
                    typeRoom="type_ecmanagment";
                    setRoomType(R.string.type_room_ecmanagment);
                    break;
                case R.id.type_room_language:
                    typeRoom="type_language";
                    setRoomType(R.string.type_room_language);
                    break;
                case R.id.type_room_life:
                    typeRoom="type_life";
                    setRoomType(R.string.type_room_life);
                    break;
                case R.id.type_room_science_tech:
                    typeRoom="type_science_tech";
                    setRoomType(R.string.type_room_science_tech);
                    break;
                case R.id.type_room_art:
                    typeRoom="type_art";
                    setRoomType(R.string.type_room_art);
                    break;
                case R.id.type_room_human:
                    typeRoom="type_human";
                    setRoomType(R.string.type_room_human);
                    break;
                case R.id.type_room_extra:
                    typeRoom="type_extra";
                    setRoomType(R.string.type_room_extra);
                    break;
                case R.id.room_type:
                    showRoomTypeDialog();
                    break;
                case R.id.type_avater_picture_in_cache:
                    // These buttons exist only in the dialog built by showTypeAvaterDialog, so
                    // avaterTypeDialog is non-null here.
                    if (avaterTypeDialog.isShowing())
                        avaterTypeDialog.dismiss();
                    new CreateRoomAvaterFragment().showMe();
                    break;
                case R.id.type_avater_picture_in_sdcard:
                    if (avaterTypeDialog.isShowing())
                        avaterTypeDialog.dismiss();
                    Intent intent = SelectImageActivity.setIntentParams(mActivity, SelectImageActivity.SELECT_AVATAR);
                    startActivityForResult(intent, REQUEST_SELECT_AVATAR);
                    break;
                case R.id.confirm:
                    // A Room argument means edit; without one, a new room is created. In view-only
                    // mode confirm is hidden, so this branch is not reached.
                    if (mRoom!=null){
                        changeRoom();
                    }else {
                        createRoom();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds an edit request from the form, falling back to the room's stored values where nothing
     * new was chosen. It sends the request only if some field differs.
     */
    final void changeRoom(){
        if(introdutionText.getText().toString().isEmpty()){
            showShortToast("请填写自习室介绍");
            return;
        }
        RoomReq req=new RoomReq();
        // 0 in RoomServer means no colour was chosen, so the stored string is kept. Otherwise it
        // is masked to 24 bits and printed as six hex digits in lower case: 0xFF24B0F0 gives
        // 0x24B0F0, then "24B0F0", then "24b0f0", the same form setData reads.
        if (RoomServer.getInstance().getCreateRoomBgColor() == 0) {
            req.setBackground_color(mRoom.getBackground_color());
        } else {
            req.setBackground_color(String.format("%06X", 0xFFFFFF & RoomServer.getInstance().getCreateRoomBgColor()).toLowerCase());
        }
        // null means no URL was set, so the room's icon is kept. In edit mode initView has already
        // seeded it with that same icon.
        if (RoomServer.getInstance().getCreateRoomImageUrl()==null){
            req.setIcon(mRoom.getIcon());
        }else {
            req.setIcon(RoomServer.getInstance().getCreateRoomImageUrl());
        }
        if (typeRoom==null){
            typeRoom=mRoom.getCategory();
        }
        // A missing or unknown category leaves the field empty, as on a new room, so one must be
        // picked.
        if (!typeMap.containsKey(typeRoom)) {
            showShortToast("请选择自习室类别");
            return;
        }
        req.setName(nameEdit.getText().toString());
        req.setSynopsis(introdutionText.getText().toString());
        req.setCategory(typeRoom);
        if (mCourse != null) {
            req.setAcademy_course_id(mCourse.getId());
            req.setAcademy_course_info(mCourse);
        }
        req.setPlan(mPlanEditor.getText().toString());
        ArrayList<String> tags = new ArrayList<>();
        // typeRoom is a key of typeMap here, so get never returns null for getString to unbox.
        tags.add(getString(typeMap.get(typeRoom)));
        req.setTags(tags);

        // Compares every field sent with the stored room. If all match, only a toast is shown and
        // no request is made. The id is set only on the request that is actually sent.
        if (req.getName().equals(mRoom.getName()) && req.getSynopsis().equals(mRoom.getSynopsis()) &&
                req.getCategory().equals(mRoom.getCategory()) && req.getIcon().equals(mRoom.getIcon()) &&
                req.getBackground_color().equals(mRoom.getBackground_color()) && req.getAcademy_course_id() == mRoom.getAcademy_course_id() &&
                req.getPlan().equals(mRoom.getPlan())){
            showShortToast("无更改，请更改后保存");
        }else {
            req.setId(mRoom.getId());
            RoomServer.getInstance().editRoom(req, new BackHandler<BaseResponse>() {
                @Override
                public void onRequestSuccess(BaseResponse response) {
                    showShortToast("修改成功");
                    // On success the screen closes, and the shared image URL and bitmap are
                    // cleared so a later form does not reuse them.
                    mActivity.getSupportFragmentManager().popBackStack();
                    RoomServer.getInstance().setCreateRoomImageUrl("");
                    RoomServer.getInstance().setCreateRoomImageBitmap(null);
                }

                @Override
                public void onRequestError(int status, ErrorData error) {
                    showShortToast("修改失败，请从新提交");
                }

                @Override
                public void onNetError(String error) {
                    showShortToast("网络异常，请检查网络");
                }
            });
        }

    }

    /**
     * Checks run in order: avatar URL, name, introduction, category label. The first one that
     * fails shows its toast, and nothing is sent.
     */
    final void createRoom() {
        if(TextUtil.isEmpty(RoomServer.getInstance().getCreateRoomImageUrl())){
            showShortToast("请设置头像");
        }else
        if (TextUtil.isEmpty(nameEdit.getText().toString())) {
            showShortToast("请填写自习室名称");
        } else if(TextUtil.isEmpty(introdutionText.getText().toString())){
            showShortToast("请填写自习室介绍");
        }else if(TextUtil.isEmpty(typeRoomText.getText().toString())){
            showShortToast("请选择自习室类别");
        }else {
            showShortToast("正在提交数据，请稍后");
            RoomReq req = new RoomReq();
            req.setIcon(RoomServer.getInstance().getCreateRoomImageUrl());
            // Same formatting as in changeRoom, but with no fallback: a colour of 0 is sent as
            // "000000".
            req.setBackground_color(String.format("%06X", 0xFFFFFF & RoomServer.getInstance().getCreateRoomBgColor()).toLowerCase());
            req.setName(nameEdit.getText().toString());
            req.setSynopsis(introdutionText.getText().toString());
            req.setCategory(typeRoom);
            req.setPlan(mPlanEditor.getText().toString());
            if (mCourse != null) {
                req.setAcademy_course_id(mCourse.getId());
                req.setAcademy_course_info(mCourse);
            }
            ArrayList<String> tags = new ArrayList<>();
            tags.add(getString(typeMap.get(typeRoom)));
            req.setTags(tags);
            RoomServer.getInstance().createNewRoom(req, new BackHandler<BaseResponse>() {
                @Override
                public void onRequestSuccess(BaseResponse response) {
                    showShortToast("自习室已提交到教务处审核，请耐心等待哦");
                    mActivity.getSupportFragmentManager().popBackStack();
                    RoomServer.getInstance().setCreateRoomImageUrl("");
                    RoomServer.getInstance().setCreateRoomImageBitmap(null);
                }

                @Override
                public void onRequestError(int status, ErrorData error) {
                    // Code 20302 reports a name already in use. Any other error gets a generic
                    // retry message, and a null error shows nothing.
                    if (error!=null){
                        if (error.getCode()==20302){
                            showShortToast("自习室名称已存在");
                        }else{
                            showShortToast("创建失败，请从新提交");
                        }
                    }
                }

                @Override
                public void onNetError(String error) {
                    showShortToast("网络异常，请检查网络");
                }
            });
        }

    }

    @Override
    protected void onBack() {
        // Applies the bitmap and colour held in RoomServer to the avatar only when both are
        // present, with a colour of 0 counting as unset.
        Bitmap bitmap = RoomServer.getInstance().getCreateRoomImageBitmap();
        int color = RoomServer.getInstance().getCreateRoomBgColor();
        if (bitmap != null && color != 0) {
            ((ImageView)findViewById(R.id.avatar)).setImageBitmap(bitmap);
            findViewById(R.id.avatar).setBackgroundColor(color);
        }
    }

    /**
     * Called only from category buttons, which exist only inside roomTypeDialog, so it is non-null
     * here.
     */
    final void setRoomType(int res){
        if (roomTypeDialog.isShowing())
            roomTypeDialog.dismiss();
        typeRoomText.setText(res);
        typeRoomText.setTextColor(mActivity.getResources().getColor(R.color.color_000000));
    }
    /**
     * Inflates a new dialog on each call, with no parent for the view, and routes each category
     * button to onClick.
     */
    final void showRoomTypeDialog() {
        View view= LayoutInflater.from(mActivity).inflate(R.layout.dialog_type_room,null);
        view.findViewById(R.id.type_room_art).setOnClickListener(onClick);
        view.findViewById(R.id.type_room_computer).setOnClickListener(onClick);
        view.findViewById(R.id.type_room_ecmanagment).setOnClickListener(onClick);
        view.findViewById(R.id.type_room_extra).setOnClickListener(onClick);
        view.findViewById(R.id.type_room_human).setOnClickListener(onClick);
        view.findViewById(R.id.type_room_language).setOnClickListener(onClick);
        view.findViewById(R.id.type_room_life).setOnClickListener(onClick);
        view.findViewById(R.id.type_room_science_tech).setOnClickListener(onClick);
        roomTypeDialog = new AlertDialog.Builder(mActivity).setView(view).create();
        roomTypeDialog.show();
    }

    /**
     * Builds a new avatar-source dialog on each call. Its two buttons pick between the
     * cached-avatar screen and the image picker.
     */
    final void showTypeAvaterDialog() {
        View view=LayoutInflater.from(mActivity).inflate(R.layout.dialog_type_avater_create_room,null);
        view.findViewById(R.id.type_avater_picture_in_cache).setOnClickListener(onClick);
        view.findViewById(R.id.type_avater_picture_in_sdcard).setOnClickListener(onClick);
        avaterTypeDialog=new AlertDialog.Builder(mActivity).setView(view).create();
        avaterTypeDialog.show();
    }

    /**
     * The chosen course arrives in the bundle under "course" and replaces mCourse. A non-null
     * course also updates the text, using the same Chinese-name-first rule as setData.
     */
    final void showCourseMatchDialog() {
        CourseMatchDialog matchDialog = new CourseMatchDialog(mActivity);
        matchDialog.setOnItemClickListener(new BaseConfirmDialog.OnButtonClickListener() {
            @Override
            public void onButtonClick(Dialog dialog, Bundle bundle) {
                dialog.dismiss();
                mCourse = (Course) bundle.getSerializable("course");
                if (mCourse!=null) {
                    if (TextUtils.isEmpty(mCourse.getChinese_name())){
                        mCourseView.setText(mCourse.getName());
                    }else
                        mCourseView.setText(mCourse.getChinese_name());
                }
            }
        });
        matchDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets all three shared RoomServer values, so the next instance of this form starts
        // without the previous avatar or colour.
        RoomServer.getInstance().setCreateRoomImageUrl(null);
        RoomServer.getInstance().setCreateRoomImageBitmap(null);
        RoomServer.getInstance().setCreateRoomBgColor(0);
    }
}
