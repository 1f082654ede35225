/*
 * Tall-image viewer page: one ImageView, full width with height following the image, sits inside
 * this ScrollView, and setImageItem loads into it through ImageLoader. A GestureDetector sees
 * every touch before the ScrollView does. It turns taps, double taps and long presses into calls
 * on the ScaleImageView listener, and long presses also pass the current ImageItem.
 */
package com.veltadex.moocmate.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.veltadex.moocmate.core.image.ImageItem;

/**
 * Viewer page for very tall images: the image is shown at full width inside this ScrollView and
 * scrolled vertically. Taps and long presses go to a ScaleImageView.OnImageClickListener.
 */
public class LongImageView extends ScrollView {
    /**
     * Cached in memory and on disk. NONE_SAFE avoids scaling the bitmap down to the view's size,
     * so a tall image keeps its detail.
     */
    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.NONE_SAFE).build();
    private final ImageView mImageView;
    private final GestureDetector mDetector;
    private ImageItem mItem;
    private ScaleImageView.OnImageClickListener mClickListener;

    public LongImageView(Context context) {
        this(context, null);
    }

    public LongImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        // With adjustViewBounds and WRAP_CONTENT height, the height follows the image's aspect
        // ratio at full width. That height is what the ScrollView scrolls through.
        mImageView.setAdjustViewBounds(true);
        addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed taps arrive only after the double-tap timeout, so a single tap and a
                // double tap never both fire.
                if (mClickListener != null) {
                    mClickListener.onClick(LongImageView.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mClickListener != null) {
                    mClickListener.onDoubleClick(LongImageView.this);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mClickListener != null) {
                    mClickListener.onLongClick(LongImageView.this, mItem);
                }
            }
        });
    }

    /** Shows the downloaded original when there is one, else the network thumbnail or image. */
    public void setImageItem(ImageItem item) {
        mItem = item;
        String uri;
        if (!TextUtils.isEmpty(item.fileUri)) {
            uri = "file://" + item.fileUri;
        } else if (!TextUtils.isEmpty(item.thumbNetUri)) {
            uri = item.thumbNetUri;
        } else {
            uri = item.netUri;
        }
        ImageLoader.getInstance().displayImage(uri, mImageView, OPTIONS);
    }

    public void setClickListener(ScaleImageView.OnImageClickListener clickListener) {
        mClickListener = clickListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector gets every event but consumes none. The ScrollView's own result is
        // returned, so scrolling and gestures work side by side.
        mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
