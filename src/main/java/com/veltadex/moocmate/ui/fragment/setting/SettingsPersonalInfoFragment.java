/*
 * Shows and edits the signed-in user's avatar, nickname, gender and education entries, reading
 * every displayed value from SPUtil preferences. A single shared click listener routes taps to
 * child fragments, a gender dialog, the image picker or the first-run confirm step, and ripple
 * views forward to it by calling performClick on their row. Each edit writes SPUtil first and then
 * sends a User built from those values to UserServer, so the write must come before the request.
 * An avatar pick goes from onActivityResult through an upload to a SETTINGS_UPDATEAVATAR message,
 * which the processor registered in initHandler handles by pushing the record and redrawing.
 * Education rows come from six parallel arrays indexed by the EDU_ constants, and the static
 * getters share those keys with other screens.
 */
package com.veltadex.moocmate.ui.fragment.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.ImageUtil;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.model.User;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleListDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.widget.RippleView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class SettingsPersonalInfoFragment extends BaseFragment {

	/**
	 * Display labels for the dialog and gender text; SPUtil stores "male" or "female" instead, and
	 * both the gender case and updatePersonalInfo map between the two forms.
	 */
	public static final String GENDER_MALE = "男";
	public static final String GENDER_FEMALE = "女";

	private static final String TAG = SettingsPersonalInfoFragment.class.getSimpleName();

	/**
	 * Lets onActivityResult recognise the result of the avatar picker started in the
	 * settings_avatar case.
	 */
	private static final int REQUEST_SELECT_AVATAR = 1112;

	/**
	 * Row ids follow the EDU_ order 0 to 5, and index i here matches index i of every key array
	 * below and of eduItemViews, so all of them must be reordered together or rows will show
	 * another level's stored data.
	 */
	private static int[] eduExpIds = new int[] { R.id.settings_edu_doctor, R.id.settings_edu_master,
			R.id.settings_edu_bachelor, R.id.settings_edu_senior_middle, R.id.settings_edu_junior_middle,
			R.id.settings_edu_other };
	// SharedPreferences中保存college信息的key
	private static String[] eduCollegeKey = new String[] { "user_doctor_college", "user_master_college",
			"user_bachelor_college", "user_senior_middle_school", "user_junior_middle_school", "user_other_school" };
	// SharedPreferences中保存major信息的key
	private static String[] eduMajorKey = new String[] { "user_doctor_major", "user_master_major",
			"user_bachelor_major", "user_senior_middle_major", "user_junior_middle_major", "user_other_major" };
	// 各学历对应的等级key
	private static String[] eduLevelKey = new String[] { "doctor", "master", "bachelor", "senior", "junior", "other" };
	// SharedPreferences中保存experience id 的key
	private static String[] eduIdKey = new String[] { "user_doctor_id", "user_master_id", "user_bachelor_id",
			"user_senior_middle_id", "user_junior_middle_id", "user_other_id" };

	/**
	 * Written into each row's settings_edu_level in init, and returned by getEdulevelString.
	 */
	private static String[] eduLevelName = new String[] { "博士", "硕士", "本科", "高中", "初中", "其他" };
	public static final int EDU_DOCTOR = 0;
	public static final int EDU_MASTER = 1;
	public static final int EDU_BACHELOR = 2;
	public static final int EDU_SENIOR_MIDDLE = 3;
	public static final int EDU_JUNIOR_MIDDLE = 4;
	public static final int EDU_OTHER = 5;
	/**
	 * EDU_ADD (6) is one past the last array index and is only passed to gotoEduInfo; using it
	 * with the key getters would throw ArrayIndexOutOfBoundsException.
	 */
	public static final int EDU_ADD = 6;
	private TextView nicknameView;
	private TextView userGender;
	private String avatarUrl;
	private String nickname;

	/**
	 * Read once in init, so it has to be set through setFirstSettings before init runs for the
	 * confirm button to be shown and wired.
	 */
	private boolean isFirstSettings = false;

	/* 由启动该fragment的类传入,确认信息时向此value标示的Handler发送Message */
	HandlerUtil.HandlerKey mMsgHandlerKey = HandlerUtil.HandlerKey.MAIN_ACTIVITY;

	/**
	 * Each row's tag holds a Boolean that tells whether the row has stored data;
	 * updateEduExpStatus casts it, so init sets false on every row before any read.
	 */
	View[] eduItemViews;

	/**
	 * Shared by the toolbar icon, the top rows, every education row, the add row and the confirm
	 * button, and dispatched on the view id.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.settings_avatar: {
				// The picked image comes back to onActivityResult under REQUEST_SELECT_AVATAR.
				Intent intent = SelectImageActivity.setIntentParams(mActivity, SelectImageActivity.SELECT_AVATAR);
				startActivityForResult(intent, REQUEST_SELECT_AVATAR);
				break;
			}
			case R.id.settings_avatar_image: {

				SettingsShowAvatarDetailFragment.newInstance().showMe();
				break;
			}
			case R.id.settings_nickname: {
				SettingsNickNameFragment.newInstance().showMe();
				break;
			}
			case R.id.settings_gender: {

				// Stays -1 when the stored gender is neither "male" nor "female", for example
				// unset or "guess", and is handed to setSingleSelected as the preselected entry.
				int pos = -1;
				if ("male".equals(SPUtil.getInstance().getString("user_gender")))
					pos = 0;
				else if ("female".equals(SPUtil.getInstance().getString("user_gender")))
					pos = 1;
				GKLog.i("dialog", "marked pos=" + pos);

				new SimpleListDialog(mActivity, SimpleListDialog.SelectMode.SINGLE_CHOICE, new String[] { GENDER_MALE,
						GENDER_FEMALE }).setSingleSelected(pos).setOnItemClickListener(
						new BaseConfirmDialog.OnButtonClickListener() {

							@Override
							public void onButtonClick(final Dialog dialog, Bundle args) {
								int position = args.getInt("position");
								GKLog.i("dialog", "selected pos=" + position);
								// Position 0 is the male label; any other position is stored as
								// "female". The SPUtil write comes first because the User below is
								// built from SPUtil.
								if (position == 0)
									SPUtil.getInstance().putString("user_gender", "male");
								else
									SPUtil.getInstance().putString("user_gender", "female");
								UserServer.getInstance().loadUserInfo();
								// Dismissal is posted 300 ms later on the current thread's looper
								// rather than done at once.
								new Handler().postDelayed(new Runnable() {

									@Override
									public void run() {
										dialog.dismiss();
									}

								}, 300);
								// Carries the gender just written, together with the stored
								// nickname and avatar, so the server receives the full record.
								User user = new User();
								user.setGender(SPUtil.getInstance().getString("user_gender"));
								user.setNickname(SPUtil.getInstance().getString("user_nickname"));
								user.setAvatar(SPUtil.getInstance().getString("user_avatar"));
								UserServer.getInstance().modifyUserInfo(user, new DefaultBackHandler<Object>() {

									@Override
									public void onRequestSuccess(Object result) {
									}

									@Override
									public void onRequestError(int code, ErrorData error) {
										showShortToast("请求失败：" + code);
									}

									@Override
									public void onNetError(String err) {
										showShortToast(err);
									}

								});
								// Redraws only while the fragment is visible, because
								// updatePersonalInfo writes into its views.
								if (isVisible()) {
									updatePersonalInfo();
								}
							}
						}).show();

				break;
			}

			case R.id.settings_edu_doctor: {
				gotoEduInfo(EDU_DOCTOR);
				break;
			}

			case R.id.settings_edu_master: {
				gotoEduInfo(EDU_MASTER);
				break;
			}
			case R.id.settings_edu_bachelor: {
				gotoEduInfo(EDU_BACHELOR);
				break;
			}
			case R.id.settings_edu_senior_middle: {
				gotoEduInfo(EDU_SENIOR_MIDDLE);
				break;
			}
			case R.id.settings_edu_junior_middle: {
				gotoEduInfo(EDU_JUNIOR_MIDDLE);
				break;
			}
			case R.id.settings_edu_other: {
				gotoEduInfo(EDU_OTHER);
				break;
			}
			case R.id.settings_edu_add: {
				gotoEduInfo(EDU_ADD);
				break;
			}
			case R.id.confirm_info: {
				// Gender is read from UserServer's user, not from SPUtil; an empty value or
				// "guess" stops the confirm step with a toast that asks for a gender.
				String gender = UserServer.getInstance().getUser().getGender();
				if (TextUtils.isEmpty(gender) || gender.equals("guess")) {
					showShortToast("请选择性别");
				} else {
					String avatarUrl = UserServer.getInstance().getUser().getAvatar();
					// With an existing avatar URL, the bitmap is loaded, saved to
					// ImageServer.tempFileName and uploaded, and the returned URL is set on a new
					// User and sent; on success MAIN_ACTIVITY receives MAIN_UPDATEAVATAR.
					if (!TextUtils.isEmpty(avatarUrl)) {
						ImageLoader.getInstance().loadImage(avatarUrl, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								ImageUtil.downloadImage(ImageServer.tempFileName, loadedImage);
								ImageServer.getInstance().uploadImageToQiniu(loadedImage,
										new DefaultBackHandler<String>() {

											@Override
											public void onRequestSuccess(String result) {
												User user = new User();
												user.setAvatar(result);
												UserServer.getInstance().modifyUserInfo(user,
														new DefaultBackHandler<Object>() {

															@Override
															public void onRequestSuccess(Object result) {
																HandlerUtil.getInstance().sendMessage(
																		HandlerUtil.HandlerKey.MAIN_ACTIVITY, HandlerUtil.MessageCode.MAIN_UPDATEAVATAR);
															}
														});
											}

										});
							}
						});

					} else {
						// With no avatar, the bundled default drawable is decoded and sent through
						// the same upload, modify and notify chain.
						ImageServer.getInstance().uploadImageToQiniu(
								BitmapFactory.decodeResource(mActivity.getResources(),
										R.drawable.default_avatar_with_bg), new DefaultBackHandler<String>() {

									@Override
									public void onRequestSuccess(String result) {
										User user = new User();
										user.setAvatar(result);
										UserServer.getInstance().modifyUserInfo(user,
												new DefaultBackHandler<Object>() {

													@Override
													public void onRequestSuccess(Object result) {
														HandlerUtil.getInstance().sendMessage(
																HandlerUtil.HandlerKey.MAIN_ACTIVITY, HandlerUtil.MessageCode.MAIN_UPDATEAVATAR);
													}
												});
									}

								});

					}
					// GOTO_MAIN_ACTIVITY goes to mMsgHandlerKey right away without waiting for the
					// upload, whose callbacks finish later and notify MAIN_ACTIVITY directly.
					if (isAdded()) {
						HandlerUtil.getInstance().sendMessage(mMsgHandlerKey, HandlerUtil.MessageCode.GOTO_MAIN_ACTIVITY);
					}
				}
				break;
			}

			case R.id.toolbar_icon:
				// The toolbar icon acts as back by popping the activity's fragment back stack.
				mActivity.getSupportFragmentManager().popBackStack();
				break;

			default:
				break;
			}
		}
	};
	ImageView avatar;

	@Override
	public String getPageTag() {
		return TAG;
	}

	private void initHandler() {
		// Processes SETTINGS_UPDATEAVATAR, which onActivityResult sends once the avatar upload
		// succeeds.
		addEventProcessor(HandlerUtil.MessageCode.SETTINGS_UPDATEAVATAR, new EventProcessor() {

			@Override
			public void process(Message msg) {
				User user = new User();
				user.setGender(SPUtil.getInstance().getString("user_gender"));
				user.setNickname(SPUtil.getInstance().getString("user_nickname"));
				user.setAvatar(SPUtil.getInstance().getString("user_avatar"));
				UserServer.getInstance().modifyUserInfo(user, new DefaultBackHandler<Object>() {

					@Override
					public void onRequestSuccess(Object result) {
					}

					@Override
					public void onRequestError(int code, ErrorData error) {
						showShortToast("请求失败：" + code);
					}

					@Override
					public void onNetError(String err) {
						showShortToast(err);
					}

				});
				// Runs when SETTINGS_UPDATEAVATAR arrives on SETTINGS_PERSONALINFO. It pushes gender,
				// nickname and avatar from SPUtil to the server, then redraws.
				if (isVisible())
					updatePersonalInfo();
			}
		});
		// SETTINGS_PERSONALINFO is the key onActivityResult sends to and onDestroy removes.
		registerEventHandler(HandlerUtil.HandlerKey.SETTINGS_PERSONALINFO);
	}

	@Override
	protected int getLayoutViewId() {
		return R.layout.fragment_settings_personalinfo;
	}

	@Override
	protected void init() {
		// imageLoader and options are set here because updatePersonalInfo uses both.
		initImageLoader();
		initHandler();
		((TextView) rootView.findViewById(R.id.toolbar_text)).setText("个人信息");

		rootView.findViewById(R.id.toolbar_icon).setOnClickListener(onClick);

		eduItemViews = new View[eduExpIds.length];
		for (int i = 0; i < eduExpIds.length; ++i) {
			// Each row gets its level label from eduLevelName at the same index.
			eduItemViews[i] = findViewById(eduExpIds[i]);
			((TextView) eduItemViews[i].findViewById(R.id.settings_edu_level)).setText(eduLevelName[i]);
			eduItemViews[i].setTag(false);
		}

		rootView.findViewById(R.id.settings_gender).setOnClickListener(onClick);
		rootView.findViewById(R.id.settings_nickname).setOnClickListener(onClick);
		rootView.findViewById(R.id.settings_avatar).setOnClickListener(onClick);
		rootView.findViewById(R.id.settings_avatar_image).setOnClickListener(onClick);
		((RippleView) findViewById(R.id.setting_avatar_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {

			@Override
			public void onRippleDone(View v) {
				GKLog.i("settings", "onRippleDone");
				// The click fires after the ripple animation ends, so the tap lands in the shared
				// onClick.
				rootView.findViewById(R.id.settings_avatar).performClick();

			}

		});
		((RippleView) findViewById(R.id.setting_nickname_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {

			@Override
			public void onRippleDone(View v) {
				rootView.findViewById(R.id.settings_nickname).performClick();
			}

		});
		((RippleView) findViewById(R.id.setting_gender_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {

			@Override
			public void onRippleDone(View v) {
				rootView.findViewById(R.id.settings_gender).performClick();
			}

		});

		nicknameView = (TextView) rootView.findViewById(R.id.settings_nickname_text);
		userGender = (TextView) rootView.findViewById(R.id.settings_gender_text);

		avatar = (ImageView) rootView.findViewById(R.id.settings_avatar_image);

		// Dims the avatar to half opacity while it is pressed; returning false leaves the event
		// unconsumed so the click listener still fires.
		avatar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					avatar.setAlpha(0.5f);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					avatar.setAlpha(1.0f);
				}
				return false;
			}
		});
		// The confirm button is only shown and wired on the first-run path.
		if (isFirstSettings) {
			rootView.findViewById(R.id.confirm_info).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.confirm_info).setOnClickListener(onClick);
		}

		// A nickname preset through setNickname is shown here; updatePersonalInfo later replaces
		// it with user_nickname from SPUtil.
		if (nickname != null) {
			nicknameView.setText(nickname);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Redraws on every start so edits made in child fragments such as the nickname or
		// education screens show when this one returns.
		updatePersonalInfo();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SELECT_AVATAR && resultCode == Activity.RESULT_OK) {
			// Uploads the picked image. On success the new URL is stored first, so the
			// SETTINGS_UPDATEAVATAR handler reads it back when it sends the full user record.
			String path = Uri.decode(data.getParcelableExtra("image_uri_key").toString());

			ImageServer.getInstance().uploadImageToQiniu(getActivity(), path, new DefaultBackHandler<String>() {

				@Override
				public void onRequestSuccess(String result) {
					// The URL must be stored before SETTINGS_UPDATEAVATAR is sent, because that handler
					// builds the User from SPUtil values.
					SPUtil.getInstance().putString("user_avatar", result);
					HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.SETTINGS_PERSONALINFO, HandlerUtil.MessageCode.SETTINGS_UPDATEAVATAR);
					// MAIN_FRAME is told as well so its avatar can refresh.
					HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MAIN_FRAME, HandlerUtil.MessageCode.MAIN_UPDATEAVATAR);

				}

				@Override
				public void onRequestError(int code, ErrorData error) {
					// Request errors go through ErrorHelper, while network errors use a toast.
					ErrorHelper.getInstance().showErrorMessage("请求失败");
				}

				@Override
				public void onNetError(String err) {
					showShortToast(err);
				}

			});
		}
	}

	@Override
	public void onDestroy() {
		// Removes the handler registered in initHandler, so later messages under that key no
		// longer reach this fragment.
		HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.SETTINGS_PERSONALINFO);
		super.onDestroy();
	}

	/**
	 * Every value shown is read from SPUtil. The avatar is only reloaded when the stored URL is
	 * non-empty, so an empty value leaves the current image in place.
	 */
	final void updatePersonalInfo() {
		if (!TextUtils.isEmpty(SPUtil.getInstance().getString("user_avatar"))) {
			imageLoader.displayImage(SPUtil.getInstance().getString("user_avatar"), avatar, options);
		}

		nicknameView.setText(SPUtil.getInstance().getString("user_nickname"));

		if ("male".equals(SPUtil.getInstance().getString("user_gender")))
			userGender.setText(SettingsPersonalInfoFragment.GENDER_MALE);
		else if ("female".equals(SPUtil.getInstance().getString("user_gender")))
			userGender.setText(SettingsPersonalInfoFragment.GENDER_FEMALE);
		else
			userGender.setText("");

		// Only null counts as absent: when both college and major are null the row is hidden with
		// tag false, and an empty string still fills the row.
		for (int i = 0; i < eduCollegeKey.length; ++i) {
			String college = SPUtil.getInstance().getString(eduCollegeKey[i]);
			String major = SPUtil.getInstance().getString(eduMajorKey[i]);
			if (college == null && major == null) {
				delEduExp(eduItemViews[i]);
			} else {
				// For example, a 20-character college becomes its first 15 characters plus "..."
				// (18 in all); majors are cut at 12 the same way.
				if (college != null && college.length() > 15)
					college = college.substring(0, 15) + "...";
				if (major != null && major.length() > 12)
					major = major.substring(0, 12) + "...";
				setEduExp(eduItemViews[i], college, major);
			}
		}

		// Runs after the loop so it reads the tags that setEduExp and delEduExp have just set.
		updateEduExpStatus();
	}

	/**
	 * Marks the row as filled with tag true and hides its add icon; the row's own visibility is
	 * set later by updateEduExpStatus.
	 */
	private void setEduExp(View view, String college, String major) {
		TextView collegeTV = (TextView) view.findViewById(R.id.settings_edu_school);
		TextView majorTV = (TextView) view.findViewById(R.id.settings_edu_major);
		View addIcon = view.findViewById(R.id.settings_edu_addicon);
		collegeTV.setText(college);
		majorTV.setText(major);
		addIcon.setVisibility(View.GONE);
		view.setTag(true);
	}

	/**
	 * The tag goes back to false so updateEduExpStatus counts the row as empty.
	 */
	private void delEduExp(View view) {
		view.setTag(false);
		view.setVisibility(View.GONE);
	}

	/**
	 * Shows filled rows, puts the section title on the first of them only, and sets up the add
	 * row, rewiring every listener on each call.
	 */
	private void updateEduExpStatus() {
		boolean firstAdded = false;
		int size = 0;
		for (int i = 0; i < eduExpIds.length; ++i) {
			// A final copy of i, because the anonymous listener cannot capture the changing loop
			// variable.
			final int index = i;
			eduItemViews[i].findViewById(R.id.settings_edu_title).setVisibility(View.GONE);
			eduItemViews[i].findViewById(R.id.settings_edu_addicon).setVisibility(View.GONE);
			eduItemViews[i].setOnClickListener(onClick);
			((RippleView)eduItemViews[i].findViewById(R.id.settings_edu_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {
				
				@Override
				public void onRippleDone(View v) {
					eduItemViews[index].performClick();
				}
				
			});
			// Example: with only bachelor and other filled, size ends at 2 and the title shows on
			// the bachelor row.
			if ((Boolean) eduItemViews[i].getTag()) {
				eduItemViews[i].setVisibility(View.VISIBLE);
				eduItemViews[i].findViewById(R.id.settings_edu_detail).setVisibility(View.VISIBLE);
				++size;
				if (firstAdded == false) {
					firstAdded = true;
					eduItemViews[i].findViewById(R.id.settings_edu_title).setVisibility(View.VISIBLE);
				}
			} else {
				eduItemViews[i].setVisibility(View.GONE);
			}
		}
		// When fewer than six rows are filled the add row is shown, and it carries the title only
		// when size is 0. With all six filled it becomes INVISIBLE, which keeps its layout space.
		if (size < eduExpIds.length) {
			final View view = rootView.findViewById(R.id.settings_edu_add);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(onClick);
			((RippleView)view.findViewById(R.id.settings_edu_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {
				
				@Override
				public void onRippleDone(View v) {
					view.performClick();
					
				}
				
			});
			if (size == 0)
				view.findViewById(R.id.settings_edu_title).setVisibility(View.VISIBLE);
			else
				view.findViewById(R.id.settings_edu_title).setVisibility(View.GONE);
		} else
			rootView.findViewById(R.id.settings_edu_add).setVisibility(View.INVISIBLE);
	}

	/**
	 * Has an effect only if called before init, which shows the value once.
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	/**
	 * pos is an EDU_ constant, including EDU_ADD for a new entry.
	 */
	final void gotoEduInfo(int pos) {
		SettingsEduInfoFragment.newInstance(pos).showMe();
	}

	/**
	 * pos must be 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static String getEdulevelString(int pos) {
		return eduLevelName[pos];
	}

	/**
	 * Hands out the static array itself, so changes made by a caller alter the labels used here.
	 */
	public static String[] getEdulevelString() {
		return eduLevelName;
	}

	/**
	 * Like the getters below, it returns the SPUtil key for the given level index, which other
	 * screens read and write.
	 */
	public static String getEduCollegeKey(int pos) {
		return eduCollegeKey[pos];
	}

	public static String getEduMajorKey(int pos) {
		return eduMajorKey[pos];
	}

	public static String getEduLevelKey(int pos) {
		return eduLevelKey[pos];
	}

	public static String getEduIdKey(int pos) {
		return eduIdKey[pos];
	}

	/**
	 * Display options are sized to the settings_avatar_size dimension in pixels.
	 */
	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		options = ImageServer.getAvatarDisplayOptions(this.mActivity.getResources().getDimensionPixelSize(
				R.dimen.settings_avatar_size));
	}

	/**
	 * Has to be called before init reads the flag.
	 */
	public void setFirstSettings(boolean isFirst) {
		isFirstSettings = isFirst;
	}

	/**
	 * Sets the handler key the confirm step sends GOTO_MAIN_ACTIVITY to; it defaults to
	 * MAIN_ACTIVITY.
	 */
	public void setMsgHandlerKey(HandlerUtil.HandlerKey key) {
		mMsgHandlerKey = key;
	}
}
