/*
 * Shows an image through a matrix it manages, so the user can pinch-zoom, drag and double-tap
 * between minScale and maxScale, or, for a tall image, scroll a window decoded region by region.
 * onMeasure fits the bitmap to the view and centers it. onTouch feeds each event to a
 * ScaleGestureDetector (normal images only) and a GestureDetector, then pans the matrix within
 * bounds, asking the parent not to intercept while the image overflows. onScale and setScale share
 * saveScale and the matrix, and both re-center through adjustImagePosition. An item stored by
 * setImageItem is loaded on the first draw by drawItem.
 */
package com.veltadex.moocmate.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.veltadex.moocmate.core.image.ImageItem;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class ScaleImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

	private static final long CLICK_THRESHOLD = 200;

	private static final long DOUBLE_CLICK_THRESHOLD = 600;

	private static final long LONG_CLICK_THRESHOLD = 600;

	private static final int CLICK_RECT = 10;

	/**
	 * Mode values are consecutive ints from 2010; a down event sets MODE_DRAG and onScaleBegin
	 * switches to MODE_ZOOM, so moves stop panning until the next down.
	 */
	public static final int MODE_NONE = 2010;

	public static final int MODE_DRAG = MODE_NONE + 1;

	public static final int MODE_ZOOM = MODE_DRAG + 1;
	
	public static final int MODE_CLICK = MODE_ZOOM + 1;

	public static final int MODE_DOUBLE_CLICK = MODE_CLICK + 1;

	private int mode = MODE_NONE;

	/**
	 * Pixel size of the last non-null bitmap given to setImageBitmap; onMeasure fits this size to
	 * the view.
	 */
	private float bitmapHeight;

	private float bitmapWidth;

	/**
	 * Live image matrix; every gesture post-multiplies it, and setImageMatrix pushes it to the
	 * view.
	 */
	private Matrix matrix;

	private Matrix savedMatrix;

	/**
	 * Position of the previous move or down event; each drag step moves by the difference from it,
	 * then stores the new point.
	 */
	private PointF lastTouchPoint;

	private float[] floatMatrix;

	/**
	 * View size from the measure specs; the bounds for dragging and re-centering.
	 */
	private float width;

	private float height;

	/**
	 * Half the empty margin on each side after fitting; a 1080x1920 view with a 1000x500 bitmap
	 * gives scale min(1.08, 3.84) = 1.08, so X is 0 and Y is (1920 - 540) / 2 = 690.
	 */
	private float redundantXSpace;

	private float redundantYSpace;

	private float originWidth;

	private float originHeight;

	/**
	 * Zoom relative to the fitted size, where 1 means fitted; onMeasure resets it to 1 and onScale
	 * clamps it to minScale..maxScale.
	 */
	float saveScale = 1;

	private float minScale = 1;

	private float maxScale = 4;

	private float right;

	private float bottom;

	private long lastTouchTime;

	private long lastPressTime;

	private Context mContext;

	private ScaleGestureDetector mScaleDetector;

	private GestureDetector mClickDetector;

	OnImageClickListener mClickListener;

	/**
	 * Tap callbacks; onLongClick also gets the current ImageItem, which is null if none was
	 * stored.
	 */
	public interface OnImageClickListener {
		public void onClick(View view);

		public void onDoubleClick(View view);
		
		public void onLongClick(View view, ImageItem item);
	}

	public ScaleImageView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}

	/**
	 * MATRIX scale type is what makes setImageMatrix take effect; onMeasure replaces the initial
	 * translate with its fit scale. The loader options, cached in memory and on disk, are used
	 * only for the full network image in drawItem.
	 */
	protected void init() {
		matrix = new Matrix();
		savedMatrix = new Matrix();
		floatMatrix = new float[9];
		lastTouchPoint = new PointF();
		matrix.setTranslate(1f, 1f);
		setClickable(true);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		mScaleDetector = new ScaleGestureDetector(this.mContext, this);
		mClickDetector = new GestureDetector(mContext, clickListener);

		setOnTouchListener(this);

		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Pinch zoom gets events only for normal images; tall images scroll by region instead.
		if (imageType == TYPE_NORMAL) {
			mScaleDetector.onTouchEvent(event);
		}
		
		mClickDetector.onTouchEvent(event);

		PointF touchPoint = new PointF(event.getX(), event.getY());

		// Image bounds in view coordinates before this event changes the matrix; empty when there
		// is no drawable.
		RectF rect = getMatrixRect();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			lastTouchPoint.set(event.getX(), event.getY());// reset the origin
															// touch point

			lastTouchTime = System.currentTimeMillis();

			mode = MODE_DRAG;

			// While the image overflows the view, the parent must not take the gesture.
			if (rect.width() > width || rect.height() > height) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}

			break;
		case MotionEvent.ACTION_UP:
			mode = MODE_NONE;
			float deltaX = Math.abs(event.getX() - lastTouchPoint.x);
			float deltaY = Math.abs(event.getY() - lastTouchPoint.y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (rect.width() > width || rect.height() > height) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}

			if (mode == MODE_DRAG) {
				float xOffset = touchPoint.x - lastTouchPoint.x;
				float yOffset = touchPoint.y - lastTouchPoint.y;

				// At the exact left edge a rightward drag, or at the exact right edge a leftward
				// one, hands the gesture back to the parent.
				if (rect.left != 0 || xOffset <= 0) {
				} else {
					getParent().requestDisallowInterceptTouchEvent(false);
				}

				if (rect.right != width || xOffset >= 0) {
				} else {
					getParent().requestDisallowInterceptTouchEvent(false);
				}

				adjustDragDistance(xOffset, yOffset);
				
				// Tall images also move the decoded region by the raw vertical finger offset.
				if (imageType == TYPE_IMAGE_WEIBO) {
					moveImageWeibo(touchPoint.y - lastTouchPoint.y);
				}

				lastTouchPoint.set(touchPoint.x, touchPoint.y);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		}

		setImageMatrix(matrix);

		invalidate();

		// Returning false lets the view's own onTouchEvent run as well.
		return false;
	}

	/**
	 * Fits the bitmap inside the view keeping its aspect ratio, centers it and resets the zoom to
	 * 1, so any zoom or pan is lost on each new measure.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);

		float scale = Math.min(width / bitmapWidth, height / bitmapHeight);
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);
		saveScale = 1f;

		redundantYSpace = height - scale * bitmapHeight;
		redundantXSpace = width - scale * bitmapWidth;

		redundantYSpace /= 2;
		redundantXSpace /= 2;

		matrix.postTranslate(redundantXSpace, redundantYSpace);

		// Size of the fitted image inside the margins.
		originWidth = width - 2 * redundantXSpace;
		originHeight = height - 2 * redundantYSpace;

		calcPadding();

		setImageMatrix(matrix);
	}

	/**
	 * A null bitmap leaves the previous recorded size.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);

		if (bitmap != null) {
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		}

	}
	
	ImageItem imageItem;

	private DisplayImageOptions options;

	private static final String TAG = "ScaleImageView";

	/**
	 * TYPE_IMAGE_WEIBO is chosen by ImageUtil.isImageWeibo from the item size; such images get no
	 * pinch or double-tap zoom.
	 */
	private static final int TYPE_IMAGE_WEIBO = 3001;

	private static final int TYPE_NORMAL = 3000;

	int imageType = TYPE_NORMAL;
	
	/**
	 * drawItem runs from onDraw only once, when the view is laid out, so getWidth and getHeight,
	 * needed by the region branch, are already set.
	 */
	private boolean firstDraw = true;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (imageItem != null) {
			if (firstDraw) {
				drawItem(imageItem);
				firstDraw = false;
			}
		}
	}

	/**
	 * Picks the first source present in order: thumbnail bitmap, local file, local thumbnail file,
	 * thumbnail URL, full URL.
	 */
	private void drawItem(ImageItem item) {
		GKLog.i(TAG, "long drawItem");
		if (ImageUtil.isImageWeibo(item.width, item.height)) {
			imageType = TYPE_IMAGE_WEIBO;
		} else {
			imageType = TYPE_NORMAL;
		}
		if (item.thumb != null) {
			setImageBitmap(item.thumb);
		} else if (!TextUtils.isEmpty(item.fileUri)) {
			int imageWidth = item.width;
			int imageHeight = item.height;
			Log.i(TAG, "showDownload large image width=" + imageWidth + " height=" + imageHeight);
			// The region is as wide as the image and as tall as the view times image width / view
			// width; a 1200px-wide image in a 600x1000 view gives ratio 2 and region 1200x2000.
			if (ImageUtil.isImageWeibo(imageWidth, imageHeight)) {
				// 如果是长图:
				// step 1: 得到需要截图的矩形rect
				regionRect = new Rect();
				// step 2: 得到实际缩放尺寸
				imageWeiboScaleRatio = 1.0f * imageWidth / getWidth();
				Log.i(TAG, "showDownload large image scale ratio=" + imageWeiboScaleRatio);
				regionRect.left = 0;
				regionRect.top = 0;
				regionRect.right = regionRect.left + imageWidth;
				regionRect.bottom = (int) (getHeight() * imageWeiboScaleRatio);
				Log.i(TAG, "showDownload large image rect=" + regionRect);
				try {
					// step 3: 生成BitmapRegionDecoder
					regionDecoder = BitmapRegionDecoder.newInstance(item.fileUri, false);
					// step 4: 指定decode的Bitmap配置, 采用16位decode
					regionOptions = new BitmapFactory.Options();
					regionOptions.inPreferredConfig = Bitmap.Config.RGB_565;
					// step 5: decode指定的区域
					Bitmap bitmap = regionDecoder.decodeRegion(regionRect, regionOptions);
					// step 6: 更新显示
					setImageBitmap(bitmap);
				} catch (IOException e) {
					// If the file cannot be opened, no bitmap is set and the view keeps whatever
					// it showed; without a region, drags decode nothing.
					e.printStackTrace();
					regionRect = null;
				}
			} else {
				ImageLoader.getInstance().displayImage("file://" + item.fileUri, this);
			}
		} else if (!TextUtils.isEmpty(item.thumbFileUri)) {
			// Shows the local thumbnail first, then for normal images starts the cached full
			// network image into the same view.
			ImageLoader.getInstance().displayImage("file://" + item.thumbFileUri, this);
			if (imageType == TYPE_NORMAL && !TextUtils.isEmpty(item.netUri)) {
				ImageLoader.getInstance().displayImage(item.netUri, this, options);
			}
		} else if (!TextUtils.isEmpty(item.thumbNetUri)) {
			ImageLoader.getInstance().displayImage(item.thumbNetUri, this);
		} else if (!TextUtils.isEmpty(item.netUri)) {
			ImageLoader.getInstance().displayImage(item.netUri, this);
		}
	}
	
	/**
	 * Null is ignored, keeping the previous item. The item is only drawn by onDraw if nothing was
	 * drawn yet; otherwise use drawImageItem.
	 */
	public void setImageItem(ImageItem item) {
		Log.i(TAG, "imageFinalTest setImageItem item=" + item);
		if (item != null) {
			imageItem = item;
		}
	}
	
	/**
	 * Loads the item at once, bypassing the first-draw check.
	 */
	public void drawImageItem(ImageItem item) {
		drawItem(item);
	}

	/**
	 * Image pixels per view pixel across the width, set when a tall image is loaded.
	 */
	private float imageWeiboScaleRatio;

	BitmapRegionDecoder regionDecoder;

	Rect regionRect;

	BitmapFactory.Options regionOptions;

	/**
	 * Moves the region against the finger: dragging up 10 view pixels with ratio 2 shifts it down
	 * 20 image pixels. Past the image top or bottom the region is still offset but not decoded, so
	 * the last bitmap stays.
	 */
	private void moveImageWeibo(final float y) {
		final int deltaYScaled = (int) (imageWeiboScaleRatio * y);
		if (regionRect != null) {
			regionRect.offset(0, -deltaYScaled);
			if (regionRect.bottom > imageItem.height 
					|| regionRect.top < 0) {
				// do nothing
			} else {
				// Posting reads regionRect when the runnable runs, after this touch event, still
				// on the main thread.
				post(new Runnable() {
					
					@Override
					public void run() {
						setImageBitmap(regionDecoder.decodeRegion(regionRect, regionOptions));
					}
				});
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * saveScale is multiplied and clamped before the drawable check; when clamped the factor is
	 * recomputed to land on the limit: at 3.5 a factor of 1.5 would give 5.25, so saveScale
	 * becomes 4 and factor 4 / 3.5 ≈ 1.14.
	 */
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scaleFactor = detector.getScaleFactor();

		float previousScale = saveScale;

		saveScale *= scaleFactor;

		final float imageScale = getImageScale();

		if (getDrawable() == null) {
			return true;
		}

		if (saveScale > maxScale) {
			saveScale = maxScale;
			scaleFactor = maxScale / previousScale;
		} else if (saveScale < minScale) {
			saveScale = minScale;
			scaleFactor = minScale / previousScale;
		}

		matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(),
				detector.getFocusY());

		adjustImagePosition();

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mode = MODE_ZOOM;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	public void setClickListener(OnImageClickListener clickListener) {
		this.mClickListener = clickListener;
	}

	/**
	 * Centers the image on any axis where it is smaller than the view, else closes gaps at the
	 * edges; width 1080 with image 100..700 gives xOffset 540 - 700 + 300 = 140, moving it to
	 * 240..840.
	 */
	private void adjustImagePosition() {
		float xOffset = 0.0f, yOffset = 0.0f;

		RectF rect = getMatrixRect();

		// process the x direction
		if (rect.width() < width) {
			xOffset = width / 2 - rect.right + rect.width() / 2;
		} else {
			if (rect.right < width) {// no space at right part of the screen
				xOffset = width - rect.right;
			}

			if (rect.left > 0) {
				xOffset = -rect.left;
			}
		}

		if (rect.height() < height) {
			yOffset = height / 2 - rect.bottom + rect.height() / 2;
		} else {
			if (rect.top > 0) {
				yOffset = -rect.top;
			}

			if (rect.bottom < height) {
				yOffset = height - rect.bottom;
			}
		}

		matrix.postTranslate(xOffset, yOffset);
	}

	/**
	 * Clamps a drag so no edge of an overflowing image comes inside the view; an axis where the
	 * image fits does not move. Left at -50 with a drag of +80 is cut to +50.
	 */
	private void adjustDragDistance(float xOffset, float yOffset) {
		RectF matrixRect = getMatrixRect();

		if (matrixRect.width() > width) {
			if (xOffset > 0) {
				if (matrixRect.left + xOffset > 0) {
					xOffset = -matrixRect.left;
				}
			} else {
				if (matrixRect.right - width + xOffset < 0) {
					xOffset = -(matrixRect.right - width);
				}
			}
		} else {
			xOffset = 0;
		}

		if (matrixRect.height() > height) {
			if (yOffset > 0) {
				if (matrixRect.top + yOffset > 0) {
					yOffset = -matrixRect.top;
				}
			} else {
				if (matrixRect.bottom - height + yOffset < 0) {
					yOffset = -(matrixRect.bottom - height);
				}
			}
		} else {
			yOffset = 0;
		}

		matrix.postTranslate(xOffset, yOffset);
	}

	private void checkSidingStatus() {
	}

	/**
	 * ObjectAnimator drives the "scale" property through setScale, animating the zoom back to
	 * minScale over 200 ms.
	 */
	public void resetScale() {
		ObjectAnimator scaleAnimation = ObjectAnimator.ofFloat(this, "scale",
				saveScale, minScale);
		scaleAnimation.setDuration(200).start();
	}

	/**
	 * target is absolute: from 2 to 4 applies factor 2 about the view center; it is not clamped to
	 * minScale..maxScale.
	 */
	public void setScale(float target) {
		float factor = target / saveScale;

		matrix.postScale(factor, factor, width / 2, height / 2);
		saveScale = target;

		adjustImagePosition();
		setImageMatrix(matrix);
		invalidate();
	}

	public void scaleToMax() {
		ObjectAnimator scaleAnimation = ObjectAnimator.ofFloat(this, "scale",
				saveScale, maxScale);
		scaleAnimation.setDuration(500).start();
	}

	/**
	 * Maps the drawable's intrinsic bounds through the matrix into a new rect.
	 */
	private RectF getMatrixRect() {
		Matrix matrix = this.matrix;
		RectF rect = new RectF();

		Drawable drawable = getDrawable();
		if (null == drawable) {
			return rect;
		}

		// 获取图片高宽
		rect.set(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		// 获取矩阵当前值
		matrix.mapRect(rect);
		return rect;
	}

	/**
	 * MSCALE_X is the scale because this class applies only scales and translations.
	 */
	private float getImageScale() {
		matrix.getValues(floatMatrix);
		return floatMatrix[Matrix.MSCALE_X];
	}

	private void calcPadding() {
		right = width * saveScale - width - 2 * redundantXSpace * saveScale;
		bottom = height * saveScale - height - 2 * redundantYSpace * saveScale;
	}

	/**
	 * A single tap is reported only once no double tap can follow.
	 */
	private GestureDetector.SimpleOnGestureListener clickListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (imageType == TYPE_IMAGE_WEIBO) {
				return true;
			}
			// Any zoom above fitted animates back to minScale; otherwise zooms to maxScale.
			if (saveScale > 1) {
				resetScale();
			} else {
				scaleToMax();
			}

			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (mClickListener != null) {
				mClickListener.onClick(ScaleImageView.this);
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (mClickListener != null) {
				mClickListener.onLongClick(ScaleImageView.this, imageItem);
			}
		}

	};
}
