/*
 * Checks the full-screen viewer of pictures picked for a new post. It reads and edits
 * ImageServer's shared list of upload URIs, so the test fills that list with three entries before
 * opening the viewer and empties it at the end.
 */
package com.veltadex.moocmate.post;

import android.app.Activity;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.server.ImageServer;
import com.veltadex.moocmate.ui.fragment.post.PostCheckImageDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PostCheckImageTest {

    @Test
    public void pickedImagesArePagedAndTheShownOneIsDeleted() throws Exception {
        Activity main = AppHost.signIn("alice");
        AppHost.run(1000);
        List<String> uploads = ImageServer.getInstance().getUploadImages();
        uploads.clear();
        uploads.addAll(Arrays.asList("file:///sdcard/a.jpg", "file:///sdcard/b.jpg", "file:///sdcard/c.jpg"));

        // Opened at index 1, the viewer shows b, with the position text 2/3.
        PostCheckImageDetailFragment.newInstance(1).showMe();
        AppHost.run(2000);
        assertTrue(AppHost.texts(main).contains("2/3"));

        // The top bar's right button removes the shown picture from that same list. c then moves
        // into index 1, so the text becomes 2/2.
        main.findViewById(R.id.topbar_rightbtn).performClick();
        assertEquals(Arrays.asList("file:///sdcard/a.jpg", "file:///sdcard/c.jpg"), uploads);
        AppHost.run(500);
        assertTrue(AppHost.texts(main).contains("2/2"));
        uploads.clear();
    }
}
