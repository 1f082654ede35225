/*
 * Shared steps for the settings tests, built on AppHost. main and firstProfile get a signed-in
 * screen ready, click performs one click and lets posted work run, and texts walks a dialog's view
 * tree depth first to list the text a user would see.
 */
package com.veltadex.moocmate.settings;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Small steps the settings tests share. */
final class Screens {

    private Screens() {
    }

    /** Signs in and returns MainActivity with its posted work done. */
    static Activity main(String account) throws Exception {
        Activity main = AppHost.signIn(account);
        AppHost.run(500);
        return main;
    }

    /**
     * Signs a new account in from the splash: register, then the first-time profile, which stays
     * inside SplashActivity. Returns the splash once the profile shows.
     */
    static Activity firstProfile(String account) throws Exception {
        // enterCode brings a new account through registration; the profile then shows inside the
        // same splash activity.
        final Activity splash = AppHost.enterCode(account);
        // Waits until the confirm button both exists and is shown, since it may be inflated before
        // it becomes visible.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View confirm = splash.findViewById(R.id.confirm_info);
                return confirm != null && confirm.isShown();
            }
        });
        return splash;
    }

    /** Clicks a view of the current screen and lets the app run. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Every click is followed by 500 ms of app time, so callers can assert straight after.
        AppHost.run(500);
    }

    /** The visible texts of a dialog. */
    static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<String>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out; buttons are TextViews, so their labels are collected too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
