/*
 * Hosts the app's main screen. On creation it sets up shared singletons and sends the user to the
 * splash screen when there is no valid user. Otherwise it builds the root fragment, registers a
 * message handler, checks for updates, and routes the launch intent (content shared from other
 * apps, notification taps) to fragments. Back and up navigation are turned into local broadcasts
 * instead of being handled here. Lifecycle hooks pair the IM start with its stop and analytics
 * resume with pause, and on destroy they cache room data and cancel network requests.
 */
package com.veltadex.moocmate.ui.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.device.DeviceControl;
import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.EventHandler;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.model.Token;
import com.veltadex.moocmate.server.FragmentServer;
import com.veltadex.moocmate.server.IMServer;
import com.veltadex.moocmate.server.MessageServer;
import com.veltadex.moocmate.server.NotificationServer;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.dialog.UpdateInfoDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.message.MessageFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.MyClassRoomFragment;
import com.veltadex.moocmate.ui.fragment.post.PostDetailFragment;
import com.veltadex.moocmate.ui.fragment.share.ShareToMOOCFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();


    /**
     * Sent from onBackPressed only when the fragment back stack is non-empty.
     */
    public static final String ACTION_BACK_PRESSED = "action_back_pressed";
    /**
     * Sent on every up-navigation press.
     */
    public static final String ACTION_NAVIGATE_UP = "action_navigate_up";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FragmentServer is initialised first because checkFromShare and handleNoticeClick below
        // replace fragments through it.
        FragmentServer.getInstance().init(MainActivity.this);
        DeviceControl.getInstance().initDevice(MainActivity.this);

        // When this is false, checkUserValid has already started the splash screen and called
        // finish, so the view, handler and intent routing are skipped.
        if (checkUserValid()) {
            initView();
            initHandler();
            initUpdate();
            Intent intent = getIntent();
            checkFromShare(intent);
            handleNoticeClick(intent);

            MessageServer.getInstance().getNoticeUnreadCount();
            UserServer.getInstance().loadUserInfo();

            NotificationServer.getInstance().setJPushAlias();
        }


        // Runs whether or not the user was valid; onDestroy makes the matching stop call.
        IMServer.getInstance().start(this);

        MobclickAgent.setDebugMode(false);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Clears pending chat notifications whenever this screen comes to the foreground.
        NotificationServer.getInstance().cancelNotificationsByType("chat_message");

        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (checkUserValid()) {
            checkFromShare(intent);
            handleNoticeClick(intent);
        }
    }

    @Override
    protected void onStop() {
        // Drops cached bitmaps from memory while the screen is hidden; they are reloaded on
        // demand.
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RoomServer.getInstance().cacheData();

        // The update listener is an anonymous class that holds this activity, so it is cleared
        // here to stop the update agent from keeping a destroyed activity.
        NetManager.getInstance().cancelAll();
        UmengUpdateAgent.setUpdateListener(null);

        IMServer.getInstance().stop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // Finds the SSO handler registered for this request code in the share service's config;
        // results for other request codes find none and pass through untouched.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With an empty back stack the default behaviour runs and leaves the activity. Otherwise
        // the activity pops nothing itself: broadcast receivers decide what back does.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            LocalBroadcastManager.getInstance(MainActivity.this)
                    .sendBroadcast(new Intent(ACTION_BACK_PRESSED));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        LocalBroadcastManager.getInstance(MainActivity.this)
                .sendBroadcast(new Intent(ACTION_NAVIGATE_UP));
        // Always reports up as handled, even with an empty back stack.
        return true;
    }


    private void initView() {
        setContentView(R.layout.activity_main);

        initMainContainer();
    }

    private void initMainContainer() {
        // A recreated activity gets its fragments back from the saved state.
        if (getSupportFragmentManager().findFragmentById(R.id.top_container) != null) {
            return;
        }
        // Added rather than replaced, and without a back-stack entry, so it stays as the root
        // screen.
        addMainFragment(new MyClassRoomFragment());
    }

    //检测用户是否从其他应用分享内容
    private void checkFromShare(Intent intent){
        final String action = intent.getAction();
        // Only ACTION_SEND is handled. The MIME type prefix picks the branch, and both the text/
        // and image/ branches open ShareToMOOCFragment with the intent's EXTRA_TEXT.
        if (action != null && Intent.ACTION_SEND.equals(action)) {
            String type = intent.getType();
            //处理分享过来的文本内容
            if (type.startsWith("text/")) {
                BaseFragment fragment = ShareToMOOCFragment.newInstance(intent.getStringExtra(Intent.EXTRA_TEXT));
                FragmentServer.getInstance().replaceFragment(fragment);
            }
            //处理分享过来的图片
            if (type.startsWith("image/")) {
                BaseFragment fragment = ShareToMOOCFragment.newInstance(intent.getStringExtra(Intent.EXTRA_TEXT));
                FragmentServer.getInstance().replaceFragment(fragment);
            }
        }
    }

    private void handleNoticeClick(Intent intent) {
        // notice_type picks the target screen. remote_id defaults to 0 and is only used to mark
        // the notice read.
        String noticeType = intent.getStringExtra("notice_type");
        int remoteId = intent.getIntExtra("remote_id", 0);
        if ("post".equalsIgnoreCase(noticeType) || "kick".equalsIgnoreCase(noticeType)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            // The message list opens unless the last fragment in the manager is already a
            // MessageFragment. For example, [MyClassRoomFragment] opens it and [...,
            // MessageFragment] does nothing. A non-null but empty list also opens nothing.
            if(fragments == null || (fragments.size() > 0 && !(fragments.get(fragments.size()-1) instanceof MessageFragment))){
                BaseFragment fragment = MessageFragment.newInstance(false);
                fragment.showMe();
            }
        } else if ("official".equalsIgnoreCase(noticeType) || "room_broadcast".equalsIgnoreCase(noticeType)) {
            int postId = intent.getExtras().getInt("post_id", 0);
            int roomId = intent.getExtras().getInt("room_id", 0);
            // Both ids must be positive to open the post. For example, room 12 with post 0 falls
            // back to the message list, and in that case the notice is not marked read.
            if(roomId>0 && postId>0){
                BaseFragment fragment = PostDetailFragment.newInstance(roomId,postId,false);
                FragmentServer.getInstance().replaceFragment(fragment);
                MessageServer.getInstance().markMessageRead(remoteId);
            }else{
                BaseFragment fragment = MessageFragment.newInstance(false);
                fragment.showMe();
            }
        } else if ("room_verify".equalsIgnoreCase(noticeType)) {
            // getInt without a default yields 0 for a missing id, so no chat opens, but the notice
            // is still marked read.
            int roomId = intent.getExtras().getInt("room_id");
            if(roomId>0){
                BaseFragment fragment = ChatFragment.newInstance(roomId);
                fragment.showMe();
            }
            MessageServer.getInstance().markMessageRead(remoteId);
        }else if("chat_message".equalsIgnoreCase(noticeType)){
            // Opens the chat only; unlike room_verify, nothing is marked read.
            int roomId = intent.getExtras().getInt("room_id");
            if(roomId>0){
                BaseFragment fragment = ChatFragment.newInstance(roomId);
                fragment.showMe();
            }
        }
    }

    private void initHandler() {
        // Messages posted to the MAIN_ACTIVITY handler key are dispatched to these processors by
        // message code.
        EventHandler handler = new EventHandler();
        // open a fragment passed in the message
        handler.addMessageProcessor(HandlerUtil.MessageCode.CHANGE_FRAGMENT, new EventProcessor() {
            @Override
            public void process(Message msg) {
                // Skips the fragment transaction once the activity is finishing.
                if (!MainActivity.this.isFinishing())
                    FragmentServer.getInstance().replaceFragment((BaseFragment) msg.obj);
            }
        });
        // token expired
        handler.addMessageProcessor(HandlerUtil.MessageCode.REFRESH_TOKEN, new EventProcessor() {
            @Override
            public void process(Message msg) {
                handleTokenExpired();
            }
        });
        // user has to log in again
        handler.addMessageProcessor(HandlerUtil.MessageCode.LOGOUT, new EventProcessor() {
            @Override
            public void process(Message msg) {
                Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                // The user is logged out before the splash screen starts, and this activity then
                // finishes so it is not left behind it.
                UserServer.getInstance().logout(getApplicationContext());
                MainActivity.this.startActivity(intent);
                finish();
            }
        });
        HandlerUtil.getInstance().addHandler(HandlerUtil.HandlerKey.MAIN_ACTIVITY, handler);
    }

    private void addMainFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.top_container, fragment)
                .commit();
    }


    private void initUpdate() {
        // The agent's own popup is turned off, so this listener shows the app's dialog instead.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, final UpdateResponse updateInfo) {
                switch (updateStatus) {
                    // Only status 0 shows the dialog; every other status is ignored.
                    case 0:
                        // The settings badge count is set to 1 when the dialog shows. It is reset
                        // to 0 only when the user accepts the download, so dismissing the dialog
                        // leaves it at 1.
                        MessageServer.getInstance().setSlideNoticeCount("setting_count", 1);
                        new UpdateInfoDialog(MainActivity.this, getString(R.string.found_new_version), updateInfo.updateLog)
                                .setNegativeButton(new BaseConfirmDialog.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(Dialog dialog, Bundle bundle) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(new BaseConfirmDialog.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(Dialog dialog, Bundle bundle) {
                                        dialog.dismiss();
                                        MessageServer.getInstance().setSlideNoticeCount("setting_count", 0);
                                        UmengUpdateAgent.startDownload(MainActivity.this, updateInfo);
                                    }
                                }).show();
                        break;
                    default:
                        break;
                }
            }
        });
        // Starts the check; the result arrives later through the listener set above.
        UmengUpdateAgent.update(this);
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        int keyCode = event.getKeyCode();
        int keyAction = event.getAction();
        // Consumes the menu key's up event. The down event still reaches super.
        if (keyCode == KeyEvent.KEYCODE_MENU && keyAction == KeyEvent.ACTION_UP) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    final void handleTokenExpired() {
        // The dialog can be cancelled by the user, and every callback below dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(this, null, "正在验证用户信息");
        dialog.setCancelable(true);
        UserServer.getInstance().refreshToken(new DefaultBackHandler<Token>() {
            @Override
            public void onRequestSuccess(Token object) {
                // Lets the default handler process the new token before the dialog closes.
                super.onRequestSuccess(object);
                dialog.dismiss();
            }

            @Override
            public void onRequestError(int statusCode, ErrorData error) {
                dialog.dismiss();
                // 401 or 403 means the refresh was refused: the user is logged out and sent to the
                // splash screen. Any other status only shows the server's error.
                if (statusCode == 401 || statusCode == 403) {
                    ErrorHelper.getInstance().showErrorMessage("用户信息过期，请重新登录");
                    UserServer.getInstance().logout(getApplicationContext());
                    Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                    MainActivity.this.startActivity(intent);
                    finish();
                } else {
                    ErrorHelper.getInstance().showErrorMessage(error);
                }
            }

            @Override
            public void onNetError(String message) {
                // Network failures close the dialog without a message or a logout.
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns whether the current user is valid. When the user is not valid, it also logs out,
     * starts the splash screen and finishes this activity. The returned value comes from a second
     * validity check made after that handling.
     */
    private boolean checkUserValid(){
        if(!UserServer.getInstance().isCurrentUserValid()){
            Intent intent = new Intent(this, SplashActivity.class);
            UserServer.getInstance().logout(getApplicationContext());
            startActivity(intent);
            finish();
        }
        return UserServer.getInstance().isCurrentUserValid();
    }
}
