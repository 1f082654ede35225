/*
 * Opens a fresh post's detail page through PostFlow.detail and drives its footer and reply box.
 * Each step is checked on screen, in the toasts and, through PostFlow.api, in what the server
 * stored. waitFor polls a condition, then lets 300 ms more pass so work that follows the change
 * the condition saw also runs.
 */
package com.veltadex.moocmate.post;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.fragment.post.PostDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J19-J22: a post's detail with its replies, like, favourite, reply and deleting one's reply. */
@RunWith(RobolectricTestRunner.class)
public class PostDetailTest {

    static TextView text(PostDetailFragment detail, int id) {
        return (TextView) detail.getView().findViewById(id);
    }

    static void waitFor(final Callable<Boolean> done) throws Exception {
        AppHost.runUntil(done);
        AppHost.run(300);
    }

    @Test
    public void readLikeAndFavouriteAPost() throws Exception {
        final PostDetailFragment detail = PostFlow.detail("alice", "Linear Algebra", 1, "detail like post");
        assertTrue(AppHost.texts(detail.getActivity()).contains("detail like post"));

        // Like taps toggle: the count reads 1 after the first tap and something other than 1 after
        // the second.
        PostFlow.tap(detail.getView().findViewById(R.id.post_footer_like));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(text(detail, R.id.post_footer_like_count).getText().toString());
            }
        });
        PostFlow.tap(detail.getView().findViewById(R.id.post_footer_like));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"1".equals(text(detail, R.id.post_footer_like_count).getText().toString());
            }
        });

        // Favouriting is checked three ways: on screen, by toast, and on the server, where user
        // 1's favourite list goes from one entry to none.
        PostFlow.tap(detail.getView().findViewById(R.id.post_footer_collect));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "1".equals(text(detail, R.id.post_footer_collect_count).getText().toString());
            }
        });
        assertEquals(detail.getString(R.string.collection_added), ShadowToast.getTextOfLatestToast());
        assertEquals(1, PostFlow.api("GET", "/user/1/favorite", null).getAsJsonArray().size());
        PostFlow.tap(detail.getView().findViewById(R.id.post_footer_collect));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.getString(R.string.collection_removed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(0, PostFlow.api("GET", "/user/1/favorite", null).getAsJsonArray().size());
    }

    @Test
    public void replyToThePostAndToAUserThenDeleteMyReply() throws Exception {
        final PostDetailFragment detail = PostFlow.detail("alice", "Linear Algebra", 1, "detail reply post");
        final RecyclerView list = (RecyclerView) detail.getView().findViewById(R.id.recyclerView);
        EditText editor = (EditText) detail.getView().findViewById(R.id.reply_edit);
        View send = detail.getView().findViewById(R.id.send_reply);

        // The sent text holds an empty line and a line of only spaces. The row that appears shows
        // just the two text lines, so blank lines are dropped, and the editor is emptied after
        // sending.
        editor.setText("first line\n\n   \nsecond line");
        PostFlow.tap(send);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PostFlow.row(list, "first line\nsecond line") != null;
            }
        });
        assertEquals("", editor.getText().toString());

        // Tapping one's own reply addresses the next reply to its writer: the hint ends with the
        // name alice.
        PostFlow.tap(PostFlow.row(list, "first line\nsecond line"));
        assertTrue(editor.getHint().toString().endsWith(" alice:"));
        editor.setText("answering myself");
        PostFlow.tap(send);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.texts(detail.getActivity()).toString().contains("answering myself");
            }
        });

        // The first item of the long-press dialog deletes the reply. Afterwards the server holds
        // one reply for the post, the answer.
        PostFlow.row(list, "first line\nsecond line").performLongClick();
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item_list);
        items.performItemClick(items.getChildAt(0), 0, 0);
        AppHost.run(1000);
        assertNull(PostFlow.row(list, "first line\nsecond line"));
        assertEquals(1, PostFlow.api("GET", "/post/" + detail.getArguments().getInt("post_id") + "/reply", null)
                .getAsJsonArray().size());

        // the post is deleted meanwhile: the refused reply is told and its text kept
        PostFlow.api("DELETE", "/post/" + detail.getArguments().getInt("post_id"), null);
        final int toasts = ShadowToast.shownToastCount();
        editor.setText("too late");
        PostFlow.tap(send);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        assertEquals("too late", editor.getText().toString());
    }

    @Test
    public void replyLengthIsCountedWithoutWhitespaceFromOneTo140() throws Exception {
        PostDetailFragment detail = PostFlow.detail("bob", "Linear Algebra", 1, "detail length post");
        EditText editor = (EditText) detail.getView().findViewById(R.id.reply_edit);
        TextView send = text(detail, R.id.send_reply);
        // The send label is not clickable while the editor is empty or holds only whitespace.
        assertFalse(send.isClickable());

        editor.setText(" \n\t ");
        assertFalse(send.isClickable());
        StringBuilder reply = new StringBuilder();
        // Every tenth round adds a space and a newline after its x, so the text holds 140 x's plus
        // whitespace. Counted without whitespace that is exactly 140, the allowed maximum. Two
        // more letters make 142, which disables sending and turns the label into the over-limit
        // text carrying the 2.
        for (int i = 0; i < 140; i++) {
            reply.append(i % 10 == 0 ? "x \n" : "x");
        }
        editor.setText(reply);
        assertTrue(send.isClickable());
        assertEquals("发送", send.getText().toString());
        editor.setText(reply + "yz");
        assertFalse(send.isClickable());
        assertEquals("多2字", send.getText().toString());
    }
}
