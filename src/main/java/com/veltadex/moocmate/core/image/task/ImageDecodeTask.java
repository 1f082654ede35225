/*
 * Decodes one rectangle of an image on a pool thread with the given BitmapRegionDecoder and hands
 * the bitmap to the listener on the main thread. Only done is called; start, progress and failed
 * never are.
 */
package com.veltadex.moocmate.core.image.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.veltadex.moocmate.core.image.ImageManager;

public class ImageDecodeTask extends ImageTask {

    private BitmapRegionDecoder decoder;

    private BitmapFactory.Options options;

    private Rect rect;

    ImageManager.ProgressListener<Bitmap> listener;

    private Handler handler;

    public ImageDecodeTask(BitmapRegionDecoder decoder, Rect rect, ImageManager.ProgressListener<Bitmap> listener) {
        this.decoder = decoder;
        this.rect = rect;
        this.listener = listener;

        options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of four, halving the memory of each decoded
        // region but dropping alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        final Bitmap bitmap = decoder.decodeRegion(rect, options);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.done(bitmap);
            }
        });
    }
}
