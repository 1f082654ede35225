/*
 * Hosts image picking in three modes. Callers build the launch intent with setIntentParams, which
 * packs the mode and a preselected Uri list into extras. onCreate copies these into fields that
 * fragments read through the getters. Fragments navigate by posting messages to the handler
 * registered under SELECT_IMAGE_ACTIVITY, which swaps in the clip or detail fragment on the back
 * stack. setResult writes the selection back into the launching intent.
 */
package com.veltadex.moocmate.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.EventHandler;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.ui.fragment.images.ClipAvatarFragment;
import com.veltadex.moocmate.ui.fragment.images.SelectImageDetailFragment;
import com.veltadex.moocmate.ui.fragment.images.SelectImageFragment;

import java.util.ArrayList;

public class SelectImageActivity extends FragmentActivity {

    private static final String TAG = SelectImageActivity.class.getSimpleName();

    public static final String IMAGE_LIST_URI_KEY = "image_list_uri_key";
    public static final String IMAGE_INDEX_KEY = "image_index_key";
    public static final String IMAGE_URI_KEY = "image_uri_key";
    public static final String SELECT_MODE_KEY = "select_mode_key";
    /**
     * Only SELECT_IMAGES is told apart here; every other mode returns a single Uri.
     */
    public static final int SELECT_AVATAR = 0x16;
    public static final int SELECT_IMAGES = 0x0B;
    public static final int SELECT_QRCODE = 0x21;

    /**
     * The same list object that getSelectImages hands out, so setResult sends whatever it holds at
     * that moment.
     */
    private ArrayList<Uri> mSelectImages;
    private int mSelectMode;

    public static Intent setIntentParams(Context context, int selectMode, ArrayList<Uri> selectImages){
        Intent intent = new Intent(context, SelectImageActivity.class);
        Bundle bundle = new Bundle();
        // A null selection becomes an empty list, so onCreate always reads a list.
        bundle.putParcelableArrayList(IMAGE_LIST_URI_KEY, selectImages==null? new ArrayList<Uri>():selectImages);
        bundle.putInt(SELECT_MODE_KEY, selectMode);
        intent.putExtras(bundle);
        return intent;
    }

    public static Intent setIntentParams(Context context, int selectMode){
        return setIntentParams(context, selectMode, new ArrayList<Uri>());
    }

    public static Intent setIntentParams(Context context, ArrayList<Uri> selectImages){
        return setIntentParams(context, SELECT_IMAGES, selectImages);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image);

        Intent intent = getIntent();
        // Expects the extras written by setIntentParams.
        mSelectImages = intent.getExtras().getParcelableArrayList(IMAGE_LIST_URI_KEY);
        mSelectMode = intent.getExtras().getInt(SELECT_MODE_KEY);

        initMainFragment();
        initHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the handler that initHandler added, so posted messages stop reaching this
        // activity.
        HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.SELECT_IMAGE_ACTIVITY);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    public void setResult() {
        Intent intent = getIntent();
        // Multi-image mode returns the whole list. Other modes return element 0, so the list must
        // hold at least one Uri by then.
        if (mSelectMode == SELECT_IMAGES) {
            intent.putParcelableArrayListExtra(IMAGE_LIST_URI_KEY, mSelectImages);
        }else{
            intent.putExtra(IMAGE_URI_KEY, mSelectImages.get(0));
        }
        setResult(RESULT_OK, intent);
    }

    public ArrayList<Uri> getSelectImages() {
        return mSelectImages;
    }

    public int getSelectMode(){
        return mSelectMode;
    }

    private void initMainFragment() {
        // A recreated activity gets its fragments back from the saved state.
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, new SelectImageFragment()).commit();
    }

    private void initHandler(){
        EventHandler handler = new EventHandler();
        // clip the selected image as avatar
        handler.addMessageProcessor(HandlerUtil.MessageCode.GOTO_SETTINGS_AVATARDETAIL, new EventProcessor() {
            @Override
            public void process(Message msg) {
                // The fragment gets the Uri posted under IMAGE_URI_KEY.
                ClipAvatarFragment fragment = ClipAvatarFragment.newInstance((Uri) msg.getData().getParcelable(IMAGE_URI_KEY));
                replaceFragment(fragment, true);
            }
        });
        // show the selected images in large
        handler.addMessageProcessor(HandlerUtil.MessageCode.GOTO_SELECTIMAGE_DETAIL, new EventProcessor() {
            @Override
            public void process(Message msg) {
                Bundle bundle = msg.getData();
                // The detail view gets the posted list and the index to start from.
                SelectImageDetailFragment fragment = SelectImageDetailFragment.newInstance(bundle.<Uri>getParcelableArrayList(IMAGE_LIST_URI_KEY), bundle.getInt(IMAGE_INDEX_KEY));
                replaceFragment(fragment, true);
            }
        });

        HandlerUtil.getInstance().addHandler(HandlerUtil.HandlerKey.SELECT_IMAGE_ACTIVITY, handler);
    }

    final void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Animations must be set before replace, because they only apply to operations added after
        // them. The last two play when the back stack pops.
        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                R.anim.push_right_in, R.anim.push_right_out)
                .replace(R.id.container, fragment).commit();
    }
}
