/*
 * Called by the scanner view: barcodeResult for a finished decode, possibleResultPoints with the
 * points spotted during a scan.
 */
package com.veltadex.moocmate.ui.widget.zxingscanview.barcodescanner;

import com.google.zxing.ResultPoint;

import java.util.List;

/**
 * Receives decoded barcodes and the points the decoder found on the way.
 */
public interface BarcodeCallback {

    void barcodeResult(BarcodeResult result);

    void possibleResultPoints(List<ResultPoint> resultPoints);
}
