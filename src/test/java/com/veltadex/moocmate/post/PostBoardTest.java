/*
 * Opens a room's board as bob, adds 22 posts to room 2 through PostFlow.writePost and pulls to
 * refresh. It then checks the first page and that scrolling to the end loads the next one. The
 * counts it waits for show pages of at most 20 posts.
 */
package com.veltadex.moocmate.post;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.adapter.PostListAdapter;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;
import com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J18: a room's post board, its pages and pull-to-refresh. */
@RunWith(RobolectricTestRunner.class)
public class PostBoardTest {

    @Test
    public void boardShowsTheRoomsPostsPagesOnAndRefreshes() throws Exception {
        final PostListFragment board = PostFlow.board("bob", "Python for Beginners");
        final View root = board.getView();
        final RecyclerView list = (RecyclerView) root.findViewById(R.id.recyclerView);
        final PostListAdapter adapter = (PostListAdapter) list.getAdapter();
        assertTrue(AppHost.texts(board.getActivity()).contains("Python for Beginners"));

        // Twenty-two posts make sure more than one page exists, whatever the room held before.
        for (int i = 1; i <= 22; i++) {
            PostFlow.writePost(2, "board page post " + i);
        }
        ((PtrFrameLayout) root.findViewById(R.id.refreshLayout)).autoRefresh(false);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The refresh must settle on exactly 20 data items, one page, even though the room
                // holds more.
                return adapter.getDataCount() == 20;
            }
        });
        AppHost.run(500);
        assertEquals(View.GONE, root.findViewById(R.id.empty_layout).getVisibility());
        assertTrue(AppHost.texts(board.getActivity()).contains("board page post 22"));

        // The server's own count, fetched with a limit of 100, bounds the wait. Scrolling to the
        // last row must bring the loaded count to 40, or to the total if fewer posts exist.
        final int total = PostFlow.api("GET", "/room/2/post?limit=100", null).getAsJsonArray().size();
        list.smoothScrollToPosition(adapter.getItemCount() - 1);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return adapter.getDataCount() == Math.min(total, 40);
            }
        });
    }
}
