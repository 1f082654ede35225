/*
 * Shared steps for the room tests. signIn clears whatever an earlier test left signed in, enters
 * the account's code on the splash, and polls until the splash either starts the next activity or
 * shows the first-time profile form, which it then fills and confirms. top reads the fragment in
 * top_container, and await and view build on it, so they only see that one container. Waiting is
 * done by polling with AppHost.runUntil followed by a fixed run, because screens change through
 * fragment transactions and requests that complete on the looper.
 */
package com.veltadex.moocmate.rooms;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.ui.fragment.BaseFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Test steps shared by the room tests: signing in to the home screen, the top screen, taps. */
final class Rooms {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private Rooms() {
    }

    /**
     * Signs in from the splash as AppHost.signIn does; a new account also completes the first-time
     * profile (gender 男, then confirm). Returns MainActivity showing the home screen.
     */
    static Activity signIn(String account) throws Exception {
        // What an earlier test left signed in stays in the app's singletons: sign out first.
        UserServer.getInstance().logout(RuntimeEnvironment.getApplication());
        final Activity splash = AppHost.enterCode(account);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // `&&` binds tighter than `||`, so the wait ends when an activity was started, or
                // when confirm_info exists and is shown.
                return shadowOf(splash).peekNextStartedActivity() != null
                        || splash.findViewById(R.id.confirm_info) != null
                        && splash.findViewById(R.id.confirm_info).isShown();
            }
        });
        // No started activity means the first-time form is up; position 0 of the gender dialog's
        // list is picked and the form confirmed.
        if (shadowOf(splash).peekNextStartedActivity() == null) {
            splash.findViewById(R.id.settings_gender).performClick();
            AppHost.run(100);
            ListView genders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item_list);
            genders.performItemClick(null, 0, 0);
            AppHost.run(1000);
            splash.findViewById(R.id.confirm_info).performClick();
            AppHost.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(splash).peekNextStartedActivity() != null;
                }
            });
        }
        // AppHost.follow creates the activity the splash started; the 1.5-second run lets the home
        // screen load its rooms.
        Activity main = AppHost.follow(splash);
        AppHost.run(1500);
        return main;
    }

    /** The fragment on top of the activity's container. */
    static Fragment top(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.top_container);
    }

    /** Waits until the top fragment is of the given class, and returns it. */
    static <T extends Fragment> T await(final Activity activity, final Class<T> type) throws Exception {
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment must be resumed as well as on top, so its view and toolbar exist
                // when it is returned; the extra 600 ms lets its first work settle.
                return type.isInstance(top(activity)) && top(activity).isResumed();
            }
        });
        AppHost.run(600);
        return type.cast(top(activity));
    }

    /**
     * Picks a toolbar menu item of the fragment. Many taps go through ClickableCheck, a one-second
     * debounce on the wall clock, so a second passes first as it does between a user's taps.
     */
    static void menu(BaseFragment fragment, int id) throws InterruptedException {
        // A real sleep, since the debounce uses the wall clock and looper time would not pass it.
        Thread.sleep(1000);
        fragment.toolbar.getMenu().performIdentifierAction(id, 0);
    }

    /** The view with the id inside the top fragment. */
    static View view(Activity activity, int id) {
        // Searches only inside the top fragment's view, and throws a NullPointerException if no
        // fragment is on top or its view is not created yet.
        return top(activity).getView().findViewById(id);
    }
}
