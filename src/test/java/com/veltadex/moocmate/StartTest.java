/*
 * Checks the first launch: the launched activity is SplashActivity under the MoocMate application,
 * its sign-in buttons stay hidden until 3000 ms of posted work has run, and recreating the
 * activity leaves exactly one SplashFragment.
 */
package com.veltadex.moocmate;

import android.app.Activity;
import android.view.View;

import com.veltadex.moocmate.ui.activity.SplashActivity;
import com.veltadex.moocmate.ui.fragment.account.SplashFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsSignInChoicesAfterTheSplashDelay() throws Exception {
        Activity activity = AppHost.launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MoocMate);
        assertEquals(SplashActivity.class, activity.getClass());
        View veltadex = activity.findViewById(R.id.login_from_veltadex);
        // Checked before any run, so the buttons are proven to be shown by delayed work rather
        // than at creation.
        assertNotEquals(View.VISIBLE, veltadex.getVisibility());

        AppHost.run(3000);
        for (int id : new int[]{R.id.login_from_veltadex, R.id.login_from_weixin, R.id.login_from_weibo}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        // recreated with its saved state, it shows the one splash screen the state brought back
        activity = AppHost.recreate(activity);
        AppHost.run(500);
        // A count above one would mean a fresh SplashFragment was added next to the one restored
        // from the saved state.
        assertEquals(1, AppHost.fragments(activity, SplashFragment.class));
    }
}
