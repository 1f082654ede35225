/*
 * Fills itself dark grey and holds the callback passed to decodeContinuous until stopDecoding
 * clears it. No method here ever calls the callback, and the lifecycle methods are empty, so
 * callers may call them in any order.
 */
package com.veltadex.moocmate.ui.widget.zxingscanview.barcodescanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scanner view (camera preview with continuous decoding) for a device without a camera: it
 * shows a dark area, keeps the callback and never reports a result; resume() and pause() do
 * nothing.
 */
public class BarcodeView extends View {
    private BarcodeCallback mCallback;

    public BarcodeView(Context context) {
        this(context, null);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void decodeContinuous(BarcodeCallback callback) {
        mCallback = callback;
    }

    public void stopDecoding() {
        mCallback = null;
    }

    public void resume() {
    }

    public void pause() {
    }
}
