/*
 * Pages through a list of image Uris full screen and lets the user mark each one against the
 * activity's selection list. The pager adapter reads mImageList and mCount to build pages. The
 * page-change listener writes mPosition and calls updateStatus. The click listener toggles entries
 * in mSelectImageList and calls updateTopBarBtn. Those fields are package-private for these
 * helpers. mSelectImageList is taken from the activity in init, so both update methods need init
 * to have run first.
 */
package com.veltadex.moocmate.ui.fragment.images;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.veltadex.moocmate.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SelectImageDetailFragment extends BaseFragment {
    private static final String TAG = SelectImageDetailFragment.class.getSimpleName();
    ImageView mCheckBox;
    /**
     * Cached from the list size in setImages and used by the adapter as the page count.
     */
    int mCount;
    List<Uri> mImageList;
    List<Uri> mSelectImageList;
    /**
     * Not part of the saved state, so after the system recreates the fragment it starts again at
     * 0.
     */
    int mPosition = 0;
    private TextView mTopbarBtn;
    private TextView mTopbarTitle;
    private ViewPager viewPager;

    public static SelectImageDetailFragment newInstance(List<Uri> images, int position) {
        final SelectImageDetailFragment fragment = new SelectImageDetailFragment();
        fragment.setImages(images);
        fragment.setImageIndex(position);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates gets its images back from its saved state.
        if (savedInstanceState != null) {
            setImages(savedInstanceState.<Uri>getParcelableArrayList("images"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because putParcelableArrayList accepts only that type, whatever
        // List was passed in.
        outState.putParcelableArrayList("images", new ArrayList<>(mImageList));
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_post_selectimagedetail;
    }

    @Override
    protected void init() {
        View bar= rootView.findViewById(R.id.toolbar);
        // The toolbar and bottom bar get the listener too, but their ids match no case in it, so
        // clicks there do nothing.
        bar.setOnClickListener(onClick);
        bar.setAlpha(1);
        bar.setBackgroundColor(mActivity.getResources().getColor(R.color.color_b23a3d40));

        mTopbarTitle = (TextView) rootView.findViewById(R.id.toolbar_text);
        mCheckBox = (ImageView) rootView.findViewById(R.id.post_selectimage_bottombar_checkbox);
        mCheckBox.setOnClickListener(onClick);
        rootView.findViewById(R.id.post_selectimage_bottombar).setOnClickListener(onClick);
        rootView.findViewById(R.id.topbar_leftimage).setOnClickListener(onClick);

        rootView.findViewById(R.id.toolbar).bringToFront();
        mTopbarBtn = (TextView) rootView.findViewById(R.id.topbar_rightbtn);
        mTopbarBtn.setOnClickListener(onClick);
        viewPager = (ViewPager) rootView.findViewById(R.id.post_image_viewpager);
        viewPager.setAdapter(new SelectImageDetailPagerAdapter(this));
        viewPager.setOnPageChangeListener(new SelectImageDetailPageChangeListener(this));

        // Must come before updateStatus and updateTopBarBtn, which both read the selection list.
        mSelectImageList = ((SelectImageActivity) mActivity).getSelectImages();
        // When mPosition is 0 the pager is already on that page and reports no selection, so this
        // call is what fills the title and checkbox at first.
        updateStatus(mPosition);
        updateTopBarBtn();
        viewPager.setCurrentItem(mPosition);
    }

    View.OnClickListener onClick = new SelectImageDetailClickListener(this);

    final void updateStatus(int position) {
        // Positions are zero-based, so position 2 of 5 images shows "3/5".
        mTopbarTitle.setText((position + 1) + "/" + mCount);

        if (mSelectImageList.contains(mImageList.get(position))) {
            mCheckBox.setImageResource(R.drawable.post_selectimage_checker_selected);
        } else {
            mCheckBox.setImageResource(R.drawable.post_selectimage_checker_unselected);
        }
    }

    private void setImages(List<Uri> images) {
        mImageList = images;
        mCount = mImageList.size();
    }

    private void setImageIndex(int mIndex) {
        this.mPosition = mIndex;
    }

    public void updateTopBarBtn() {
        if (mSelectImageList.size() != 0) {
            // With two images selected the label reads "完成2/6".
            mTopbarBtn.setText("完成" + mSelectImageList.size() + "/6");
            mTopbarBtn.setAlpha(1f);
            mTopbarBtn.setClickable(true);
        } else {
            mTopbarBtn.setText("完成");
            // With nothing selected the button is dimmed to half opacity and stops taking clicks.
            mTopbarBtn.setAlpha(0.5f);
            mTopbarBtn.setClickable(false);
        }

    }
}
