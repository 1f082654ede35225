/*
 * Wraps a zxing Result, so callers read the decoded text through getText without handling the
 * library type.
 */
package com.veltadex.moocmate.ui.widget.zxingscanview.barcodescanner;

import com.google.zxing.Result;

/**
 * A decoded barcode: wraps the zxing Result.
 */
public class BarcodeResult {
    private final Result mResult;

    public BarcodeResult(Result result) {
        mResult = result;
    }

    public String getText() {
        return mResult.getText();
    }
}
