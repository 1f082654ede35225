/*
 * Builds a banner carousel: a RelativeLayout holding a ViewPager whose height is 480/1080 of the
 * screen width, filled with slides fetched from RoomServer. A Handler advances the pager by one
 * page every toNextTime milliseconds and posts itself again while isStartSwitchImage is true. A
 * touch on a slide cancels the pending switch, and settling or releasing schedules it again. The
 * adapter reports Integer.MAX_VALUE pages and maps each position onto a slide by modulo. Tapping a
 * slide parses its uri to open a room or post screen and logs an analytics event.
 */
package com.veltadex.moocmate.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.Carousels;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.ClassRoomUnjoinInfoFragment;
import com.veltadex.moocmate.ui.fragment.post.PostDetailFragment;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//广告栏动态显示图片
public class SwitchImageViewPager {
	private static final String TAG = SwitchImageAdapter.class.getSimpleName() ;

	ViewPager viewPager = null;

	SwitchImageAdapter adapter;

	private RelativeLayout wholeView;
	private RelativeLayout.LayoutParams layoutParams = null;
	
	private Context context;

	private int viewHeight;
	
	private DisplayImageOptions options  = null;

	/**
	 * Delay in milliseconds used by every postDelayed call, both for automatic switching and for
	 * resuming after a touch.
	 */
	int toNextTime = 5000;
	boolean isStartSwitchImage = true;
	/**
	 * Set on ACTION_DOWN on a slide and cleared by whichever path resumes switching first, so the
	 * switch is posted only once.
	 */
	boolean isOnTouch = false;

	public SwitchImageViewPager(Context context) {
		this.context = context;
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay() ;
		Point point = new Point() ;
		display.getSize(point);
		int width = point.x;
		// Integer math multiplies before dividing to keep precision: a width of 720 gives
		// 480*720/1080 = 345600/1080 = 320 pixels.
		viewHeight = 480*width/1080 ;
		GKLog.d(TAG, "banner width: " + width + "; height: " + viewHeight) ;
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, viewHeight);

		initView();

		initData();
		
		initDisplayOptions();


		// The first switch is scheduled here whether or not the slides have loaded yet; after it
		// runs, handleMessage keeps the cycle going.
		if (isStartSwitchImage) {
			hanler.postDelayed(switchRunable, toNextTime);
		}
	}
	
	private void initDisplayOptions() {
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build() ;
	}

	private void initData() {
		// Only a non-null success result creates and sets the adapter; the error and
		// network-failure callbacks do nothing, so the pager stays without an adapter.
		RoomServer.getInstance().getCarousel(new DefaultBackHandler<Carousels>() {
			@Override
			public void onRequestSuccess(Carousels data) {
				if (data != null) {
					adapter = new SwitchImageAdapter(data.getSlides());
					viewPager.setAdapter(adapter);
				}

			}

			@Override
			public void onRequestError(int code, ErrorData error) {
			}

			@Override
			public void onNetError(String message) {
			}
		});
	}

	private void initView() {

		viewPager = new ViewPager(context);

		wholeView = new RelativeLayout(context);

		wholeView.setLayoutParams(layoutParams);

		wholeView.addView(viewPager, layoutParams);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// After a touch on a slide (isOnTouch), auto-switching resumes once the pager starts
				// settling, or when a tap is released. The flag is then cleared so the delay is
				// posted once.
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					if (isOnTouch) {
						hanler.postDelayed(switchRunable, toNextTime);
						isOnTouch = false ;
					}
				}
			}
		});
	}

	public View getView() {
		return wholeView;
	}

	/**
	 * Sends message 0 to hanler, so the page change itself happens in handleMessage on that
	 * Handler's thread.
	 */
	Runnable switchRunable = new Runnable() {

		@Override
		public void run() {
			hanler.sendEmptyMessage(0);
		}
	};

	Handler hanler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The page count is effectively unbounded, so this can advance indefinitely. With 3
			// slides, moving from position 2 to 3 shows slide 0 through the modulo in
			// instantiateItem.
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
			if (isStartSwitchImage) {
				hanler.postDelayed(switchRunable, toNextTime);
			}
		};
	};

	class SwitchImageAdapter extends PagerAdapter {

		private List<Carousels.Slid> imageUrls;
		private List<ImageView>  imageViews ;

		public SwitchImageAdapter(List<Carousels.Slid> imageUrls) {
			this.imageUrls = imageUrls;
			this.imageViews = new ArrayList<>();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Effectively endless paging, so automatic switching never reaches a last page.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position ) {

			ImageView imageViewItem = null;
			// Positions within the slide list create a fresh view and append it to the imageViews
			// cache.
			if (position < imageUrls.size() && position >= 0) {
				imageViewItem = CreateImage(context,position);
				imageViews.add(imageViewItem) ;
			} else if (imageUrls.size() > 0) {
				// This maps an out-of-range position onto a slide index. With 3 slides, position 7
				// becomes 1. A negative remainder is shifted back into 0..size-1.
				position = position%imageUrls.size();
				if (position < 0) {
					position+=imageUrls.size();
				}
				// No cached view exists at that index, so a new one is built and not cached.
				if (position >= imageViews.size()) {
					imageViewItem = CreateImage(context, position) ;
				} else {
					imageViewItem = imageViews.get(position);
					// A cached view still in the container shows a neighbouring page (one or two
					// slides), and a view can have only one parent, so this page gets its own view.
					if (imageViewItem.getParent() != null) {
						imageViewItem = CreateImage(context, position);
					}
				}

			}

			// When there are no slides, imageViewItem stays null, nothing is added and null is
			// returned.
			if (imageViewItem != null) {
				container.addView(imageViewItem) ;
			}
			
			return imageViewItem;
		}
		
		private ImageView CreateImage(Context context, int position) {

			final Carousels.Slid slid = imageUrls.get(position) ;

			ImageView imageViewItem = new ImageView(context);
			imageViewItem.setLayoutParams(layoutParams);
			imageViewItem.setScaleType(ImageView.ScaleType.FIT_XY);
			imageViewItem.setBackgroundColor(context.getResources().getColor(
					R.color.color_edeeef));

			ImageLoader.getInstance().displayImage(slid.getImage(), imageViewItem, options) ;

			imageViewItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ClickableCheck.checkClickable()) {
						// Example uris: "/room/12" splits into ["", "room", "12"], which has
						// length 3 and opens room 12. "/room/12/post/34" has length 5 and opens
						// post 34 in room 12.
						String[] uriSpilts = slid.getUri().split("/") ;
						//用于区分room和post的id
						if (uriSpilts.length == 3) {
							if (uriSpilts[1].equals("room")) {
								// Integer.valueOf throws NumberFormatException if the id segment
								// is not numeric.
								final int roomID = Integer.valueOf(uriSpilts[2]) ;
								RoomServer.getInstance().getRoomByID(false, roomID , new DefaultBackHandler<Room>() {
									@Override
									public void onRequestSuccess(Room room) {
										super.onRequestSuccess(room);

										// A member goes to the post list when the room has no chat
										// group id, or to chat otherwise. A non-member goes to the
										// room's join info screen.
										if (room.is_member()) {
											if (TextUtil.isEmpty(room.getChatgroup_id())) {
												PostListFragment.newInstance(roomID).showMe();
											} else {
												ChatFragment.newInstance(roomID).showMe();
											}
										} else {
											ClassRoomUnjoinInfoFragment.newInstance(room).showMe();
										}
									}
								});
							}
						} else if (uriSpilts.length == 5) {
							//post类型的广告条
							if (uriSpilts[1].equals("room") && uriSpilts[3].equals("post")) {
								PostDetailFragment.newInstance(Integer.valueOf(uriSpilts[2]), Integer.valueOf(uriSpilts[4]), false).showMe();
							}
						}

						// The analytics event is sent for every click that passes the check,
						// whether or not the uri matched a known form.
						HashMap<String,String> umengMap = new HashMap<>() ;
						umengMap.put("carousel_id", String.valueOf(slid.getId()));
						MobclickAgent.onEvent(v.getContext(), "click_carousel", umengMap);
					}
				}
			});

			imageViewItem.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Cancels the pending switch so the banner does not move while a finger is
						// down.
						hanler.removeCallbacks(switchRunable) ;
						isOnTouch = true ;
					} else if (event.getAction() == MotionEvent.ACTION_UP && isOnTouch) {
						// A tap never lets the pager settle, so the switch is posted again here.
						hanler.postDelayed(switchRunable, toNextTime);
						isOnTouch = false ;
					}
					// Returning false leaves the event unconsumed, so the click listener and the
					// pager's swipe handling still receive it.
					return false;
				}
			});
			return imageViewItem;
		}
	}

	private int dp2px(int value) {
		final float scale = context.getResources()
				.getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 33 dp gives
		// 49.5 + 0.5 = 50 px.
		return (int) (value * scale + 0.5f);
	}

	public void setViewHeight(int viewHeight) {
		// Stores the converted value only; layoutParams was already built in the constructor from
		// the screen-width height.
		this.viewHeight = dp2px(viewHeight);
	}

	/**
	 * Setting false stops handleMessage from posting again, but a switch that is already pending
	 * still fires once. The touch and settle paths also post a switch regardless of this flag.
	 */
	public void setIsStartSwitchImage(boolean isStartSwitchImage) {
		this.isStartSwitchImage = isStartSwitchImage;
	}

	public void setToNextTime(int toNextTime) {
		// Affects only delays posted after this call; a switch already pending keeps its old
		// delay.
		this.toNextTime = toNextTime;
	}
}
