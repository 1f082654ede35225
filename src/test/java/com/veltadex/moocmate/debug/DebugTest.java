/*
 * Signs in, opens DebugFragment and checks the debug page's two switches. The channel dialog's
 * item 1 turns Network.DEBUG on and moves the host to the QA address, which the page then names;
 * item 0 brings back the production host. The log checkbox moves GKLog's level to 0 or 4,
 * depending on the box's starting state.
 */
package com.veltadex.moocmate.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.net.Network;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.ui.fragment.DebugFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    @Test
    public void debugPageSwitchesChannelAndLogLevel() throws Exception {
        Activity main = AppHost.signIn("alice");
        AppHost.run(1000);
        new DebugFragment().showMe();
        AppHost.run(2000);
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.contains("调试页"));
        assertTrue(texts.contains("v1"));
        assertTrue(texts.contains("正式环境"));

        main.findViewById(R.id.debug_channel_holder).performClick();
        // clickOnItem acts on the latest AlertDialog, so it must be the one just opened by the
        // click above.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        assertTrue(Network.DEBUG);
        assertEquals("https://api.qa01.moocmate.example", Network.getHost());
        assertTrue(AppHost.texts(main).contains("qa01"));
        main.findViewById(R.id.debug_channel_holder).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("https://api.moocmate.example", Network.getHost());

        CheckBox log = (CheckBox) main.findViewById(R.id.log_switch);
        boolean wasOn = log.isChecked();
        log.performClick();
        // A box that was checked gives level 0 after the click; an unchecked one gives 4.
        assertEquals(wasOn ? 0 : 4, GKLog.getLogLevel());
        // The second click puts the box back where it started.
        log.performClick();
    }
}
