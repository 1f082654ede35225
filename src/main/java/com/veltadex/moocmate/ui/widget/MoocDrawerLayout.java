/*
 * Intercepts the back key on release. The owner supplies a FragmentBackStackListener that pops its
 * fragments.
 */
package com.veltadex.moocmate.ui.widget;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * Main-screen drawer. While the drawer is open under fragments shown on top of it, the back key
 * first pops the fragment back stack through the listener instead of closing the hidden drawer.
 */
public class MoocDrawerLayout extends DrawerLayout {
    private FragmentBackStackListener mFragmentBackStackListener;

    public MoocDrawerLayout(Context context) {
        super(context);
    }

    public MoocDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoocDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFragmentBackStackListener(FragmentBackStackListener listener) {
        mFragmentBackStackListener = listener;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The conditions short-circuit, so handleBackStack runs only when a listener is set and
        // the start drawer is visible. If it pops nothing, DrawerLayout's own back handling runs,
        // which closes the drawer.
        if (keyCode == KeyEvent.KEYCODE_BACK && mFragmentBackStackListener != null
                && isDrawerVisible(GravityCompat.START) && mFragmentBackStackListener.handleBackStack()) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public interface FragmentBackStackListener {
        /** Pops one fragment; false when there was nothing to pop. */
        boolean handleBackStack();
    }
}
