/*
 * Gives the library's floating action menu and its toggle listener a type in the app's own
 * package. The constructors pass straight through and the listener interface adds no methods, so
 * the library's behaviour is unchanged.
 */
package com.veltadex.moocmate.ui.widget.fab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Clans FloatingActionMenu under the app's name.
 */
public class FloatingActionMenu extends com.github.clans.fab.FloatingActionMenu {

    public FloatingActionMenu(Context context) {
        super(context);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnMenuToggleListener extends com.github.clans.fab.FloatingActionMenu.OnMenuToggleListener {
    }
}
