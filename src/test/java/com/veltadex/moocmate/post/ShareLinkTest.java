/*
 * Covers posting a shared web link into a room in three ways: through the board's link button,
 * using a link found on the clipboard; through a plain-text share from another app, via the room
 * chooser; and while offline. postedLink polls room 1's posts until one carries the given comment,
 * then returns it. send fills in the comment and taps send, linkEditor opens the link editor with
 * a given URL, and assertFailedAndNotSent checks that the board row shows the failed icon and that
 * the server has no such post. The url in the server's article_snapshot shows which link was
 * actually shared.
 */
package com.veltadex.moocmate.post;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.activity.MainActivity;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.veltadex.moocmate.ui.fragment.post.PostNewShareLinkFragment;
import com.veltadex.moocmate.ui.fragment.share.ShareToMOOCFragment;
import com.veltadex.moocmate.ui.widget.fab.FloatingActionMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J24: sharing a web link into a room, from the board's clipboard offer and from another app. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

    static JsonObject postedLink(final String comment) throws Exception {
        // A one-slot array carries the match out of the anonymous Callable, which can only use
        // final local variables.
        final JsonElement[] found = new JsonElement[1];
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (JsonElement post : PostFlow.api("GET", "/room/1/post?limit=100", null).getAsJsonArray()) {
                    if (comment.equals(post.getAsJsonObject().get("comment").getAsString())) {
                        // The loop has no break, so if several posts share a comment, the last one
                        // in the list is kept.
                        found[0] = post;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0].getAsJsonObject();
    }

    static void send(PostNewShareLinkFragment editor, String comment) throws Exception {
        ((EditText) editor.getView().findViewById(R.id.post_link_comment)).setText(comment);
        PostFlow.tap(editor.getView().findViewById(R.id.post_link_send));
    }

    @Test
    public void aCopiedLinkIsOfferedOnTheBoardAndShared() throws Exception {
        PostListFragment board = PostFlow.board("alice", "Linear Algebra");
        ClipboardManager clipboard = (ClipboardManager) board.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip has words around the address, so the editor has to pick out the link itself.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "read this http://news.example/linear-1"));
        ((FloatingActionMenu) board.getView().findViewById(R.id.fab_menu)).toggle(false);
        AppHost.run(500);
        PostFlow.tap(board.getView().findViewById(R.id.fab_new_link));

        PostNewShareLinkFragment editor = PostFlow.await(board.getActivity(), PostNewShareLinkFragment.class);
        // Only the address, without the clip's surrounding words, ends up in the URL field.
        assertEquals("http://news.example/linear-1",
                ((EditText) editor.getView().findViewById(R.id.post_link_url)).getText().toString());
        send(editor, "link from the clipboard");
        JsonObject post = postedLink("link from the clipboard");
        assertEquals("http://news.example/linear-1",
                post.getAsJsonObject("article_snapshot").get("url").getAsString());
    }

    @Test
    public void textSharedByAnotherAppGoesToAChosenRoom() throws Exception {
        PostFlow.main("alice");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "worth a look: news.example/shared-2");
        // Starting MainActivity with the share intent makes it open the room chooser instead of
        // the usual home screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        final ShareToMOOCFragment chooser = PostFlow.await(main, ShareToMOOCFragment.class);
        // The chooser fills its room list after it opens, so the test waits for the room's row
        // before tapping it.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PostFlow.row((RecyclerView) chooser.getView().findViewById(R.id.recyclerView),
                        "Linear Algebra") != null;
            }
        });
        PostFlow.tap(PostFlow.row((RecyclerView) chooser.getView().findViewById(R.id.recyclerView), "Linear Algebra"));

        PostNewShareLinkFragment editor = PostFlow.await(main, PostNewShareLinkFragment.class);
        send(editor, "link from another app");
        // After the send, the app moves on to the board of the chosen room.
        assertNotNull(PostFlow.await(main, PostListFragment.class));
        assertEquals("http://news.example/shared-2", postedLink("link from another app")
                .getAsJsonObject("article_snapshot").get("url").getAsString());
    }

    static PostNewShareLinkFragment linkEditor(PostListFragment board, String url) throws Exception {
        ((FloatingActionMenu) board.getView().findViewById(R.id.fab_menu)).toggle(false);
        AppHost.run(500);
        PostFlow.tap(board.getView().findViewById(R.id.fab_new_link));
        PostNewShareLinkFragment editor = PostFlow.await(board.getActivity(), PostNewShareLinkFragment.class);
        ((EditText) editor.getView().findViewById(R.id.post_link_url)).setText(url);
        return editor;
    }

    static void assertFailedAndNotSent(PostListFragment board, String comment) throws Exception {
        View row = PostFlow.row((RecyclerView) board.getView().findViewById(R.id.recyclerView), comment);
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon_failed).getVisibility());
        assertNull(PostNewTest.posted(comment));
    }

    /** Offline, a link is marked failed and nothing goes out: neither the article nor, once it is back, the post. */
    @Test
    public void aLinkSharedOfflineIsMarkedFailedAndNotSent() throws Exception {
        PostListFragment board = PostFlow.board("alice", "Linear Algebra");
        // Creating an article first gives the newest article id. The test's article checks look at
        // lastArticle + 1, so with ids handed out in order, a 404 there means no article was
        // created.
        int lastArticle = PostFlow.api("POST", "/article", "{\"url\":\"http://news.example/before\"}")
                .getAsJsonObject().get("id").getAsInt();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager)
                board.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
        // The online network info is saved so it can be put back after the first offline step.
        NetworkInfo online = ((ConnectivityManager) board.getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        // With no active network, the app sees itself as offline from the moment of sending.
        network.setActiveNetworkInfo(null);
        send(linkEditor(board, "http://news.example/offline-1"), "shared while offline");
        AppHost.run(3000);
        assertEquals(404, PostFlow.status("/article/" + (lastArticle + 1)));
        assertFailedAndNotSent(board, "shared while offline");

        // Online when sent; the network is gone by the time the article is ready.
        network.setActiveNetworkInfo(online);
        PostNewShareLinkFragment editor = linkEditor(board, "http://news.example/offline-2");
        ((EditText) editor.getView().findViewById(R.id.post_link_comment)).setText("offline once the article is ready");
        PostFlow.clearTapClock();
        editor.getView().findViewById(R.id.post_link_send).performClick();
        // The network is cut right after the click and before the host runs again. The article is
        // still created (the 200 below), but the post that follows it meets no network.
        network.setActiveNetworkInfo(null);
        AppHost.run(3000);
        // This time the article at lastArticle + 1 exists, yet the post was still not sent.
        assertEquals(200, PostFlow.status("/article/" + (lastArticle + 1)));
        assertFailedAndNotSent(board, "offline once the article is ready");
    }
}
