/*
 * Drives the post-management menu of a post's detail screen and checks each action against the
 * test server. choose fires a menu item by its id and then runs the host 300 ms, so the editor or
 * the confirmation dialog it opens is in place. awaitToast keeps the host running until the latest
 * toast is exactly the given text. The author test uses one detail screen for edit, push and
 * delete, in that order, because the delete leaves the list screen showing and removes the post.
 */
package com.veltadex.moocmate.post;

import android.app.Activity;
import android.view.Menu;
import android.widget.EditText;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.fragment.post.PostDetailFragment;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.veltadex.moocmate.ui.fragment.post.PostNewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J25: editing, pushing and deleting a post from its detail's toolbar. */
@RunWith(RobolectricTestRunner.class)
public class PostManageTest {

    static void choose(PostDetailFragment detail, int item) throws Exception {
        PostFlow.clearTapClock();
        detail.getMenu().performIdentifierAction(item, 0);
        AppHost.run(300);
    }

    static void awaitToast(final String text) throws Exception {
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Calling equals on the expected text means a null latest toast, when none has
                // been shown yet, gives false rather than an exception.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void theAuthorEditsPushesAndDeletesAPost() throws Exception {
        final PostDetailFragment detail = PostFlow.detail("alice", "Linear Algebra", 1, "manage me");
        // The id comes from the fragment's arguments so that the server can be asked about this
        // exact post after the edit and after the delete.
        final int postId = detail.getArguments().getInt("post_id");
        Activity main = detail.getActivity();
        Menu menu = detail.getMenu();
        assertTrue(menu.findItem(R.id.post_edit).isVisible());
        assertTrue(menu.findItem(R.id.post_delete).isVisible());
        assertTrue(menu.findItem(R.id.post_push).isVisible());

        choose(detail, R.id.post_edit);
        PostNewFragment editor = PostFlow.await(main, PostNewFragment.class);
        EditText text = (EditText) editor.getView().findViewById(R.id.post_new_edit);
        assertEquals("manage me", text.getText().toString());
        text.setText("managed and edited");
        PostFlow.tap(editor.getView().findViewById(R.id.post_new_send));
        awaitToast("修改成功");
        // The new text is read back from the server, not only from the screen, to prove that the
        // edit was saved.
        assertEquals("managed and edited", PostFlow.api("GET", "/post/" + postId, null)
                .getAsJsonObject().get("comment").getAsString());
        // The editor must hand back to the detail screen before the push item is chosen on it.
        PostFlow.await(main, PostDetailFragment.class);

        choose(detail, R.id.post_push);
        // Push and delete each ask for confirmation first, and only the dialog's positive button
        // sends the request.
        PostFlow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn));
        awaitToast("推送成功");

        choose(detail, R.id.post_delete);
        PostFlow.tap(ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn));
        awaitToast("删除成功");
        PostFlow.await(main, PostListFragment.class);
        // A 404 for the post's address proves that the delete reached the server.
        assertEquals(404, PostFlow.status("/post/" + postId));
    }

    @Test
    public void aMemberWhoIsNotDeputyMayEditButNotPushTheirPost() throws Exception {
        PostDetailFragment detail = PostFlow.detail("bob", "Linear Algebra", 1, "bob manages his post");
        Menu menu = detail.getMenu();
        assertTrue(menu.findItem(R.id.post_edit).isVisible());
        // A member who is not the deputy still sees edit, but the push item stays hidden.
        assertFalse(menu.findItem(R.id.post_push).isVisible());
    }
}
