/*
 * Always as tall as it is wide: the image view measures normally, then its measured height is
 * replaced by its measured width.
 */
package com.veltadex.moocmate.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquaredImageView extends ImageView {
	
	public SquaredImageView(Context context) {
		super(context);
    }
	
	public SquaredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SquaredImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The four-argument constructor exists in the framework only from API 21.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SquaredImageView(
	        Context context,
	        AttributeSet attrs,
	        int defStyleAttr,
	        int defStyleRes) {
	    super(context, attrs, defStyleAttr, defStyleRes);
    }
	
	/**
	 * The drawable's aspect ratio is ignored, and the square height may exceed the height limit
	 * given by the parent.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// NOTE: We always force width == height
		final int measuredWidth = getMeasuredWidth();
		setMeasuredDimension(measuredWidth, measuredWidth);
	}
}
