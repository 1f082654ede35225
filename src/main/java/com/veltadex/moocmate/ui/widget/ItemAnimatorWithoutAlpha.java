/*
 * Turns off change animations, so a changed item is rebound in place without the cross-fade.
 */
package com.veltadex.moocmate.ui.widget;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * DefaultItemAnimator without the cross-fade on item changes, so a changed row does not flicker.
 */
public class ItemAnimatorWithoutAlpha extends DefaultItemAnimator {

    public ItemAnimatorWithoutAlpha() {
        setSupportsChangeAnimations(false);
    }
}
