/*
 * Drives the public room list under Robolectric: opens it from the home toolbar, checks the seeded
 * rooms and a member count, filters by one category and comes back, then swipes the banner at the
 * head of the list and taps its slide to reach that room's chat. Each screen change is awaited
 * with Rooms.await, and AppHost.run then advances the looper so that loads finish before
 * AppHost.texts reads the whole activity. find is a depth-first search for the first view of a
 * type, used to reach the ViewPager inside the list's first row.
 */
package com.veltadex.moocmate.rooms;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.RoomCategoryFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.RoomListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /** J8: the public list, a category (loaded by its pull-to-refresh) and a carousel slide. */
    @Test
    public void discoverListsRoomsByCategoryAndOpensACarouselRoom() throws Exception {
        Activity main = Rooms.signIn("alice");
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_roomlist, 0);
        Rooms.await(main, RoomListFragment.class);
        // The list is filled by a load that completes on the looper, so texts are read only after
        // a second of looper time.
        AppHost.run(1000);
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.contains("Linear Algebra"));
        assertTrue(texts.contains("Python for Beginners"));
        // The member-count text is matched exactly, so the seed must hold a room whose count
        // renders as this string.
        assertTrue(texts.contains("1名同学"));

        main.findViewById(R.id.room_category_computer_science_ic).performClick();
        RoomCategoryFragment category = Rooms.await(main, RoomCategoryFragment.class);
        AppHost.run(1500);
        texts = AppHost.texts(main);
        assertTrue(texts.contains("计算机"));
        assertTrue(texts.contains("Python for Beginners"));
        // Linear Algebra being absent shows the category filter took effect; the refresh layout no
        // longer refreshing shows that the pull-to-refresh load has ended.
        assertFalse(texts.contains("Linear Algebra"));
        assertFalse(((com.veltadex.moocmate.ui.widget.pulltorefresh.PtrFrameLayout)
                category.getView().findViewById(R.id.refresh_layout)).isRefreshing());
        main.onBackPressed();
        Rooms.await(main, RoomListFragment.class);

        // The seed's one slide points at /room/1, a room with a chat group that alice is in.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview_roomlist);
        // The banner has no id lookup here; it is searched for inside the list's first child, so
        // the banner must stay the first row.
        ViewPager pager = find(list.getChildAt(0), ViewPager.class);
        // swiped on, the banner shows the slide again
        pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        // Setting the item without smooth scrolling moves at once; the short run lets the pager
        // lay out the page it moved to.
        AppHost.run(300);
        boolean shown = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A child whose left edge equals the pager's scroll offset is the page in view; `|=`
            // keeps the flag true once any child matches.
            shown |= pager.getChildAt(i).getLeft() == pager.getScrollX();
        }
        assertTrue(shown);
        // Child 0 is tapped on the basis that, with a single slide, it is the one shown; the
        // chat's room_id argument then proves which room the slide opened.
        pager.getChildAt(0).performClick();
        ChatFragment chat = Rooms.await(main, ChatFragment.class);
        assertEquals(1, chat.getArguments().getInt("room_id"));
    }

    /**
     * Pre-order: the view itself is tested before its children, and the first match in child order
     * wins. Returns null when nothing in the subtree matches, and the caller above dereferences
     * the result without a check.
     */
    static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
