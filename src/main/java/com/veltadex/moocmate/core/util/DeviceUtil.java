/*
 * Measures the soft keyboard and the content area from the visible frame of the decor view.
 * getKeyboardHeight stores every height it measures in SPUtil, so later calls made while the
 * keyboard is closed still get a real value. getAppContentHeight subtracts that height, so it
 * depends on the same measurement.
 */
package com.veltadex.moocmate.core.util;

import android.app.Activity;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

/**
 * Screen and keyboard sizes for the chat's emoticon board.
 */
public class DeviceUtil {

    /**
     * Below this many dp the gap under the window is taken as no keyboard (e.g. a navigation bar).
     */
    private static final int MIN_KEYBOARD_DP = 100;
    /**
     * Used until a keyboard has been measured once.
     */
    private static final int DEFAULT_KEYBOARD_DP = 250;

    /**
     * The keyboard height: measured from the window when a keyboard is up (and then stored under
     * SP "keyboard_height"), otherwise the stored one, otherwise 250dp.
     */
    public static int getKeyboardHeight(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Rect rect = new Rect();
        root.getWindowVisibleDisplayFrame(rect);
        // The gap is the part of the decor view below the visible frame. Example: root height 2000
        // px with rect.bottom 1200 gives a gap of 800. At density 3, 100dp is 300 px, so 800 is
        // stored and returned.
        int gap = root.getHeight() - rect.bottom;
        if (gap > dp(activity, MIN_KEYBOARD_DP)) {
            SPUtil.getInstance().putInt(SPUtil.KEYS.KEYBOARD_HEIGHT, gap);
            return gap;
        }
        int saved = SPUtil.getInstance().getInt(SPUtil.KEYS.KEYBOARD_HEIGHT, 0);
        return saved > 0 ? saved : dp(activity, DEFAULT_KEYBOARD_DP);
    }

    /**
     * The height left for the app's content below the status bar while a keyboard-high panel
     * (keyboard or emoticon board) takes the bottom of the screen.
     */
    public static int getAppContentHeight(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Rect rect = new Rect();
        root.getWindowVisibleDisplayFrame(rect);
        // Example: height 2000, rect.top 75 and keyboard 800 give 1125. Math.max keeps a result
        // that would be negative at 0.
        return Math.max(root.getHeight() - rect.top - getKeyboardHeight(activity), 0);
    }

    private static int dp(Activity activity, int dp) {
        // Converts dp to pixels by the display density and truncates the result; for example,
        // 250dp at density 3 gives 750.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics());
    }
}
