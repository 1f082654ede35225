/*
 * Calls RoomServer and PostServer directly, without any screen, after signing in as bob. Each
 * request gets an Answer handler that appends its name, or its name with the error status, to
 * answers. awaitAnswers polls until that list reaches the expected size, so the requests run one
 * after another and their combined order is checked in a single assertion. The room and post lists
 * are the servers' own lists, returned at registration, so they are read after the answer arrives.
 */
package com.veltadex.moocmate.server;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 3: the app's own server classes against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    /**
     * Collects one entry per handler callback, in arrival order.
     */
    private final List<String> answers = new ArrayList<String>();

    @Test
    public void signedInUserListsRoomsOpensARoomsPostsAndSeesAnErrorReply() throws Exception {
        AppHost.signIn("bob");

        RecyclerView.Adapter adapter = new Adapter();
        // The returned list is the one RoomServer fills, so its contents are read only after the
        // "rooms" answer arrives.
        List<Room> rooms = RoomServer.getInstance().registerRoomListAdapter(adapter);
        RoomServer.getInstance().getRoomList(true, new Answer<BaseResponse>("rooms"));
        awaitAnswers(1);
        List<String> names = new ArrayList<String>();
        for (Room room : rooms) {
            names.add(room.getName());
        }
        assertTrue(names.toString(), names.contains("Linear Algebra"));

        // The post list of room 1 is registered the same way, and the same adapter serves only as
        // the registration target.
        List<Post> posts = PostServer.getInstance().registerPostAdapter(1, adapter);
        PostServer.getInstance().getPostList(true, 1, new Answer<BaseResponse>("posts"));
        awaitAnswers(2);
        List<String> comments = new ArrayList<String>();
        for (Post post : posts) {
            comments.add(post.getComment());
        }
        assertTrue(comments.toString(), comments.contains("Does anyone have notes on row reduction?"));

        // A post that does not exist: the server's error body is shown as "[code] message".
        PostServer.getInstance().getPostByID(99999, new Answer<Post>("post"));
        awaitAnswers(3);
        // The order shows each request finished before the next began; 404 is the status handed to
        // onRequestError for the missing post.
        assertEquals("[rooms, posts, post error 404]", answers.toString());
        // A short run lets the toast raised by DefaultBackHandler's error handling appear; it must
        // read "[20501] no such post".
        AppHost.run(100);
        assertEquals("[20501] no such post", ShadowToast.getTextOfLatestToast());
    }

    private void awaitAnswers(final int n) throws Exception {
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.size() >= n;
            }
        });
    }

    private class Answer<T> extends DefaultBackHandler<T> {
        private final String name;

        Answer(String name) {
            this.name = name;
        }

        @Override
        public void onRequestSuccess(T data) {
            answers.add(name);
        }

        @Override
        public void onRequestError(int status, com.veltadex.moocmate.core.net.model.ErrorData error) {
            // super is called first so the default error toast still appears; the test reads it
            // after the answers.
            super.onRequestError(status, error);
            answers.add(name + " error " + status);
        }

        @Override
        public void onNetError(String error) {
            // Network failures are also recorded, so they show in the final string comparison
            // rather than being dropped.
            answers.add(name + " net error " + error);
        }
    }

    /**
     * Never attached to a RecyclerView in this test; it exists only to be passed to the servers'
     * register methods.
     */
    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }
}
