/*
 * Backs a RecyclerView grid of image URIs for picking up to a set number of pictures, optionally
 * with one camera cell in front. mCameraPadding is the offset that getItemCount, getItemViewType
 * and onBindViewHolder all apply, so the camera cell takes position 0 and each image sits one slot
 * after its index in mImages. Selection state lives in the list taken from the hosting
 * SelectImageActivity. The check button adds to or removes from that list, and each bind reads it
 * back to draw the check icon and dimming. Events go out through OnImageSelectCallback.
 */
package com.veltadex.moocmate.ui.adapter;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SelectImageAdapter extends RecyclerView.Adapter {

    /**
     * These are distinct view type ids, and getItemViewType returns only these two, so
     * onCreateViewHolder covers every case it can be given.
     */
    private final static int TYPE_CAMERA = 2005;
    private final static int TYPE_IMAGE = 2006;
    private final FragmentActivity mContext;
    private List<Uri> mImages; // URIs of all images shown in the grid

    private int mCameraPadding = 1;  //顶部占位，若显示顶部摄影机图标为一，否则为0

    private ImageLoader mImageLoader;
    /**
     * Holds the selected URIs in the list returned by the activity's getSelectImages; the check
     * button changes it directly and never lets its size grow past mMaxSelectCount.
     */
    ArrayList<Uri> mSelectImages;
    /**
     * Caps the number of selections; the constructor argument replaces the 6 set here.
     */
    int mMaxSelectCount = 6;
    private boolean mShowCheckBox = true;

    // Callback of click and selected events
    public interface OnImageSelectCallback {
        public void onCameraClicked();

        public void onImageClicked(Uri image);

        public void onImageSelected(Uri curr);
    }

    OnImageSelectCallback mCallback;

    public static class CameraHolder extends RecyclerView.ViewHolder {
        public View view;

        public CameraHolder(View v) {
            super(v);
            view = v;
        }

    }

    public static class ImageHolder extends RecyclerView.ViewHolder {
        public View view;
        public ImageView imageView;
        public ImageView selectIcon;
        public View selectBtn;

        public ImageHolder(View v) {
            super(v);
            view = v;
            imageView = (ImageView) view.findViewById(R.id.id_item_image);
            selectIcon = (ImageView) view.findViewById(R.id.id_item_select);
            selectBtn = view.findViewById(R.id.id_item_select_btn);
        }
    }

    private int screenWidth;

    public SelectImageAdapter(FragmentActivity ctx, ArrayList<Uri> images, int maxSelectCount, boolean showCheckBox, OnImageSelectCallback callback) {

        this.mImages = images;

        this.mCallback = callback;
        mContext = ctx;
        // ctx must be a SelectImageActivity, or this cast throws ClassCastException.
        mSelectImages = ((SelectImageActivity) ctx).getSelectImages();
        mMaxSelectCount = maxSelectCount;
        mShowCheckBox = showCheckBox;
        initImageLoader();
        // The screen width in pixels is read once here and used to bound every image cell.
        Display display = ctx.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
    }

    private void initImageLoader() {

        mImageLoader = ImageLoader.getInstance();


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This stays null only for a viewType other than the two constants.
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case TYPE_CAMERA:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_selectimage_camera, parent, false);
                vh = new CameraHolder(view);
                break;
            case TYPE_IMAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post_selectimage, parent, false);
                vh = new ImageHolder(view);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case TYPE_CAMERA:
                CameraHolder cameraHolder = (CameraHolder) holder;
                cameraHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.onCameraClicked();
                    }
                });
                break;
            case TYPE_IMAGE:
                final ImageHolder imageHolder = (ImageHolder) holder;
                // A flat color is shown before the asynchronous load so that a reused holder does
                // not keep showing its previous picture in the meantime.
                imageHolder.imageView.setImageResource(R.color.color_191919);
                // Limit the image to a third of the screen width
                imageHolder.imageView.setMaxHeight(screenWidth / 3);
                // For example, a screen 1080 px wide bounds each cell at 360 px.
                imageHolder.imageView.setMaxWidth(screenWidth / 3);
                // Get one image from array
                final Uri uri = mImages.get(position - mCameraPadding);

                mImageLoader.displayImage(Uri.decode(uri.toString()), imageHolder.imageView, ImageServer.options);
                // Set listeners to the button and item of the image view.
                imageHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.onImageSelected(uri);
                    }
                });

                if (mShowCheckBox) {
                    // The check state is drawn from current list membership on every bind, because
                    // holders are reused for other URIs; selected images get the checked icon and
                    // half opacity.
                    if (mSelectImages.contains(uri)) {
                        imageHolder.selectIcon.setImageResource(R.drawable.post_selectimage_checker_selected);
                        imageHolder.imageView.setAlpha(0.5f);
                    } else {
                        imageHolder.selectIcon.setImageResource(R.drawable.post_selectimage_checker_unselected);
                        imageHolder.imageView.setAlpha(1.0f);
                    }
                    imageHolder.selectBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each tap toggles this URI's membership. Adding is refused once the
                            // cap is reached: with a cap of 6 and 6 already chosen, tapping a
                            // seventh image changes nothing visible.
                            if (mSelectImages.contains(uri)) {
                                mSelectImages.remove(uri);
                                imageHolder.selectIcon.setImageResource(R.drawable.post_selectimage_checker_unselected);
                                imageHolder.imageView.setAlpha(1.0f);
                            } else {
                                if (mSelectImages.size() < mMaxSelectCount) {
                                    mSelectImages.add(uri);
                                    imageHolder.selectIcon.setImageResource(R.drawable.post_selectimage_checker_selected);
                                    imageHolder.imageView.setAlpha(0.5f);
                                }
                            }

                            // This fires after every tap, including one the cap refused, so the
                            // callback must compare the list with the cap itself.
                            mCallback.onImageSelected(uri);
                        }
                    });
                } else {
                    // With checkboxes off, both the icon and its tap area are removed from layout.
                    imageHolder.selectIcon.setVisibility(View.GONE);
                    imageHolder.selectBtn.setVisibility(View.GONE);
                }

                imageHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCallback.onImageClicked(uri);
                    }
                });

                break;

        }
    }

    @Override
    public int getItemCount() {
        // For example, 10 images with the camera shown give 11 items, and position 4 is then bound
        // to mImages index 3.
        return mImages.size() + mCameraPadding;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the camera cell only while mCameraPadding is 1; when it is 0, every
        // position is an image.
        return (position == 0 && mCameraPadding == 1) ? TYPE_CAMERA : TYPE_IMAGE;
    }

    /**
     * Gives every cell the same spacing on all four sides, so two neighbouring cells end up 2 ×
     * space apart while the list edges get 1 × space.
     */
    public static class ItemSpacing extends RecyclerView.ItemDecoration {

        private Context context;

        public ItemSpacing(Context ctx) {
            context = ctx;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int space = context.getResources().getDimensionPixelSize(R.dimen.post_selectimage_itemspacing);
            outRect.set(space, space, space, space);
        }
    }

    /**
     * Set data set of the adapter when update happens
     *
     * @param data
     */
    public void setDataSet(List<Uri> data) {
        // Only the list reference is replaced; the RecyclerView is not notified here.
        mImages = data;
    }

    //是否显示顶部的摄影机图标 true-显示 false-不显示
    public void setShowCamera(boolean show) {
        // Changes the offset used by getItemCount, getItemViewType and the index mapping in
        // onBindViewHolder; no notify call is made here.
        if (show) {
            mCameraPadding = 1;
        } else {
            mCameraPadding = 0;
        }
    }
}
