/*
 * Runs a classroom's group chat screen: it reads the room ID from its arguments, loads the room to
 * learn its chat group, and binds a message adapter for that group to the list. Typed text and
 * images picked through SelectImageActivity go out through IMServer. Send callbacks and local
 * broadcasts all refresh that same adapter and scroll to its last item. The emoticon board and
 * soft keyboard share the input area, so showing the board freezes the container's height and
 * hiding it restores the layout weight. A notice banner and an unread-post badge follow
 * MessageServer and RoomServer counts, and a draft left in the box is saved in onDestroy and
 * restored by the next init.
 */
package com.veltadex.moocmate.ui.fragment.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.ClickableCheck;
import com.veltadex.moocmate.core.util.DeviceUtil;
import com.veltadex.moocmate.core.util.EmojiUtil;
import com.veltadex.moocmate.core.util.EventHandler;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.ImageUtil;
import com.veltadex.moocmate.core.util.KeyboardUtil;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.IMServer;
import com.veltadex.moocmate.server.MessageServer;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.backhandler.BackHandler;
import com.veltadex.moocmate.ui.activity.MainActivity;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.veltadex.moocmate.ui.adapter.ChatMessageAdapter;
import com.veltadex.moocmate.ui.emoticon.EmoticonPageAdapter;
import com.veltadex.moocmate.ui.emoticon.EmoticonTextWatcher;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.message.MessageFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.ClassRoomInfoFragment;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class ChatFragment extends BaseFragment {
	private final static String TAG = ChatFragment.class.getSimpleName();

	/**
	 * Request code sent with the image picker intent and matched in onActivityResult to pick up
	 * the chosen images.
	 */
	public static final int REQUEST_SELECT_IMAGE = 10087;

	/**
	 * Read from the "room_id" argument in initRoomInfo; it keys the unread-post cache, the saved
	 * draft and every send call.
	 */
	int mRoomID;
	/**
	 * Stays null until the room lookup in initRoomInfo succeeds and stores the room's chat group
	 * here.
	 */
	String mChatGroupID;
	/**
	 * Loaded by initRoomInfo; its post count drives the unread-post badge.
	 */
	Room mRoom;

	LinearLayoutManager mLayoutManager;
	RecyclerView mList;
	ChatMessageAdapter mAdapter;

	private BroadcastReceiver mChatReceiver;

	private RelativeLayout mContainer;
	View mEmoticonBoard;
	EditText mMessageEdit;
	/**
	 * Input connection of the edit box, used by the emoticon pager to insert and delete text as if
	 * it were typed.
	 */
	BaseInputConnection mInputConnection;
	TextView mSendButton;
	private ImageView mAddEmoticon;
	private ImageView mSendImage;
	private ViewPager mEmoticonPager;
	LinearLayout mEmoticonIndicator;

	/**
	 * First-use guide overlay, set back to null once a touch removes it.
	 */
	FrameLayout mGotoPostGuideView;

	private TextView unreadPostCount;

	/**
	 * initRoomInfo reads "room_id" from these arguments, so building the fragment any other way
	 * makes init throw.
	 */
	public static ChatFragment newInstance(int roomID) {
		ChatFragment fragment = new ChatFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("room_id", roomID);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected int getLayoutViewId() {
		return R.layout.fragment_chat;
	}

	@Override
	public void onStart() {
		super.onStart();
		showGoPostGuide();
		// Marks the whole group read each time the screen comes back into view.
		IMServer.getInstance().markAllMessageAsRead(mChatGroupID);
	}

	@Override
	public void onResume() {
		super.onResume();
		// True moves the banner with no animation, since the screen is only just returning.
		updateNotificationItem(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes both the keyboard and the emoticon board; false keeps hideEmoticonBoard from
		// reopening the keyboard.
		KeyboardUtil.hideSoftInput(mActivity);
		hideEmoticonBoard(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//remove message receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mChatReceiver);

		// Marks everything read again, so messages that arrived while the screen was open are not
		// left counted as unread.
		IMServer.getInstance().markAllMessageAsRead(mChatGroupID);

		// Saves the draft only when TextUtil.realTextCount finds text; with a zero count any draft
		// saved earlier is left as it is.
		if (TextUtil.realTextCount(mMessageEdit.getText().toString()) != 0) {
			IMServer.getInstance().updateUnsentMessage(mRoomID, mMessageEdit.getText().toString());
		}

		// Removes the handler registered in initHandler, so notice-count messages stop reaching
		// this fragment.
		HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.CHAT_FRAGMENT);
	}

	@Override
	public Config getConfig() {
		return new Config.Builder()
				.hasToolbar(true)
				.hasToolbarShadow(true)
				.build();
	}

	@Override
	protected void onInflateMenu(Toolbar toolbar) {
		toolbar.inflateMenu(R.menu.menu_room_detail);
		// Keeps the count view inside the post-library action view; updateUnreadCount writes to
		// it, so the menu must be inflated before the room callback runs.
		unreadPostCount =  (TextView)getMenu().findItem(R.id.room_library).getActionView().findViewById(R.id.notification_count);
		((ImageView)getMenu().getItem(1).getActionView().findViewById(R.id.icon)).setImageResource(R.drawable.icon_room_info);
	}

	/**
	 * Unread posts are the room's post count minus the count cached when the post list was last
	 * opened. For example, 130 posts with 20 cached gives 110, shown as "99"; a result of 5 shows
	 * "5"; zero or less hides the badge.
	 */
	final void updateUnreadCount() {
		int unreadCount = mRoom.getPosts_count() - RoomServer.getInstance().getCachePostCount(mRoomID);
		if (unreadCount >= 99) {
			unreadPostCount.setVisibility(View.VISIBLE);
			unreadPostCount.setText("99");
		} else if (unreadCount > 0) {
			unreadPostCount.setVisibility(View.VISIBLE);
			unreadPostCount.setText(String.valueOf(unreadCount));
		} else {
			unreadPostCount.setVisibility(View.GONE);
		}
	}

	@Override
	protected boolean onMenuItemClick(MenuItem item) {
		// Clicks rejected by ClickableCheck are dropped but still reported as handled, so the
		// toolbar does nothing with them.
		if (!ClickableCheck.checkClickable()) {
			return true;
		}

		switch (item.getItemId()) {
			case R.id.room_library:
				PostListFragment.newInstance(mRoomID).showMe();
				// Caches the current post count as seen, so later badge updates show zero until
				// new posts arrive.
				RoomServer.getInstance().updateCachePostCount(mRoomID, mRoom.getPosts_count());
				unreadPostCount.setVisibility(View.GONE);
				HashMap<String, String> event = new HashMap<>();
				event.put("room_id", String.valueOf(mRoomID));
				MobclickAgent.onEvent(mActivity, "to_post_list", event);
				break;
			case R.id.room_info:
				ClassRoomInfoFragment.newInstance(mRoomID).showMe();
				break;
			default:
				// Returning false leaves unknown items to other handlers.
				return false;
		}

		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the picker's result is handled here; a cancelled pick still refreshes the list and
		// scrolls it.
		if (requestCode == REQUEST_SELECT_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				// Each picked image arrives as a content URI under "image_list_uri_key" and is
				// turned into a file path before sending.
				List<Uri> uriList = data.getParcelableArrayListExtra("image_list_uri_key");

				for (Uri uri : uriList) {
					String filePath = TextUtil.parseMediaUriToFilePath(mActivity, uri);
					BitmapFactory.Options options = ImageUtil.getLocalImageInfo(mActivity, Uri.parse(filePath));
					// The image's pixel width and height, read without sending anything, let
					// ImageUtil.isImageWeibo decide the flag passed with the message.
					boolean isMultipleImage = ImageUtil.isImageWeibo(options.outWidth, options.outHeight);
					// Each image goes as its own message. Callbacks may arrive off the UI thread,
					// so the refresh is posted to it, and it is skipped once the fragment is
					// detached.
					IMServer.getInstance().sendImageMessage(mRoomID, mChatGroupID, filePath, isMultipleImage, new DataListener<EMMessage>() {
						@Override
						public void onRequestSuccess(EMMessage emMessage) {
							if (isAdded()) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						}

						@Override
						public void onRequestError(int code, final ErrorData data) {
							if (isAdded()) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ErrorHelper.getInstance().handleError(data);
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						}

						@Override
						public void onNetError(String errorMessage) {

						}
					});
				}
			}
			// Refreshes and jumps to the last item at once, without waiting for any send callback.
			mAdapter.notifyDataSetChanged();
			mList.scrollToPosition(mAdapter.getItemCount() - 1);
		}
	}

	@Override
	protected void onAnimationDone() {
		// mList is only assigned in init, hence the check before scrolling to the newest message.
		if (mList != null) {
			mList.scrollToPosition(mAdapter.getItemCount() - 1);
		}
	}

	@Override
	protected void init() {
		mList = (RecyclerView) findViewById(R.id.list);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mAdapter = new ChatMessageAdapter(getActivity(), mChatGroupID);
		mList.setLayoutManager(mLayoutManager);
		mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			// False until the first onScrolled call, so that call never closes the inputs; after
			// it, a fling that is still settling closes the keyboard and the emoticon board.
			private boolean mUserPulledList = false;

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (mUserPulledList && mList.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
					hideEmoticonBoard(false);
					KeyboardUtil.hideKeyboard(mMessageEdit, mActivity);
				}
				if (!mUserPulledList) {
					mUserPulledList = true;
				}
			}
		});
		mList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Lifting a finger on the list closes both inputs; returning false lets the list
				// still handle the touch as a scroll.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					hideEmoticonBoard(false);
					KeyboardUtil.hideKeyboard(mMessageEdit, mActivity);
				}
				return false;
			}
		});

		initEditBox();
		initMessageReceiver();
		initRoomInfo();

		mNotificationHolder = findViewById(R.id.new_notification);
		mNotificationContent = (TextView) findViewById(R.id.notification_content);
		mNotificationClose = findViewById(R.id.close_notification);
		// Tapping the banner goes through the shared onClick; the close button instead resets the
		// notice count and slides the banner away.
		mNotificationHolder.setOnClickListener(onClick);
		mNotificationClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageServer.getInstance().resetSlideNoticeCount("message_count");
				updateNotificationItem(false);
			}
		});

		// Restores the draft saved by onDestroy; the text watchers added in initEditBox are
		// already in place, so appending also sets the send button state.
		if (IMServer.getInstance().getUnsentMessage(mRoomID) != null) {
			mMessageEdit.getText().append(IMServer.getInstance().getUnsentMessage(mRoomID));
		}

		initHandler();
	}

	private void initRoomInfo() {
		try {
			// Without arguments getArguments returns null, and the resulting NullPointerException
			// is rethrown as an IllegalArgumentException.
			mRoomID = getArguments().getInt("room_id");
		} catch (NullPointerException e) {
			throw new IllegalArgumentException("You should call the fragment with newInstance() method");
		}

		// The list stays without an adapter until this succeeds, because the title, chat group and
		// adapter are all set in the callback.
		RoomServer.getInstance().getRoomByID(false, mRoomID, new BackHandler<Room>() {
			@Override
			public void onRequestSuccess(Room room) {
				mRoom = room;
				setTitle(room.getName());
				mChatGroupID = mRoom.getChatgroup_id();
				IMServer.getInstance().markAllMessageAsRead(mChatGroupID);
				// A new adapter is built now that the group ID is known, and the scroll target
				// comes from its item count.
				mAdapter = new ChatMessageAdapter(getActivity(), mChatGroupID);
				mList.scrollToPosition(mAdapter.getItemCount() - 1);
				mList.setAdapter(mAdapter);
				// Needs both mRoom and the menu's count view from onInflateMenu.
				updateUnreadCount();
			}

			// Without its room the chat cannot work: the error is shown and the page left.
			@Override
			public void onRequestError(final int code, final ErrorData data) {
				ErrorHelper.getInstance().handleError(data);
				onBackPressed();
			}

			@Override
			public void onNetError(String errorMessage) {
				ErrorHelper.getInstance().showErrorMessage(errorMessage);
				onBackPressed();
			}
		});
	}

	/**
	 * receive immediate messages and refresh the list
	 */
	private void initMessageReceiver() {
		mChatReceiver = new ChatMessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.veltadex.moocmate.im.new_message");
		filter.addAction("com.veltadex.moocmate.im.ack_message");
		filter.addAction("com.veltadex.moocmate.im.cmd_message");
		filter.addAction("com.veltadex.moocmate.im.delivery_ack_message");
		filter.addAction("com.veltadex.moocmate.im.server_disconnected");
		// Registered through LocalBroadcastManager, so only broadcasts sent inside the app reach
		// it; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mChatReceiver, filter);
	}

	private void initHandler() {
		EventHandler handler = new EventHandler();
		// An UPDATE_NOTICE_COUNT message sent to the CHAT_FRAGMENT handler reruns the banner
		// update with animation.
		handler.addMessageProcessor(HandlerUtil.MessageCode.UPDATE_NOTICE_COUNT, new EventProcessor() {
			@Override
			public void process(Message message) {
				updateNotificationItem(false);
			}
		});
		HandlerUtil.getInstance().addHandler(HandlerUtil.HandlerKey.CHAT_FRAGMENT, handler);
	}

	private void initEditBox() {
		mContainer = (RelativeLayout) findViewById(R.id.container);
		mEmoticonBoard = findViewById(R.id.emoticon_holder);
		mMessageEdit = (EditText) findViewById(R.id.message_edit);
		mAddEmoticon = (ImageView) findViewById(R.id.add_emoticon);
		mSendImage = (ImageView) findViewById(R.id.send_img);
		mSendButton = (TextView) findViewById(R.id.send_message);
		mEmoticonPager = (ViewPager) findViewById(R.id.emoticon_pager);

		mMessageEdit.setOnClickListener(onClick);
		mAddEmoticon.setOnClickListener(onClick);
		mSendImage.setOnClickListener(onClick);
		mSendButton.setOnClickListener(onClick);

		// An input connection made from a blank EditorInfo lets emoticon taps commit text and send
		// delete keys straight into the edit box.
		mInputConnection = (BaseInputConnection) mMessageEdit.onCreateInputConnection(new EditorInfo());
		EmoticonPageAdapter adapter = new EmoticonPageAdapter(getActivity());
		adapter.setSelectedListener(new EmoticonPageAdapter.SelectedListener() {
			@Override
			public void onSelected(View view, String word) {
				// A key-down with an unknown key code is sent before the word is committed, and
				// the cursor ends up after the inserted word.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN);
				mInputConnection.sendKeyEvent(event);
				mInputConnection.commitText(word, 1);
			}

			@Override
			public void onDelete() {
				KeyEvent event = new KeyEvent(
						KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
				mInputConnection.sendKeyEvent(event);
			}
		});

		//add dot indicator
		mEmoticonIndicator = (LinearLayout) rootView.findViewById(R.id.dot_indicator_container);
		// One dot per emoticon page, sized and spaced from dimension resources; the first dot
		// starts active to match the pager's first page.
		for (int index = 0; index < EmojiUtil.getPageCount(); index++) {
			View emptyDot = new View(mActivity);
			int padding = mActivity.getResources().getDimensionPixelSize(R.dimen.image_detail_dot_indicator_padding);
			int sizePx = mActivity.getResources().getDimensionPixelSize(R.dimen.image_detail_dot_indicator_size);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sizePx, sizePx);
			lp.leftMargin = padding;
			lp.rightMargin = padding;
			emptyDot.setLayoutParams(lp);
			emptyDot.setBackgroundResource(R.drawable.emoticon_page_indicator);

			if (index == 0) {
				emptyDot.setBackgroundResource(R.drawable.emoticon_page_indicator_active);
			}

			mEmoticonIndicator.addView(emptyDot);
		}

		mEmoticonPager.setAdapter(adapter);
		mEmoticonPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				//change dot indicator
				for (int index = 0; index < mEmoticonIndicator.getChildCount(); index++) {
					// Only the dot at the selected position gets the active drawable; all others
					// are reset.
					if (index == position) {
						mEmoticonIndicator.getChildAt(index).setBackgroundResource(R.drawable.emoticon_page_indicator_active);
					} else {
						mEmoticonIndicator.getChildAt(index).setBackgroundResource(R.drawable.emoticon_page_indicator);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// EmoticonTextWatcher is added first, then a watcher that swaps between the image button
		// and the send button.
		mMessageEdit.addTextChangedListener(new EmoticonTextWatcher(getActivity()));
		// Sets the starting state of the send button, because the watcher below only reacts to
		// later edits.
		if (TextUtil.realTextCount(mMessageEdit.getText().toString()) > 0) {
			mSendButton.setEnabled(true);
		} else {
			mSendButton.setEnabled(false);
		}
		mMessageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// With real text the send button replaces the image button; when the box is
				// emptied, the image button shows again.
				if (TextUtil.realTextCount(mMessageEdit.getText().toString()) > 0) {
					mSendImage.setVisibility(View.GONE);
					mSendButton.setVisibility(View.VISIBLE);
					mSendButton.setEnabled(true);
				} else {
					mSendImage.setVisibility(View.VISIBLE);
					mSendButton.setVisibility(View.GONE);
					mSendButton.setEnabled(false);
				}
			}
		});
	}

	final void showEmoticonBoard() {
		// only show when not yet visible
		if (mEmoticonBoard.getVisibility() != View.VISIBLE) {
			// Tints the emoticon icon to mark the board as open; hideEmoticonBoard clears the
			// tint.
			mAddEmoticon.getDrawable().setColorFilter(mActivity.getResources().getColor(R.color.color_24b0f0),
					PorterDuff.Mode.SRC_IN);

			KeyboardUtil.hideKeyboard(mMessageEdit, getActivity());
			// The board takes the keyboard height from DeviceUtil, and the soft input is kept
			// hidden while the board is open.
			mEmoticonBoard.getLayoutParams().height = DeviceUtil.getKeyboardHeight(getActivity());
			mEmoticonBoard.setVisibility(View.VISIBLE);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// Pins the container to a fixed height so the layout does not jump while the keyboard
			// goes away.
			freezeContainerHeight();
		}
	}

	/**
	 * True brings the keyboard back in place of the board. The container is first fixed at the
	 * board's top, so the list keeps its size, and its weight is restored 200 ms later once the
	 * keyboard has had time to appear. False hides the board and restores the weight at once.
	 */
	final void hideEmoticonBoard(boolean isSoftInputVisible) {
		if (mEmoticonBoard.getVisibility() == View.VISIBLE) {
			mAddEmoticon.getDrawable().clearColorFilter();

			if (isSoftInputVisible) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
				lp.height = mEmoticonBoard.getTop();
				lp.weight = 0.0f;
				mEmoticonBoard.setVisibility(View.GONE);
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				KeyboardUtil.showKeyboard(mMessageEdit, getActivity());
				mMessageEdit.postDelayed(new Runnable() {
					@Override
					public void run() {
						unfreezeContainerHeight();
					}
				}, 200);
			} else {
				mEmoticonBoard.setVisibility(View.GONE);
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				unfreezeContainerHeight();
			}
		}
	}

	/**
	 * freeze container when user shows emoticon board
	 */
	private void freezeContainerHeight() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		// Fixes the height at the app content height with weight 0, so the LinearLayout parent
		// stops stretching the container.
		lp.height = DeviceUtil.getAppContentHeight(getActivity());
		lp.weight = 0.0f;
	}

	/**
	 * Weight 1 hands the container's size back to its LinearLayout parent.
	 */
	final void unfreezeContainerHeight() {
		((LinearLayout.LayoutParams) mContainer.getLayoutParams()).weight = 1.0f;
	}

	/*------------------------------- notification bar --------------------------------*/
	View mNotificationHolder;
	private TextView mNotificationContent;
	private View mNotificationClose;

	/**
	 * Slides the banner into view when MessageServer holds unread notices, or up by its own height
	 * when there are none; immediate makes the move take no time. For example, 150 notices shows
	 * the 99+ text, 7 shows the count and 0 hides the banner.
	 */
	final void updateNotificationItem(boolean immediate) {
		int slideNoticeCount = MessageServer.getInstance().getSlideNoticeCount("message_count");
		int itemHeight = mActivity.getResources().getDimensionPixelOffset(R.dimen.chat_notification_item_height);
		int duration = immediate ? 0 : 300;
		if (slideNoticeCount > 99) {
			mNotificationContent.setText("你有99+条新消息");
			mNotificationHolder.clearAnimation();
			mNotificationHolder.animate().translationY(0).setDuration(duration).start();
		} else if (slideNoticeCount > 0) {
			mNotificationContent.setText("你有" + slideNoticeCount + "条新消息");
			mNotificationHolder.clearAnimation();
			mNotificationHolder.animate().translationY(0).setDuration(duration).start();
		} else {
			mNotificationHolder.clearAnimation();
			mNotificationHolder.animate().translationY(-itemHeight).setDuration(duration).start();
		}
	}

	/**
	 * One listener serves the edit box, emoticon toggle, image button, send button and banner, and
	 * tells them apart by view identity.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == mAddEmoticon) {
				if (mEmoticonBoard.getVisibility() == View.VISIBLE) {
					// With the board open, the tap switches back to the keyboard, so true is
					// passed.
					hideEmoticonBoard(true);
				} else {
					showEmoticonBoard();
				}
			} else if (v == mMessageEdit) {
				// Tapping the edit box counts as reading the banner's notices; the scroll to the
				// newest message waits 300 ms while the keyboard opens.
				hideEmoticonBoard(false);
				MessageServer.getInstance().resetSlideNoticeCount("message_count");
				updateNotificationItem(false);
				mList.postDelayed(new Runnable() {
					@Override
					public void run() {
						mList.scrollToPosition(mAdapter.getItemCount() - 1);
					}
				}, 300);
			} else if (v == mSendImage) {
				startActivityForResult(SelectImageActivity.setIntentParams(mActivity, SelectImageActivity.SELECT_IMAGES), REQUEST_SELECT_IMAGE);
			} else if (v == mSendButton) {
				// Disabled at once so a second tap cannot send the same text twice; clearing the
				// box then keeps it disabled through the text watcher.
				mSendButton.setEnabled(false);
				if (TextUtil.realTextCount(mMessageEdit.getText().toString()) > 0) {
					final String content = mMessageEdit.getText().toString();
					mMessageEdit.setText("");
					KeyboardUtil.hideKeyboard(mMessageEdit, mActivity);
					// The saved draft is cleared only after a successful send; the adapter is
					// reloaded with refreshData on both success and error.
					IMServer.getInstance().sendTextMessage(mRoomID, mChatGroupID, content, new DataListener<EMMessage>() {
						@Override
						public void onRequestSuccess(EMMessage emMessage) {
							IMServer.getInstance().clearUnsentMessage(mRoomID);
							if (isAdded()) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mAdapter.refreshData();
									}
								});
							}
						}

						@Override
						public void onRequestError(int code, final ErrorData data) {
							if (isAdded()) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ErrorHelper.getInstance().handleError(data);
										mAdapter.refreshData();
									}
								});
							}
						}

						@Override
						public void onNetError(String errorMessage) {

						}
					});
				}
			} else if (v == mNotificationHolder) {
				// The message list opens only when the host activity is MainActivity.
				if (mActivity instanceof MainActivity) {
					MessageFragment.newInstance(false).showMe();
					HashMap<String, String> event = new HashMap<>();
					event.put("type", "chat_banner");
					MobclickAgent.onEvent(mActivity, "notificitions_click", event);
				}
			}
		}
	};

	class ChatMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every registered action, including server_disconnected, leads to the same refresh
			// and scroll to the last item.
			mAdapter.notifyDataSetChanged();
			mList.scrollToPosition(mAdapter.getItemCount() - 1);
		}
	}

	private void showGoPostGuide() {
		SPUtil spUtil = SPUtil.getInstance();
		final String userShownGuidePreferenceKey = "user_guide_goto_post";
		// Shown only while the stored flag is false; the flag is written as soon as the guide is
		// added, so the guide does not come back even if it is never touched.
		if (!spUtil.getBoolean(userShownGuidePreferenceKey, false)) {
			// The guide is added to the decor view's top_container, so it covers the whole
			// activity and not only this fragment's layout.
			final FrameLayout rootContainer = (FrameLayout) mActivity.getWindow().getDecorView().findViewById(R.id.top_container);

			mGotoPostGuideView = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.view_guide_chat_to_post, rootContainer, false);
			rootContainer.addView(mGotoPostGuideView);

			mGotoPostGuideView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch removes the guide and consumes the event, so it does not reach the
					// views beneath.
					rootContainer.removeView(mGotoPostGuideView);
					mGotoPostGuideView = null;
					return true;
				}
			});

			spUtil.putBoolean(userShownGuidePreferenceKey, true);
		}
	}
}
