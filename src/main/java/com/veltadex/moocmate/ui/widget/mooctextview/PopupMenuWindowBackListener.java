/*
 * Lets the popup's owner act on a menu item, given the start and end indices it was tapped for.
 */
package com.veltadex.moocmate.ui.widget.mooctextview;

/**
 * Callbacks of the selection popup: a menu item was tapped for a text range, or the popup closed.
 */
public interface PopupMenuWindowBackListener {

    void onItemClick(int itemId, int startIndex, int endIndex);

    void onPopupDismiss();
}
