/*
 * Robolectric tests for the app settings screen: the reminder switches, the offered update and
 * feedback. Each test signs in through Screens, opens the settings from R.id.setting_ripple and
 * asserts on switches, dialogs, toasts and SPUtil values. UmengUpdateAgent's offered update is set
 * before sign-in where a test needs one, and cleared after every test.
 */
package com.veltadex.moocmate.settings;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;

import com.umeng.update.UmengUpdateAgent;
import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.SPUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clears the offered update after each test so one test's offer does not reach the next test's
     * startup check.
     */
    @After
    public void noUpdate() {
        UmengUpdateAgent.setAvailableUpdate(null, null);
    }

    /** J31: switching off asks, keeps the value off when the dialog is dismissed, and reads it back. */
    @Test
    public void reminderSwitchesAreSavedAndReadBack() throws Exception {
        Activity main = Screens.main("alice");
        Screens.click(main, R.id.setting_ripple);
        SwitchCompat push = (SwitchCompat) main.findViewById(R.id.push_reminder_switch);
        SwitchCompat group = (SwitchCompat) main.findViewById(R.id.chat_group_reminder_switch);
        // Both reminders start on.
        assertTrue(push.isChecked());
        assertTrue(group.isChecked());

        push.performClick();
        AppHost.run(300);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(Screens.texts(ask).contains("关闭后，将不再收到你的评论、点赞，以及学霸们向你推荐的学习资料。确认关闭吗？"));
        // Cancelling the confirm dialog still leaves the push switch off, as asserted below.
        ask.cancel();
        group.performClick();
        AppHost.run(300);
        // The negative button on the group reminder's dialog keeps that switch on.
        ShadowDialog.getLatestDialog().findViewById(R.id.neg_btn).performClick();
        AppHost.run(300);
        assertFalse(push.isChecked());
        assertTrue(group.isChecked());
        // The default is true, so false here means the off value was saved.
        assertFalse(SPUtil.getInstance().getBoolean("setting_jpush", true));

        // Leaving and reopening the settings reads the switches back from storage.
        main.onBackPressed();
        AppHost.run(500);
        Screens.click(main, R.id.setting_ripple);
        assertFalse(((SwitchCompat) main.findViewById(R.id.push_reminder_switch)).isChecked());
        assertTrue(((SwitchCompat) main.findViewById(R.id.chat_group_reminder_switch)).isChecked());
    }

    /** J32: an offered update marks the settings, shows its changelog, and can be declined. */
    @Test
    public void offeredUpdateShowsItsDialogAndCanBeDeclined() throws Exception {
        // Set before sign-in so the automatic check at start finds it.
        UmengUpdateAgent.setAvailableUpdate("1.3.0", "修复若干问题");
        Activity main = Screens.main("bob");
        // The automatic check at start already offered it: decline that one.
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog()).contains("修复若干问题"));
        ShadowDialog.getLatestDialog().findViewById(R.id.neg_btn).performClick();
        // The closed drawer is invisible; its badge is set visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.setting_notify).getVisibility());

        Screens.click(main, R.id.setting_ripple);
        // The settings show the update indicator while the offer is pending.
        assertTrue(main.findViewById(R.id.update_indicator).isShown());
        Screens.click(main, R.id.settings_check_update);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertTrue(Screens.texts(offer).contains("修复若干问题"));
        // Checking by hand clears the indicator.
        assertFalse(main.findViewById(R.id.update_indicator).isShown());
        offer.findViewById(R.id.neg_btn).performClick();
        assertFalse(offer.isShowing());

        // With no update offered, the check reports that the software is current.
        UmengUpdateAgent.setAvailableUpdate(null, null);
        Screens.click(main, R.id.settings_check_update);
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog()).contains(main.getString(R.string.software_is_updated)));
    }

    /** J33: feedback is sent to the server; blank feedback is not. */
    @Test
    public void feedbackIsSent() throws Exception {
        Activity main = Screens.main("alice");
        Screens.click(main, R.id.setting_ripple);
        Screens.click(main, R.id.settings_feedback);
        // Sending with an empty field is refused with a toast.
        Screens.click(main, R.id.settings_feedback_send);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.settings_feedback_content)).setText("夜间模式太暗了");
        Screens.click(main, R.id.settings_feedback_send);
        AppHost.run(1000);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // A successful send closes the feedback screen.
        assertNull(main.findViewById(R.id.settings_feedback_content));
    }
}
