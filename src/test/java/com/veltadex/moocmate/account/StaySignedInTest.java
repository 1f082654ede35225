/*
 * Checks the stored session and token refresh. A prior signIn leaves the session in SPUtil, so a
 * fresh launch goes straight to MainActivity, while MainActivity without a session finishes back
 * to the splash. The refresh tests make AppHost.server() expire the current access token, then
 * wait until SPUtil holds a different one, which shows the app refreshed it and carried on. A
 * replaced refresh token instead ends in a toast, a cleared session and SplashActivity.
 */
package com.veltadex.moocmate.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.model.User;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.activity.MainActivity;
import com.veltadex.moocmate.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: a stored session, an expired token that is refreshed, and a refused refresh. */
@RunWith(RobolectricTestRunner.class)
public class StaySignedInTest {

    @Test
    public void storedSessionGoesStraightToTheMainScreen() throws Exception {
        // Signing in first stores the session that the launch below finds.
        AppHost.signIn("bob");

        final Activity splash = AppHost.launch();
        // 1600 ms is enough for the splash to start MainActivity, and the sign-in button is never
        // shown.
        AppHost.run(1600);
        assertNotEquals(View.VISIBLE, splash.findViewById(R.id.login_from_veltadex).getVisibility());
        assertEquals(MainActivity.class, AppHost.follow(splash).getClass());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainScreenWithoutASessionReturnsToTheSplash() throws Exception {
        // Nothing signs in here, so the MainActivity built next finds no stored session.
        AppHost.server();
        // setup runs the activity through create, start and resume; it finishes during them.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheNewOneIsUsed() throws Exception {
        final Activity main = AppHost.signIn("bob");
        final String expired = SPUtil.getInstance().getString("access_token");
        AppHost.server().expireToken(expired);

        // The home screen's first room load answers 403 / 20104.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !expired.equals(SPUtil.getInstance().getString("access_token"));
            }
        });
        // The latest dialog is the ProgressDialog shown during the refresh; 200 ms later it must
        // be closed and main still running.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        AppHost.run(200);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        final List<User> users = new ArrayList<User>();
        // A request made after the refresh must succeed with the new token and return bob's
        // profile.
        UserServer.getInstance().getUserInfo(new DefaultBackHandler<User>() {
            @Override
            public void onRequestSuccess(User user) {
                users.add(user);
            }
        });
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !users.isEmpty();
            }
        });
        assertEquals("bob", users.get(0).getNickname());

        // The next expiry is refreshed with the refresh token the first refresh handed out.
        final String second = SPUtil.getInstance().getString("access_token");
        // The wait ends only when a second refresh has stored a third token.
        AppHost.server().expireToken(second);
        UserServer.getInstance().getUserInfo(new DefaultBackHandler<User>());
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !second.equals(SPUtil.getInstance().getString("access_token"));
            }
        });
        AppHost.run(200);
        assertFalse(main.isFinishing());
        assertTrue(SPUtil.getInstance().getString("access_token") != null);
    }

    @Test
    public void refusedRefreshLogsOutToTheSplash() throws Exception {
        final Activity main = AppHost.signIn("alice");
        // Replacing the stored refresh token makes the refresh after the expiry fail.
        SPUtil.getInstance().putString("refresh_token", "revoked");
        UserServer.getInstance().loadUserInfo();
        AppHost.server().expireToken(SPUtil.getInstance().getString("access_token"));

        // main finishing marks the forced sign-out; the extra 100 ms lets the toast and the
        // clearing finish.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.isFinishing();
            }
        });
        AppHost.run(100);
        assertEquals("用户信息过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, SPUtil.getInstance().getInt("user_id"));
        assertEquals(null, SPUtil.getInstance().getString("access_token"));
        // The intent main started names SplashActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
