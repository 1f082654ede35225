/*
 * Stand-in for the device's camera app: answers an ACTION_IMAGE_CAPTURE that an activity started,
 * writing a plain picture into the EXTRA_OUTPUT uri when it takes one.
 */
package com.veltadex.moocmate.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.veltadex.moocmate.AppHost;

import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

final class Camera {

    private Camera() {
    }

    /** Answers the capture the activity started: a shot (true) or a cancel (false). */
    static void answer(Activity from, boolean shoot) throws Exception {
        // Takes the next started intent off the shadow's queue, so each capture is answered once;
        // the assertion fails if the activity started something else first.
        Intent capture = shadowOf(from).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        if (shoot) {
            // Only a shot writes into the uri the activity passed in EXTRA_OUTPUT; a cancel leaves
            // it untouched.
            Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            write(from, out, Color.BLUE);
        }
        // The result carries an empty intent because the picture travels through the uri; the
        // activity then gets 500 ms to handle it.
        shadowOf(from).receiveResult(capture, shoot ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        AppHost.run(500);
    }

    /** Writes a small solid JPEG to a media store uri. */
    static void write(Activity activity, Uri uri, int color) throws Exception {
        // A 120 by 90 bitmap in one color, compressed as JPEG at quality 90.
        Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        OutputStream stream = activity.getContentResolver().openOutputStream(uri);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        stream.close();
    }
}
