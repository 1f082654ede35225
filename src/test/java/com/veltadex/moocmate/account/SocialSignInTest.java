/*
 * Drives sign-in through the social buttons on the splash. UMServiceFactory.setTestAccount sets
 * what the platform returns, and UMWXHandler.setClientInstalled sets whether the client app counts
 * as installed. One test signs up a new account whose nickname is taken, then checks the saved
 * profile, the gender rule on the first-time profile screen and the avatar upload. The other
 * checks the three ways sign-in stops with a toast and no stored user. Both read results from
 * SPUtil and from the toasts, dialogs and started activities Robolectric records.
 */
package com.veltadex.moocmate.account;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.ui.activity.MainActivity;
import com.veltadex.moocmate.ui.fragment.setting.SettingsPersonalInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 and J4: WeChat / Weibo sign-in through the Umeng stand-in, sign-up and the first-time profile. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

    @Test
    public void newWeixinAccountSignsUpWithAFreeNicknameAndMustChooseAGender() throws Exception {
        // Reset first so the isLoggedIn check below reflects this sign-up only.
        EMChatManager.reset();
        UMWXHandler.setClientInstalled(true);
        // "alice" is taken, so the server's suggestion replaces the WeChat nickname; WeChat's
        // picture (40x30) is served by the stand-in.
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Stored under the key wx-avatar; platformAvatar ends with the same key, so fetching that
        // URL returns these PNG bytes.
        AppHost.server().putImage("wx-avatar", picture.toByteArray());
        final String platformAvatar = "http://image-cdn.example/wx-avatar";
        // Arguments are the platform, account id, token, nickname and avatar URL the sign-in
        // receives.
        UMServiceFactory.setTestAccount(SHARE_MEDIA.WEIXIN, "wx-openid-signup", "wx-token", "alice", platformAvatar);
        final FragmentActivity splash = (FragmentActivity) AppHost.launch();
        // 2000 ms lets the splash show its buttons before the click.
        AppHost.run(2000);
        splash.findViewById(R.id.login_from_weixin).performClick();
        // The first-time profile screen appearing in container marks that sign-up and sign-in have
        // finished.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return top(splash) instanceof SettingsPersonalInfoFragment;
            }
        });
        String nickname = SPUtil.getInstance().getString("user_nickname");
        // The nickname is the assertion message, so a failure shows the suggestion; it must extend
        // alice without equalling it.
        assertTrue(nickname, nickname.startsWith("alice"));
        assertNotEquals("alice", nickname);
        // The gender stays guess until the user picks one on this screen.
        assertEquals("guess", SPUtil.getInstance().getString("user_gender"));
        assertEquals(platformAvatar, SPUtil.getInstance().getString("user_avatar"));
        // Above 2, so it is a new account and not alice's id 1 seen in the other tests.
        assertTrue(SPUtil.getInstance().getInt("user_id") > 2);
        assertTrue(EMChat.getInstance().isLoggedIn());
        AppHost.run(500);
        assertTrue(AppHost.texts(splash).contains(nickname));

        View confirm = splash.findViewById(R.id.confirm_info);
        confirm.performClick();
        // Confirming while the gender is still guess only shows this toast; no activity is
        // started.
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.findViewById(R.id.settings_gender).performClick();
        Dialog genders = ShadowDialog.getLatestDialog();
        ListView list = (ListView) genders.findViewById(R.id.dialog_item_list);
        // Item 1 of the gender list; the wait below shows that it is saved as female.
        shadowOf(list).performItemClick(1);
        AppHost.run(500);
        // The gender is saved through a request, so the test polls until it reads female before
        // confirming again.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "female".equals(SPUtil.getInstance().getString("user_gender"));
            }
        });
        confirm.performClick();
        AppHost.run(200);
        // The second confirm, now with a gender, starts MainActivity.
        Activity main = AppHost.follow(splash);
        assertEquals(MainActivity.class, main.getClass());
        // WeChat's picture is fetched and uploaded again, and saved after the main screen opens.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String avatar = String.valueOf(SPUtil.getInstance().getString("user_avatar"));
                return avatar.startsWith("http://image-cdn.example/") && !avatar.equals(platformAvatar);
            }
        });
        // Fetches the new avatar URL and decodes it; width 40 shows the same picture was uploaded.
        BufferedImage uploaded = ImageIO.read(new URL(SPUtil.getInstance().getString("user_avatar")));
        assertEquals(40, uploaded.getWidth());
    }

    @Test
    public void signInStopsWithAMessageWhenWeixinIsMissingCancelledOrRefused() throws Exception {
        final Activity splash = AppHost.launch();
        AppHost.run(2000);

        // With the client marked missing, the click shows oauth_weixin_app_missing at once, with
        // no run needed.
        UMWXHandler.setClientInstalled(false);
        UMServiceFactory.setTestAccount(SHARE_MEDIA.WEIXIN, "wx-openid-missing", "wx-token", "nobody", "");
        splash.findViewById(R.id.login_from_weixin).performClick();
        assertEquals(splash.getString(R.string.oauth_weixin_app_missing), ShadowToast.getTextOfLatestToast());

        // With every account field null, the Weibo attempt ends in the cancel toast checked below.
        UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, null, null, null, null);
        splash.findViewById(R.id.login_from_weibo).performClick();
        AppHost.run(200);
        assertEquals("微博授权被取消", ShadowToast.getTextOfLatestToast());

        // The backend refuses a Weibo sign-in without the provider's token.
        UMServiceFactory.setTestAccount(SHARE_MEDIA.SINA, "wb-uid-refused", "", "nobody", "");
        splash.findViewById(R.id.login_from_weibo).performClick();
        // The refusal arrives through a request, so the test waits for a toast whose text starts
        // with the bracketed code.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("[20101]");
            }
        });
        // user_id stays 0 and no activity starts, so nothing from the refused attempt was stored.
        assertEquals(0, SPUtil.getInstance().getInt("user_id"));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * The fragment now in container, or null when none is there.
     */
    private static Fragment top(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
