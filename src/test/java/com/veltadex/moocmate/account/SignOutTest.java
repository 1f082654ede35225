/*
 * Signs in as alice, waits until room 1 is joined and the room cache has rows, then opens the
 * settings and signs out through the confirmation dialog. The waits come first so that the later
 * checks show sign-out emptied state that was really there: the stored user id and tokens, the
 * cached rooms, room 1 membership and the EMChat login. It ends by following the finishing main
 * screen to the splash and waiting for its sign-in button.
 */
package com.veltadex.moocmate.account;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.easemob.chat.EMChat;
import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.model.dao.RoomDao;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.ui.activity.SplashActivity;
import com.veltadex.moocmate.ui.fragment.setting.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J6: sign out from the settings. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Test
    public void signOutClearsTheSessionAndShowsTheSplash() throws Exception {
        final FragmentActivity main = (FragmentActivity) AppHost.signIn("alice");
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RoomServer.getInstance().isJoined(1);
            }
        });
        // The wait after this call polls RoomDao until rows appear, so the cache is known to be
        // filled before sign-out.
        RoomServer.getInstance().cacheData();
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !RoomDao.getRooms(0, 0, true).isEmpty();
            }
        });

        main.findViewById(R.id.setting_ripple).performClick();
        // settings_logout is only on the settings screen, so the test waits until SettingsFragment
        // occupies top_container.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentById(R.id.top_container) instanceof SettingsFragment;
            }
        });
        // Cancelling keeps the session.
        main.findViewById(R.id.settings_logout).performClick();
        // getLatestDialog is the confirmation the click above opened; alice's user_id still
        // reading 1 after neg_btn shows nothing was cleared.
        ShadowDialog.getLatestDialog().findViewById(R.id.neg_btn).performClick();
        assertEquals(1, SPUtil.getInstance().getInt("user_id"));

        main.findViewById(R.id.settings_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.pos_btn).performClick();
        // 100 ms lets the posted sign-out steps finish before the state checks.
        AppHost.run(100);

        assertTrue(main.isFinishing());
        assertEquals(0, SPUtil.getInstance().getInt("user_id"));
        assertNull(SPUtil.getInstance().getString("access_token"));
        assertNull(SPUtil.getInstance().getString("refresh_token"));
        assertTrue(RoomDao.getRooms(0, 0, true).isEmpty());
        assertFalse(RoomServer.getInstance().isJoined(1));
        assertFalse(EMChat.getInstance().isLoggedIn());

        Activity splash = AppHost.follow(main);
        assertEquals(SplashActivity.class, splash.getClass());
        // Runs past the splash delay so the sign-in button is shown before it is checked.
        AppHost.run(2000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_from_veltadex).getVisibility());
    }
}
