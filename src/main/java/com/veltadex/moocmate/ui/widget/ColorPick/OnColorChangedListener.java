/*
 * Callback that ColorPicker calls with the picked color int on each slider move.
 */
package com.veltadex.moocmate.ui.widget.ColorPick;

public interface OnColorChangedListener {
    void colorChanged(int color);
}
