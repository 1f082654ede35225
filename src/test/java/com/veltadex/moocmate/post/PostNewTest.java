/*
 * Exercises writing a new post from the room board. openEditor opens the floating action menu and
 * taps its new-post button. pick writes small JPEG files to the cache and hands their URIs back to
 * the editor as the image picker's result. awaitPosted and posted search the server's post list
 * for a given comment. The tests check the uploaded images on the server and the new row on the
 * board, refuse blank text, keep at most six pictures, fail on a file that cannot be decoded, and
 * retry a post after the server first refused it.
 */
package com.veltadex.moocmate.post;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.veltadex.moocmate.ui.fragment.post.PostNewFragment;
import com.veltadex.moocmate.ui.widget.fab.FloatingActionMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23: a new post with text and pictures, from the board's floating action menu. Legacy graphics:
 * the app decodes the pictures on its upload thread, and Robolectric's native graphics, used off
 * the main thread, now and then aborts the JVM ("Class not found: java/nio/FloatBuffer").
 */
@RunWith(RobolectricTestRunner.class)
public class PostNewTest {

    static PostNewFragment openEditor(PostListFragment board) throws Exception {
        ((FloatingActionMenu) board.getView().findViewById(R.id.fab_menu)).toggle(false);
        // Gives the opened menu 500 ms before the new-post button inside it is tapped.
        AppHost.run(500);
        PostFlow.tap(board.getView().findViewById(R.id.fab_new_post));
        return PostFlow.await(board.getActivity(), PostNewFragment.class);
    }

    /** Picks the given number of pictures: the picker's answer to the editor. */
    static void pick(PostNewFragment editor, int count) throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each picture gets its own file name, pick0.jpg, pick1.jpg and so on, so the files of
            // one pick never overwrite each other.
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + i + ".jpg");
            // A width of 40 + i and a red value of 20 * i make every picture differ; for a count
            // of 2 this gives a 40x30 and a 41x30 image.
            Bitmap bitmap = Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(20 * i, 100, 200));
            FileOutputStream out = new FileOutputStream(file);
            // The files are written as real JPEG data at quality 90, so they decode; the
            // broken-picture test writes plain text instead.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            uris.add(Uri.fromFile(file));
        }
        pick(editor, uris);
    }

    static void pick(PostNewFragment editor, ArrayList<Uri> uris) throws Exception {
        PostFlow.tap(editor.getView().findViewById(R.id.post_new_add_image));
        ShadowActivity activity = shadowOf(editor.getActivity());
        // The add-image tap must have started an activity for a result; that same intent is passed
        // to receiveResult so it matches the pending request.
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(SelectImageActivity.class.getName(), picker.getComponent().getClassName());
        // Answers as the picker would: RESULT_OK, with the URI list stored under the picker's own
        // key. The host then runs 300 ms so the editor can show the pictures.
        activity.receiveResult(picker, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(SelectImageActivity.IMAGE_LIST_URI_KEY, uris));
        AppHost.run(300);
    }

    @Test
    public void newPostWithPicturesIsUploadedAndListed() throws Exception {
        final PostListFragment board = PostFlow.board("alice", "Linear Algebra");
        PostNewFragment editor = openEditor(board);
        ((EditText) editor.getView().findViewById(R.id.post_new_edit)).setText("new post with two pictures");
        pick(editor, 2);
        PostFlow.tap(editor.getView().findViewById(R.id.post_new_send));

        // The post is awaited on the server first, and the board is waited for separately
        // afterwards.
        JsonArray images = awaitPosted("new post with two pictures").getAsJsonObject().getAsJsonArray("images");
        assertEquals(2, images.size());
        // The image entries must be addresses on the image host, which shows the pictures were
        // uploaded and not sent as local file URIs.
        assertTrue(images.get(0).getAsString().startsWith("http://image-cdn.example/"));
        PostFlow.await(board.getActivity(), PostListFragment.class);
        // The board's list may bind the new row later than the server stores the post, so the test
        // polls until the row appears.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PostFlow.row((RecyclerView) board.getView().findViewById(R.id.recyclerView),
                        "new post with two pictures") != null;
            }
        });
    }

    /** Waits until the server holds the post with the comment, and returns it. */
    static JsonElement awaitPosted(final String comment) throws Exception {
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return posted(comment) != null;
            }
        });
        // posted is called once more after the wait, because the anonymous Callable cannot hand
        // its match back to this method.
        return posted(comment);
    }

    static JsonElement posted(String comment) throws Exception {
        // Searches only the first 100 posts of room 1. It returns the first post whose comment
        // matches exactly, or null if none does.
        for (JsonElement post : PostFlow.api("GET", "/room/1/post?limit=100", null).getAsJsonArray()) {
            if (comment.equals(post.getAsJsonObject().get("comment").getAsString())) {
                return post;
            }
        }
        return null;
    }

    @Test
    public void aPictureThatCannotBeDecodedFailsItsUploadWithAMessage() throws Exception {
        // As on a device, a file that is no picture decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        PostNewFragment editor = openEditor(PostFlow.board("alice", "Linear Algebra"));
        ((EditText) editor.getView().findViewById(R.id.post_new_edit)).setText("post with a broken picture");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write("not a picture".getBytes("UTF-8"));
        out.close();
        pick(editor, new ArrayList<>(Collections.singletonList(Uri.fromFile(file))));
        PostFlow.tap(editor.getView().findViewById(R.id.post_new_send));

        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The failure toast names the picture by a zero-based index, so the only picked
                // picture is index 0.
                return "上传第0张图片失败，请重试".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The failed upload must also have kept the post itself off the server.
        assertNull(posted("post with a broken picture"));
    }

    @Test
    public void anEmptyPostIsRefusedAndAtMostSixPicturesAreKept() throws Exception {
        PostNewFragment editor = openEditor(PostFlow.board("alice", "Linear Algebra"));
        ((EditText) editor.getView().findViewById(R.id.post_new_edit)).setText(" \n ");
        PostFlow.tap(editor.getView().findViewById(R.id.post_new_send));
        assertEquals("帖子内容不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(PostFlow.top(editor.getActivity()) instanceof PostNewFragment);

        // Seven pictures are picked, but the editor shows only two rows, the second holding three,
        // and it hides the add button once its limit is reached.
        pick(editor, 7);
        LinearLayout rows = (LinearLayout) editor.getView().findViewById(R.id.post_new_images);
        assertEquals(2, rows.getChildCount());
        assertEquals(3, ((LinearLayout) rows.getChildAt(1)).getChildCount());
        assertEquals(View.GONE, editor.getView().findViewById(R.id.post_new_add_image).getVisibility());
    }

    /** The pictures are uploaded, the post itself is refused; sent again, it goes out with those pictures. */
    @Test
    public void aPostRefusedAfterItsPicturesUploadedIsSentAgainWithThem() throws Exception {
        final PostListFragment board = PostFlow.board("bob", "Linear Algebra");
        PostNewFragment editor = openEditor(board);
        ((EditText) editor.getView().findViewById(R.id.post_new_edit)).setText("sent again with its picture");
        pick(editor, 1);
        // Removing the current user's membership of room 1 makes the server refuse the post after
        // its picture has already been uploaded.
        String membership = "/room/1/user/" + UserServer.getInstance().getUser().getId();
        PostFlow.api("DELETE", membership, null);
        PostFlow.tap(editor.getView().findViewById(R.id.post_new_send));
        final RecyclerView posts = (RecyclerView) board.getView().findViewById(R.id.recyclerView);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = PostFlow.row(posts, "sent again with its picture");
                // The refused post stays on the board as a local row, and the test waits until
                // that row's failed icon is shown.
                return row != null && row.findViewById(R.id.icon_failed).getVisibility() == View.VISIBLE;
            }
        });

        // The membership is restored before the retry, so the post sent again is accepted.
        PostFlow.api("POST", membership, null);
        // Tapping the failed icon asks whether to send again, and the dialog's positive button
        // confirms.
        PostFlow.tap(PostFlow.row(posts, "sent again with its picture").findViewById(R.id.icon_failed));
        PostFlow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn));
        JsonArray images = awaitPosted("sent again with its picture").getAsJsonObject().getAsJsonArray("images");
        // The resent post has exactly one image on the image host, which is the picture picked
        // before the refusal.
        assertEquals(1, images.size());
        assertTrue(images.get(0).getAsString().startsWith("http://image-cdn.example/"));
    }
}
