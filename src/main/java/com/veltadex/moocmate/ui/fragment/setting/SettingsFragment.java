/*
 * Builds the settings screen: toggles for push and group-chat reminders, a feedback entry, a
 * manual update check and logout. init wires every view, and initUpdate must run first because it
 * fills version, which init shows at once. The update check starts in the shared onClick listener.
 * Its result comes back through the UmengUpdateListener set in initUpdate, or through the
 * SETTING_UPDATE event registered in initHandler. Both paths stop the spinner and restore the
 * version text. onDestroy removes the listener, the handler and the settings notice count that
 * this fragment installed or displayed.
 */
package com.veltadex.moocmate.ui.fragment.setting;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.veltadex.moocmate.AppConfig;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.server.MessageServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.SimpleConfirmDialog;
import com.veltadex.moocmate.ui.dialog.UpdateInfoDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.widget.RippleView;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingsFragment extends BaseFragment {

    private static final String TAG = "SettingsFragment";
    @Override
    public String getPageTag() {
        return TAG;
    }

    @Override
    protected int getLayoutViewId() {
        return R.layout.fragment_settings;
    }

    @Override
    protected void init() {
        // Runs before the views are bound because version, read further down by
        // loadingDetail.setText, is only assigned here.
        initUpdate();
        toolbarText = (TextView)rootView.findViewById(R.id.toolbar_text);
        toolbarText.setText("设置");
        rootView.findViewById(R.id.toolbar_icon).setOnClickListener(onClick);
        mPushSwitch = (SwitchCompat)findViewById(R.id.push_reminder_switch);
        mPushSwitch.setThumbResource(R.drawable.icon_switch_btn_off);
        mPushSwitch.setTrackResource(R.drawable.icon_switch_bg_off);
        // Each change saves the new state through AppConfig.pushOn and swaps the thumb and track
        // drawables. Turning the switch off applies at once and also opens a confirmation dialog.
        // Confirming only dismisses it. Cancelling calls toggle, which fires this listener again
        // with true, so push is saved as on again and the on drawables return.
        mPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) {
                    new SimpleConfirmDialog(mActivity, "关闭后，将不再收到你的评论、点赞，以及学霸们向你推荐的学习资料。确认关闭吗？")
                            .setPositiveButtonBlue("关闭", new BaseConfirmDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(Dialog v, Bundle bundle) {
                                    v.dismiss();
                                }
                            })
                            .setNegativeButton(new BaseConfirmDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(Dialog v, Bundle bundle) {
                                    v.dismiss();
                                    mPushSwitch.toggle();
                                }
                            }).show();
                }
                AppConfig.pushOn(isChecked);
                if(isChecked){
                    mPushSwitch.setThumbResource(R.drawable.icon_switch_btn_on);
                    mPushSwitch.setTrackResource(R.drawable.icon_switch_bg_on);
                }else {
                    mPushSwitch.setThumbResource(R.drawable.icon_switch_btn_off);
                    mPushSwitch.setTrackResource(R.drawable.icon_switch_bg_off);
                }

            }
        });
        // The switch starts unchecked with the off drawables, and the listener is already
        // attached. For a saved on state, toggle therefore fires the listener with true, which
        // repaints the switch as on and stores true again, with no dialog.
        if(AppConfig.isPushOn()) {
            mPushSwitch.toggle();
        }
        mChatGroupSwitch = (SwitchCompat)findViewById(R.id.chat_group_reminder_switch);
        mChatGroupSwitch.setThumbResource(R.drawable.icon_switch_btn_off);
        mChatGroupSwitch.setTrackResource(R.drawable.icon_switch_bg_off);
        // Same pattern as the push switch, backed by AppConfig.chatGroupOn. Cancelling the off
        // dialog toggles the switch back on through this same listener.
        mChatGroupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) {
                    new SimpleConfirmDialog(mActivity, "关闭后，将不再受到群聊消息。确认关闭吗？")
                            .setPositiveButtonBlue("关闭", new BaseConfirmDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(Dialog v, Bundle bundle) {
                                    v.dismiss();
                                }
                            })
                            .setNegativeButton(new BaseConfirmDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(Dialog v, Bundle bundle) {
                                    v.dismiss();
                                    mChatGroupSwitch.toggle();
                                }
                            }).show();
                }
                AppConfig.chatGroupOn(isChecked);
                if(isChecked){
                    mChatGroupSwitch.setThumbResource(R.drawable.icon_switch_btn_on);
                    mChatGroupSwitch.setTrackResource(R.drawable.icon_switch_bg_on);
                }else {
                    mChatGroupSwitch.setThumbResource(R.drawable.icon_switch_btn_off);
                    mChatGroupSwitch.setTrackResource(R.drawable.icon_switch_bg_off);
                }

            }
        });
        // Restores the saved group-chat state through the listener, as is done for push above.
        if(AppConfig.isChatGroupOn()) {
            mChatGroupSwitch.toggle();
        }
        feedBack = rootView.findViewById(R.id.settings_feedback);
        feedBack.setOnClickListener(onClick);
        ((RippleView)findViewById(R.id.setting_feedback_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {
            @Override
            public void onRippleDone(View rippleView) {
                feedBack.performClick();
            }
        });
        softwareUpdate = rootView.findViewById(R.id.settings_check_update);
        softwareUpdate.setOnClickListener(onClick);
        loadingIcon = (ImageView)rootView.findViewById(R.id.settings_check_update_loadingicon);
        loadingDetail = (TextView)rootView.findViewById(R.id.settings_check_update_detail);
        // Shows the installed version name. It is null if the package lookup in initUpdate failed.
        loadingDetail.setText(version);
        ((RippleView)findViewById(R.id.setting_update_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {
            @Override
            public void onRippleDone(View rippleView) {
                softwareUpdate.performClick();
            }
        });
        logoutBtn = rootView.findViewById(R.id.settings_logout);
        logoutBtn.setOnClickListener(onClick);
        ((RippleView)findViewById(R.id.setting_logout_ripple)).setOnRippleListener(new RippleView.OnRippleListener() {
            @Override
            public void onRippleDone(View rippleView) {
                logoutBtn.performClick();
            }
        });
        // Registers the SETTING_UPDATE processor under FRAGMENT_SETTINGS; onDestroy removes the
        // handler under that same key.
        initHandler();
        // Reads the settings notice count at creation, so the red dot reflects any pending notice.
        initVersionUpdateIndicator();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the real push state from JPushInterface on every start, so isChecked follows
        // the push SDK rather than the saved preference.
        isChecked = !JPushInterface.isPushStopped(mActivity);
    }

    @Override
    public void onDestroy() {
        // Drops the update listener, whose callbacks touch this fragment's views, so no later
        // update result reaches a destroyed fragment.
        UmengUpdateAgent.setUpdateListener(null);
        HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.FRAGMENT_SETTINGS);
        // Resets the settings notice count to zero, so the update indicator is hidden the next
        // time this screen is built.
        MessageServer.getInstance().setSlideNoticeCount("setting_count", 0);
        super.onDestroy();
    }

    boolean isChecked;

    private ImageView swithTrack;
    private ImageView switchThumb;
    private View reminderSwitch;
    /**
     * Draws the image-based reminder switch from isChecked, pinning the thumb to the right edge
     * for on and the left edge for off. It then stores the choice under "setting_jpush" and
     * resumes or stops push through JPushInterface.
     */
    final void updateSwitchStatus() {
        int thumbSize = mActivity.getResources().getDimensionPixelSize(R.dimen.classroom_info_switch_thumb_size);
        if(isChecked) {
            swithTrack.setImageResource(R.drawable.icon_switch_bg_on);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(thumbSize, thumbSize);
            param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            param.addRule(RelativeLayout.CENTER_VERTICAL);
            switchThumb.setLayoutParams(param);
            switchThumb.setImageResource(R.drawable.icon_switch_btn_on);
            SPUtil.getInstance().putBoolean("setting_jpush", true);
            JPushInterface.resumePush(mActivity);
        }else{
            swithTrack.setImageResource(R.drawable.icon_switch_bg_off);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(thumbSize, thumbSize);
            param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            param.addRule(RelativeLayout.CENTER_VERTICAL);
            switchThumb.setLayoutParams(param);
            switchThumb.setImageResource(R.drawable.icon_switch_btn_off);
            SPUtil.getInstance().putBoolean("setting_jpush", false);
            JPushInterface.stopPush(mActivity);
        }
    }

    /**
     * One listener shared by the toolbar icon, the feedback, update and logout rows, and the
     * reminder switch, dispatched on the view id.
     */
    View.OnClickListener onClick =  new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.toolbar_icon:
                    mActivity.getSupportFragmentManager().popBackStack();
                    break;
                case R.id.settings_msg_reminder_switch:
                    // Flips the cached push state first, so updateSwitchStatus draws and applies
                    // the new value.
                    isChecked =!isChecked;
                    updateSwitchStatus();
                    break;
                case R.id.settings_feedback:
                    new SettingsFeedbackFragment().showMe();
                    break;
                case R.id.settings_check_update:
                    // Shows the checking text and a spinning icon until the update listener or the
                    // SETTING_UPDATE event clears them.
                    loadingDetail.setText("检测中");
                    loadingIcon.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.loading_rotate);
                    loadingIcon.startAnimation(anim);
                    // Hides the new-version dot while a check is running; the result decides what
                    // is shown next.
                    findViewById(R.id.update_indicator).setVisibility(View.GONE);
                    UmengUpdateAgent.update(mActivity);
                    break;
                case R.id.settings_logout:
                    // The red positive button asks for confirmation before logging out; the
                    // negative button is given no listener.
                    new SimpleConfirmDialog(mActivity, mActivity.getString(R.string.dialog_text_confirm_logout))
                            .setNegativeButton(null)
                            .setPositiveButtonRed(mActivity.getString(R.string.dialog_pos_quit), new BaseConfirmDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(Dialog v, Bundle bundle) {
                                    v.dismiss();
                                    boolean result = UserServer.getInstance().logout(mActivity);
                                    // MAIN_ACTIVITY is told to handle LOGOUT only when logout
                                    // returns true; on false the user stays on this screen with no
                                    // message.
                                    if(result) {
                                        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MAIN_ACTIVITY, HandlerUtil.MessageCode.LOGOUT);
                                    }
                                }
                            }).show();
                    break;
            }
        }
    };

    private void initVersionUpdateIndicator() {
        // Any positive count under "setting_count" shows the dot, so a count of 2 shows it and 0
        // hides it.
        if(MessageServer.getInstance().getSlideNoticeCount("setting_count") > 0) {
            findViewById(R.id.update_indicator).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.update_indicator).setVisibility(View.GONE);
        }
    }

    String version;
    private TextView toolbarText;
    SwitchCompat mChatGroupSwitch;
    SwitchCompat mPushSwitch;
    View feedBack;
    View softwareUpdate;
    ImageView loadingIcon;
    TextView loadingDetail;
    View logoutBtn;

    private void initHandler() {
        // Stops the update spinner when SETTING_UPDATE arrives and shows version, as the update
        // listener does.
        addEventProcessor(HandlerUtil.MessageCode.SETTING_UPDATE, new EventProcessor() {
            @Override
            public void process(Message msg) {
                loadingIcon.clearAnimation();
                loadingIcon.setVisibility(View.GONE);
                loadingDetail.setText(version);
            }
        });
        registerEventHandler(HandlerUtil.HandlerKey.FRAGMENT_SETTINGS);
    }

    public void initUpdate() {
        try {
            // Reads versionName from the package manager. On NameNotFoundException the trace is
            // printed and version stays null.
            version = mApplication.getPackageManager().getPackageInfo(mApplication.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Turns off the built-in update popup, so the listener below decides which dialog or toast
        // appears.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,
                                         final UpdateResponse updateInfo) {
                // Every status first stops the spinner and restores the version text, including
                // statuses the switch below does not list.
                loadingIcon.clearAnimation();
                loadingIcon.setVisibility(View.GONE);
                loadingDetail.setText(version);
                switch (updateStatus) {
                    case 0: // has update
                        // Dialogs appear only while the fragment is visible, so a result that
                        // arrives after the user leaves shows nothing. The toasts for statuses 2
                        // and 3 have no such check.
                        if(isVisible()) {
                            new UpdateInfoDialog(mActivity,
                                    mActivity.getString(R.string.found_new_version),
                                    updateInfo.updateLog).setNegativeButton(new BaseConfirmDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(Dialog v, Bundle bundle) {
                                    v.dismiss();
                                }
                            }).setPositiveButton(new BaseConfirmDialog.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(Dialog v, Bundle bundle) {
                                    v.dismiss();
                                    // Starts the download with the same UpdateResponse the check
                                    // returned.
                                    UmengUpdateAgent.startDownload(mActivity, updateInfo);
                                }
                            }).show();
                        }
                        break;
                    case 1: // has no update
                        if(isVisible()){
                            new SimpleConfirmDialog(mActivity, mActivity.getString(R.string.software_is_updated))
                                    .setPositiveButtonBlue(mActivity.getString(R.string.dialog_pos_normal), null)
                                    .show();
                        }
                        break;
                    case 2: // none wifi
                        showShortToast("请检查网络连接");
                        break;
                    case 3: // time out
                        showShortToast("请求超时");
                        break;
                }
            }

        });
    }
}
