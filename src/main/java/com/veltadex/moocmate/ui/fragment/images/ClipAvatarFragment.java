/*
 * Shows one image inside a CutImageLayout so the user can frame the part that becomes the avatar.
 * The image Uri comes from newInstance or from saved state. init loads it through imageLoader with
 * ImageServer.options and wires the back and "使用" buttons to a ClipAvatarClickListener, which does
 * the clipping and saving. The listener reads mCutImageLayout directly, so that field is
 * package-private.
 */
package com.veltadex.moocmate.ui.fragment.images;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.widget.cutImageLayout.CutImageLayout;

public class ClipAvatarFragment extends BaseFragment {
    private static final String TAG = ClipAvatarFragment.class.getSimpleName();
    /**
     * Set in init and read by ClipAvatarClickListener, which calls clip() on it.
     */
    CutImageLayout mCutImageLayout;
    private Uri mImageUri;
    private ImageView mImageView;

    /**
     * The Uri must be set before init runs, because init dereferences mImageUri. Creating the
     * fragment any other way and skipping setImageUrl makes init throw; a fragment the system
     * recreates gets it back from its saved state.
     */
    public static ClipAvatarFragment newInstance(Uri imageUrl) {
        final ClipAvatarFragment fragment = new ClipAvatarFragment();
        fragment.setImageUrl(imageUrl);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            mImageUri = savedInstanceState.getParcelable("image_uri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("image_uri", mImageUri);
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_settings_selectavatar;
    }

    @Override
    protected void init() {
        TextView topbarButton;
        topbarButton = (TextView) rootView.findViewById(R.id.topbar_rightbtn);
        // The confirm button is enabled and fully opaque from the start, because there is always
        // an image to clip.
        topbarButton.setText("使用");
        topbarButton.setClickable(true);
        topbarButton.setAlpha(1f);
        topbarButton.setOnClickListener(onClick);
        rootView.findViewById(R.id.topbar_leftimage).setOnClickListener(onClick);
        ((TextView)rootView.findViewById(R.id.toolbar_text)).setText("");
        rootView.findViewById(R.id.toolbar).setBackgroundColor(
                mActivity.getResources().getColor(R.color.color_b23a3d40));
        mCutImageLayout = (CutImageLayout) rootView.findViewById(R.id.settings_select_avatar);
        mImageView = mCutImageLayout.getCutImageView();
        // Uri.decode turns percent-escapes back into plain characters before the string goes to
        // the loader, for example "%20" becomes a space.
        imageLoader.displayImage(
                Uri.decode(mImageUri.toString()),
                mImageView,
                ImageServer.options);
    }

    /**
     * A field initializer, so the listener exists at construction, before init hands it to the
     * buttons.
     */
    View.OnClickListener onClick = new ClipAvatarClickListener(this);

    public void setImageUrl(Uri imageUrl) {
        mImageUri = imageUrl;
    }
}
