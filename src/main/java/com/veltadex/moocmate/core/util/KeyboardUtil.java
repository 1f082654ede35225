/*
 * Thin wrappers over InputMethodManager that show or hide the soft keyboard. Every method does
 * nothing when its view or activity is null.
 */
package com.veltadex.moocmate.core.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘显示与隐藏
 */
public class KeyboardUtil {

    public static void hideKeyboard(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }
        // Flag 0 hides the keyboard however it was opened, not only when it was shown implicitly.
        getManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of whatever view has the focus in the activity.
     */
    public static void hideSoftInput(Activity activity) {
        if (activity == null) {
            return;
        }
        // getCurrentFocus is null when nothing in the window has focus, and then there is no
        // keyboard to close.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            getManager(activity).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }
        // SHOW_IMPLICIT is only a request, and the keyboard opens only for a view that has input
        // focus.
        getManager(activity).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Gives the view the focus first, so the keyboard opens for it.
     */
    public static void showSoftKeyboard(View view, Activity activity) {
        if (view == null || activity == null) {
            return;
        }
        // Focus must come first, or showSoftInput has no focused view to open the keyboard for.
        view.requestFocus();
        showKeyboard(view, activity);
    }

    private static InputMethodManager getManager(Activity activity) {
        return (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
