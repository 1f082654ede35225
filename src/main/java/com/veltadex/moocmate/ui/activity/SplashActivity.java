/*
 * Hosts the startup screen: it shows a SplashFragment in the container, then lets other code steer
 * it by messages sent to an EventHandler registered under HandlerUtil.HandlerKey.SPLASH_ACTIVITY.
 * Each message code either swaps the container's fragment and adds a back-stack entry, or opens
 * MainActivity and closes this activity. onCreate registers the handler before it starts loading
 * user info and chat resources, and onDestroy unregisters it, so the key points at this activity
 * only while it exists. Umeng analytics and SSO login results are routed through the lifecycle
 * callbacks.
 */
package com.veltadex.moocmate.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.device.DeviceControl;

import com.veltadex.moocmate.core.util.EventHandler;
import com.veltadex.moocmate.core.util.EventProcessor;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.server.IMServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.ui.fragment.account.LoginVeltadexFragment;
import com.veltadex.moocmate.ui.fragment.account.SplashFragment;
import com.veltadex.moocmate.ui.fragment.setting.SettingsPersonalInfoFragment;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

public class SplashActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        DeviceControl.getInstance().initDevice(this);
        
        initMainFragment();
        initHandler();
        initServers();
        // Turns off Umeng's automatic per-activity duration tracking; the onResume and onPause
        // calls below still report each session.
        MobclickAgent.openActivityDurationTrack(false); 
    }
	
    protected void onResume() {
        super. onResume();
        // Paired with MobclickAgent.onPause so Umeng can measure how long this screen is in the
        // foreground.
        MobclickAgent.onResume(this );
    }
    protected void onPause() {
        super. onPause();
        MobclickAgent.onPause(this );
    }
	
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looks up the Umeng login service by its descriptor and passes the result to the SSO
        // handler for this request code; getSsoHandler gives null for codes it does not own, and
        // those results are ignored.
        UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
        /**使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
        if(ssoHandler != null){
           ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the registration made in initHandler so messages for SPLASH_ACTIVITY no longer
        // reach a destroyed activity.
        HandlerUtil.getInstance().removeHandler(HandlerUtil.HandlerKey.SPLASH_ACTIVITY);
    }
    
    private void initMainFragment() {
        // A recreated activity gets its fragments back from the saved state.
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
            return;
        }
        SplashFragment fragment = new SplashFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
    }
    
    private void initServers() {
        UserServer.getInstance().loadUserInfo();

        //获得于聊天有关的资源信息
        IMServer.getInstance().loadResources();
    }
    
    /**
     * Swaps whatever fragment is in R.id.container for the given one; with backStack true the Back
     * key restores the previous fragment, and with false the old one cannot be returned to.
     */
    final void replaceFragment(Fragment fragment, boolean backStack) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        if (backStack) {
            trans.addToBackStack(null);
        }
        // The animations must be set before replace to apply to it, in the order enter, exit, pop
        // enter, pop exit. commitAllowingStateLoss lets the swap go through even when a message
        // arrives after the activity has saved its state, where plain commit would throw.
        trans.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out).replace(R.id.container, fragment).commitAllowingStateLoss();
    }
    
    /**
     * Maps each message code to the screen change it triggers; the handler is registered only
     * after all four processors are added.
     */
    private void initHandler() {
        EventHandler handler = new EventHandler();
        
        // show the fragment carried by the message
        handler.addMessageProcessor(HandlerUtil.MessageCode.CHANGE_FRAGMENT, new EventProcessor() {
            @Override
            public void process(Message msg) {
                // msg.obj must hold a Fragment, or the cast throws ClassCastException.
                replaceFragment((Fragment)msg.obj, true);
            }
        });
        
        // go to the main screen
        handler.addMessageProcessor(HandlerUtil.MessageCode.GOTO_MAIN_ACTIVITY, new EventProcessor() {
            @Override
            public void process(Message msg) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                // finish removes the splash from the task so Back from MainActivity does not
                // return here.
                finish();
            }
        });
        
        // first-time personal info settings
        handler.addMessageProcessor(HandlerUtil.MessageCode.GOTO_CREATE_USER, new EventProcessor() {
            @Override
            public void process(Message msg) {
                SettingsPersonalInfoFragment fragment = new SettingsPersonalInfoFragment();
                // Marks the form as the first-time setup and gives it this activity's handler key
                // to send messages to.
                fragment.setFirstSettings(true);
                fragment.setMsgHandlerKey(HandlerUtil.HandlerKey.SPLASH_ACTIVITY);
                replaceFragment(fragment, true);
            }
        });
        
        // login
        handler.addMessageProcessor(HandlerUtil.MessageCode.GOTO_LOGIN_VELTADEX, new EventProcessor() {
            @Override
            public void process(Message msg) {
                LoginVeltadexFragment fragment = new LoginVeltadexFragment();
                replaceFragment(fragment, true);
            }
        });

        HandlerUtil.getInstance().addHandler(HandlerUtil.HandlerKey.SPLASH_ACTIVITY, handler);
    }
}
