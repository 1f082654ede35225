/*
 * Shows the user's stored avatar full screen in a zoomable image view and closes on a single tap.
 * The avatar address comes from preferences. It is loaded only when non-empty, and the view stays
 * blank otherwise.
 */
package com.veltadex.moocmate.ui.fragment.setting;

import android.text.TextUtils;
import android.view.View;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.image.ImageItem;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.widget.ScaleImageView;

public class SettingsShowAvatarDetailFragment extends BaseFragment {

    public static SettingsShowAvatarDetailFragment newInstance() {
        return new SettingsShowAvatarDetailFragment();
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    private static final String TAG = SettingsShowAvatarDetailFragment.class.getSimpleName();

    /* UI元素 */
    private ScaleImageView mImageView;

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_settings_avatardetail;
    }

    @Override
    protected void init() {
        /* 初始化UI */
        mImageView = (ScaleImageView) rootView.findViewById(R.id.image);
        /* 设置显示 */
        if (!TextUtils.isEmpty(SPUtil.getInstance().getString("user_avatar"))) {
            // Reads the preference a second time instead of reusing the value checked above.
            imageLoader.displayImage(SPUtil.getInstance().getString("user_avatar"), mImageView);
        }
        // Only a single tap does anything; the double-tap and long-press handlers are empty.
        mImageView.setClickListener(new ScaleImageView.OnImageClickListener() {
            @Override
            public void onClick(View view) {
                /* 关闭Fragment */
                if (mActivity != null) {
                    // The null check skips the pop when no activity is attached.
                    mActivity.getSupportFragmentManager().popBackStack();
                }
            }

            @Override
            public void onDoubleClick(View view) {

            }

            @Override
            public void onLongClick(View view, ImageItem imageItem) {

            }
        });
    }
}
