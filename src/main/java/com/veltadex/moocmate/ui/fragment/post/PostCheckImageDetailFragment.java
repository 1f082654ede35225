/*
 * Shows the images queued for upload in a swipeable full-screen pager that opens at a chosen
 * index, with a row of dot indicators and a "current/total" title in the toolbar. init builds one
 * dot per image, then a pager adapter that loads each page through ImageLoader from the same list.
 * Page changes and deletions both lead into updateStatus, which reselects the dots and rewrites
 * the title. Deleting removes the image and its dot and redraws the pager, and the fragment pops
 * itself once the list is empty.
 */
package com.veltadex.moocmate.ui.fragment.post;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PostCheckImageDetailFragment extends BaseFragment {
    private static final String TAG = PostCheckImageDetailFragment.class.getSimpleName();
    /**
     * Page to open at, set through newInstance before init reads it at the end of setup.
     */
    private int mImageIndex;
    private TextView mTopbarTitle;
    private View mTopbarBtn;
    ViewPager viewPager;
    ViewGroup mDotsGroup;
    /**
     * One dot per entry of mImageList, kept in the same order so an index into one names the same
     * image in the other.
     */
    List<ImageView> whiteDotsViews;
    List<String> mImageList;
    /**
     * Index of the page the delete button acts on; written by onPageSelected.
     */
    int mImgPos = 0;

    public static PostCheckImageDetailFragment newInstance(int imageIndex) {
        PostCheckImageDetailFragment fragment = new PostCheckImageDetailFragment();
        fragment.setImageIndex(imageIndex);
        return fragment;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_post_imagedetail;
    }

    @Override
    public String getPageTag() {
        return TAG;
    }

    /**
     * Handles the back icon, the delete button and the toolbar itself; a toolbar click matches no
     * case and does nothing.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.topbar_leftimage:
                    mActivity.getSupportFragmentManager().popBackStack();
                    break;
                case R.id.topbar_rightbtn:  // 判断点的是否是当前页的删除按钮
                    // Image, dot view and dot entry are removed at the same index before
                    // updateStatus counts the dots for the title. For example, with three images
                    // and mImgPos 1, the list shrinks to two, dot 1 (formerly the third) is
                    // selected and the title reads 2/2.
                    mImageList.remove(mImgPos);
                    mDotsGroup.removeView(whiteDotsViews.get(mImgPos));
                    whiteDotsViews.remove(mImgPos);
                    updateStatus(mImgPos);
                    // Because getItemPosition returns POSITION_NONE, this makes the pager discard
                    // and re-inflate every page rather than keep pages for shifted positions.
                    viewPager.getAdapter().notifyDataSetChanged();   // 更新图片

                    // 最后一张图片删除后,返回原界面
                    if (mImageList.size() == 0) {
                        mActivity.getSupportFragmentManager().popBackStack();
                    }
                    break;
            }
        }
    };


    @Override
    protected void init() {
        mTopbarTitle = (TextView) rootView.findViewById(R.id.toolbar_text);
        // Moves the toolbar to the end of its parent's drawing order so it stays visible over the
        // pager.
        rootView.findViewById(R.id.toolbar).bringToFront();
        mTopbarBtn = rootView.findViewById(R.id.topbar_rightbtn);
        mTopbarBtn.setOnClickListener(onClick);
        rootView.findViewById(R.id.topbar_leftimage).setOnClickListener(onClick);
        rootView.findViewById(R.id.toolbar).setOnClickListener(onClick);
        mDotsGroup = (ViewGroup) rootView.findViewById(R.id.post_image_dotslayout);
        viewPager = (ViewPager) rootView.findViewById(R.id.post_image_viewpager);
        mImageList = ImageServer.getInstance().getUploadImages();
        whiteDotsViews = new ArrayList<>();
        // Each dot gets equal left and right margins from the same dimension, which spaces the dot
        // row evenly.
        for (int i = 0; i < mImageList.size(); i++) {
            ImageView imageView = new ImageView(mActivity);
            whiteDotsViews.add(i, imageView);
            whiteDotsViews.get(i).setBackgroundResource(R.drawable.post_image_whitedot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            params.leftMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.image_detail_dot_indicator_padding);
            params.rightMargin = mActivity.getResources().getDimensionPixelSize(R.dimen.image_detail_dot_indicator_padding);
            mDotsGroup.addView(whiteDotsViews.get(i), params);
        }
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return mImageList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Inflates a fresh page per position and attaches it to the container; the
                // returned view is the key that isViewFromObject compares and destroyItem removes.
                View view = LayoutInflater.from(mActivity).inflate(R.layout.item_image_detail, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.image);
                ImageLoader.getInstance().displayImage(mImageList.get(position), imageView, ImageServer.options);
                container.addView(view);
                return view;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE tells ViewPager that every existing page is gone, so after a
                // deletion it rebuilds the pages for the new positions.
                return POSITION_NONE;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateStatus(position);
                mImgPos = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        // updateStatus is also called directly, because setCurrentItem on the page that is already
        // current (page 0) fires no onPageSelected.
        viewPager.setCurrentItem(mImageIndex);
        updateStatus(mImageIndex);
    }

    public void setImageIndex(int mImageIndex) {
        this.mImageIndex = mImageIndex;
    }

    /**
     * Selects only the dot at position and sets the title to position+1 over the dot count; for
     * example, position 0 with 4 dots gives 1/4.
     */
    final void updateStatus(int position) {
        for(int i = 0; i < whiteDotsViews.size(); i++){
            if (i == position) {
                whiteDotsViews.get(i).setSelected(true);
            } else {
                whiteDotsViews.get(i).setSelected(false);
            }
        }
        mTopbarTitle.setText((position + 1) + "/" + whiteDotsViews.size());
    }
}
