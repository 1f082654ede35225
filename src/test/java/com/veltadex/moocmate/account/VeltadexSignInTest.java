/*
 * Signs in as alice through AppHost.signIn and checks the result: MainActivity is returned, the
 * loading toast was shown at some point, and SPUtil holds user id 1, the nickname and non-empty
 * access and refresh tokens. EMChat also reports a login.
 */
package com.veltadex.moocmate.account;

import android.app.Activity;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J2: sign in with a Veltadex account. */
@RunWith(RobolectricTestRunner.class)
public class VeltadexSignInTest {

    @Test
    public void knownAccountSignsInThroughTheProviderPageToTheMainScreen() throws Exception {
        // Reset first so the isLoggedIn check counts only this sign-in.
        EMChatManager.reset();
        Activity next = AppHost.signIn("alice");

        assertEquals(MainActivity.class, next.getClass());
        // showedToast looks at every toast shown, so later toasts cannot hide this one.
        assertTrue(ShadowToast.showedToast("正在加载用户信息"));
        assertEquals(1, SPUtil.getInstance().getInt("user_id"));
        assertEquals("alice", SPUtil.getInstance().getString("user_nickname"));
        // A missing token would throw on isEmpty, so a null token fails the test too.
        assertFalse(SPUtil.getInstance().getString("access_token").isEmpty());
        assertFalse(SPUtil.getInstance().getString("refresh_token").isEmpty());
        assertTrue(EMChat.getInstance().isLoggedIn());
    }
}
