/*
 * Receives each color chosen in the ColorPicker, paints the preview background with it and stores
 * it in colorBg, which UploadCallback later reads.
 */
package com.veltadex.moocmate.ui.fragment.myrooms;

import com.veltadex.moocmate.ui.widget.ColorPick.OnColorChangedListener;

class ColorChangeListener implements OnColorChangedListener {
    final CreateRoomAvaterFragment fragment;

    ColorChangeListener(CreateRoomAvaterFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void colorChanged(int color) {
        fragment.avaterBg.setBackgroundColor(color);
        fragment.colorBg = color;
    }
}
