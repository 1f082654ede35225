/*
 * Lays out up to nine thumbnails. setImageUrls builds one ImageView per URL and starts its load,
 * and onMeasure sizes square cells from the available width. onLayout places child i at column i %
 * 3, row i / 3. Clicks report the child's position as index.
 */
package com.veltadex.moocmate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltadex.moocmate.server.ImageServer;

import java.util.List;

/**
 * Grid of square image thumbnails, three to a row, up to nine images. A tap reports the image's
 * index to the OnImageClickListener.
 */
public class GridImageGroup extends ViewGroup {
    private static final int COLUMNS = 3;
    private static final int MAX_COUNT = 9;
    private final int mGap;
    private OnImageClickListener mListener;

    public GridImageGroup(Context context) {
        this(context, null);
    }

    public GridImageGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 4dp gap converted to pixels, for example 8 px at density 2.
        mGap = (int) (4 * getResources().getDisplayMetrics().density);
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        mListener = listener;
    }

    /** Replaces the shown images with these urls. */
    public void setImageUrls(List<String> urls) {
        removeAllViews();
        // URLs past the ninth are ignored. An empty list leaves no children and zero content
        // height.
        for (int i = 0; i < urls.size() && i < MAX_COUNT; i++) {
            final int index = i;
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(v, index);
                    }
                }
            });
            addView(image);
            ImageLoader.getInstance().displayImage(urls.get(i), image, ImageServer.options);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Subtracts the padding and two gaps from the width, splits the rest three ways and rounds
        // down. For example, width 300, no padding and gap 8 give (300 − 16) / 3 = 94.
        int cell = (width - getPaddingLeft() - getPaddingRight() - (COLUMNS - 1) * mGap) / COLUMNS;
        int count = getChildCount();
        // Rows are rounded up: 7 images give (7 + 2) / 3 = 3 rows, so the height is 3 × 94 + 2 × 8
        // = 298 before padding.
        int rows = (count + COLUMNS - 1) / COLUMNS;
        // Clamped at 0 so a very narrow width cannot produce a negative spec.
        int cellSpec = MeasureSpec.makeMeasureSpec(Math.max(cell, 0), MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * mGap;
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cell = child.getMeasuredWidth();
            // The cell size comes from the measured child, so onMeasure must have run first. With
            // cell 94 and gap 8, child 4 sits at left 102, top 102 inside the padding.
            int left = getPaddingLeft() + (i % COLUMNS) * (cell + mGap);
            int top = getPaddingTop() + (i / COLUMNS) * (cell + mGap);
            child.layout(left, top, left + cell, top + cell);
        }
    }

    public interface OnImageClickListener {
        void onClick(View v, int index);
    }
}
