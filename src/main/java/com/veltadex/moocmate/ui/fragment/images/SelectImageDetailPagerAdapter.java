/*
 * Builds one pager page per image Uri. Each page inflates the item layout and fills an ImageItem
 * with the Uri's path and the pixel size from ImageUtil.getLocalImageInfo, then hands it to a
 * ScaleImageView. The inflated view is itself the page key, so isViewFromObject compares identity
 * and destroyItem removes that same view.
 */
package com.veltadex.moocmate.ui.fragment.images;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.image.ImageItem;
import com.veltadex.moocmate.core.util.ImageUtil;
import com.veltadex.moocmate.ui.widget.ScaleImageView;

class SelectImageDetailPagerAdapter extends PagerAdapter {
    final SelectImageDetailFragment fragment;

    SelectImageDetailPagerAdapter(SelectImageDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        // Read from the count cached in setImages, not from the list itself.
        return fragment.mCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated with no parent, so the root's layout params are dropped and the view is
        // attached only by the addView call below.
        final View layoutView = LayoutInflater.from(fragment.mActivity).inflate(R.layout.item_image_detail, null);
        final ScaleImageView mScaleImageView = (ScaleImageView) layoutView.findViewById(R.id.image);
        final ImageItem imageItem = new ImageItem();
        // getPath keeps only the path part of the Uri and drops the scheme and authority.
        imageItem.fileUri = fragment.mImageList.get(position).getPath();
        BitmapFactory.Options info = ImageUtil.getLocalImageInfo(
                fragment.getContext(), fragment.mImageList.get(position));
        imageItem.width = info.outWidth;
        imageItem.height = info.outHeight;
        mScaleImageView.setImageItem(imageItem);
        container.addView(layoutView);
        return layoutView;
    }
}
