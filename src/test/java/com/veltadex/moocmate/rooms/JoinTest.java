/*
 * Exercises joining, leaving and member removal through the UI. openCard opens the public list and
 * taps a chosen view on the card whose title matches. After that the tests wait for the next
 * screen, poll RoomServer until a join is recorded (joined), and drive confirm and menu dialogs
 * found through ShadowDialog. Each test signs in with its own account, so membership changes from
 * one test do not alter another test's starting grid, while all of them share the seeded rooms.
 * kick and tileOf locate a member's tile by the name shown in it, and they only see tiles that are
 * currently laid out.
 */
package com.veltadex.moocmate.rooms;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.ui.dialog.BaseConfirmDialog;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.ClassRoomInfoFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.ClassRoomMemberFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.ClassRoomUnjoinInfoFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.MyClassRoomFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.RoomListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JoinTest {

    /** Opens the public list and taps the view with the id on the card of the named room. */
    static void openCard(Activity main, String room, int viewId) throws Exception {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_roomlist, 0);
        Rooms.await(main, RoomListFragment.class);
        AppHost.run(1000);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerview_roomlist);
        // Scanning starts at index 2, so the first two children of the list are never treated as
        // cards. Only children that are currently laid out are visited, so the room must be on
        // screen. A row without a room_title view is skipped, and every matching card is tapped.
        for (int i = 2; i < list.getChildCount(); i++) {
            android.widget.TextView title = (android.widget.TextView) list.getChildAt(i).findViewById(R.id.room_title);
            if (title != null && room.equals(title.getText().toString())) {
                list.getChildAt(i).findViewById(viewId).performClick();
            }
        }
        // Gives the tapped view's screen change or request a second of looper time before the
        // caller awaits its result.
        AppHost.run(1000);
    }

    /** J10 + J9: a new user previews Python for Beginners, joins it, and gets the chat and the IM group. */
    @Test
    public void previewThenJoinOpensTheChatAndJoinsTheImGroup() throws Exception {
        Activity main = Rooms.signIn("rooms_joiner");
        // A fresh account has no rooms, so the guide is visible before the join.
        assertEquals(View.VISIBLE, main.findViewById(R.id.myclassroom_guide).getVisibility());
        openCard(main, "Python for Beginners", R.id.layout_ripple);
        Rooms.await(main, ClassRoomUnjoinInfoFragment.class);
        List<String> texts = AppHost.texts(main);
        assertTrue(texts.contains("Python for Beginners"));
        assertTrue(texts.contains("bob"));
        // These texts come from the seed for room 2 as shown on the preview screen, before the
        // account is a member.
        assertTrue(texts.contains("1人"));
        assertTrue(texts.contains("无"));

        main.findViewById(R.id.class_join_btn).performClick();
        Rooms.await(main, ChatFragment.class);
        // Two seconds of looper time let the join and the IM group setup finish. Then the last
        // message in the conversation with id "1000002" must be the welcome text.
        AppHost.run(2000);
        assertTrue(RoomServer.getInstance().isJoined(2));
        List<EMMessage> chat = EMChatManager.getInstance().getConversation("1000002").getAllMessages();
        assertEquals("你来啦！介绍下自己，说说你的学习计划或疑问吧",
                ((TextMessageBody) chat.get(chat.size() - 1).getBody()).getMessage());
        // Three back presses unwind the screens opened since the home grid, which must end on
        // MyClassRoomFragment.
        main.onBackPressed();
        main.onBackPressed();
        main.onBackPressed();
        Rooms.await(main, MyClassRoomFragment.class);
        assertTrue(AppHost.texts(main).contains("Python for Beginners"));
        // With one room joined, the guide is hidden and the room appears in the grid.
        assertEquals(View.GONE, main.findViewById(R.id.myclassroom_guide).getVisibility());
    }

    /** J11: a member's room info: no edit, the notice switch kept per room, and leaving the room. */
    @Test
    public void memberTurnsNoticesOffAndLeavesTheRoom() throws Exception {
        Activity main = Rooms.signIn("rooms_leaver");
        // layout_joinroom is the card's join control, so this account joins without the preview
        // screen; joined then waits until RoomServer records room 2.
        openCard(main, "Python for Beginners", R.id.layout_joinroom);
        joined(2);
        main.onBackPressed();
        Rooms.await(main, MyClassRoomFragment.class);
        ((RecyclerView) main.findViewById(R.id.myclassroom_recyclerview)).getChildAt(0).performClick();
        BaseFragment chat = Rooms.await(main, ChatFragment.class);
        Rooms.menu(chat, R.id.room_info);
        Rooms.await(main, ClassRoomInfoFragment.class);
        // A plain member sees no edit row but does see the exit button; deputyRemovesAMember
        // asserts the reverse for the deputy.
        assertEquals(View.GONE, Rooms.view(main, R.id.class_info_ripple).getVisibility());
        assertEquals(View.VISIBLE, Rooms.view(main, R.id.exit_room).getVisibility());

        // The switch is per room: turning room 2 off must leave room 1 on, and the stored
        // NOTICE_LIST JSON must hold room 2's entry keyed by its id as a string, with open false.
        assertTrue(RoomServer.getInstance().checkNoticeSwitch(2));
        Rooms.view(main, R.id.notice_switch).performClick();
        assertFalse(RoomServer.getInstance().checkNoticeSwitch(2));
        assertTrue(RoomServer.getInstance().checkNoticeSwitch(1));
        assertTrue(SPUtil.getInstance().getString("NOTICE_LIST").contains("\"2\":{\"roomId\":2,\"open\":false}"));

        Rooms.view(main, R.id.exit_room).performClick();
        // Leaving asks for confirmation first; the newest dialog is that confirm dialog, and
        // pos_btn accepts it.
        BaseConfirmDialog confirm = (BaseConfirmDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.pos_btn).performClick();
        Rooms.await(main, MyClassRoomFragment.class);
        // After the confirm, RoomServer no longer counts room 2 as joined, the grid drops it, and
        // the guide comes back.
        assertFalse(RoomServer.getInstance().isJoined(2));
        assertFalse(AppHost.texts(main).contains("Python for Beginners"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.myclassroom_guide).getVisibility());
    }

    /** J12: a deputy removes members by a long press, one after another; another deputy cannot be removed. */
    @Test
    public void deputyRemovesAMember() throws Exception {
        // This account joins Linear Algebra, is signed out, and has its activity destroyed, so it
        // is left as a plain member for the deputy to remove.
        Activity main = Rooms.signIn("rooms_kicked");
        openCard(main, "Linear Algebra", R.id.layout_joinroom);
        joined(1);
        UserServer.getInstance().logout(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        // two more, so that the list still scrolls after the kicks
        AppHost.server().addMembers(1, 2);

        // The deputy signs in next, and Linear Algebra is first in this account's grid.
        main = Rooms.signIn("alice");
        ((RecyclerView) main.findViewById(R.id.myclassroom_recyclerview)).getChildAt(0).performClick();
        BaseFragment chat = Rooms.await(main, ChatFragment.class);
        Rooms.menu(chat, R.id.room_info);
        Rooms.await(main, ClassRoomInfoFragment.class);
        assertEquals(View.VISIBLE, Rooms.view(main, R.id.class_info_ripple).getVisibility());
        assertEquals(View.GONE, Rooms.view(main, R.id.exit_room).getVisibility());
        // count is read from RoomServer before the member screen opens, and the adapter must hold
        // exactly that many. So, with a page of 20 (see below), the first page holds the whole
        // membership here.
        int count = RoomServer.getInstance().getRoomByID(1).getMembers_count();
        Rooms.view(main, R.id.class_member).performClick();
        Rooms.await(main, ClassRoomMemberFragment.class);
        RecyclerView members = (RecyclerView) Rooms.view(main, R.id.member_info_layout);
        assertEquals(count, members.getAdapter().getItemCount());

        // The first tile must belong to a member that cannot be removed: its long press opens no
        // dialog, so the newest dialog is still the same object, compared by identity.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        members.getChildAt(0).performLongClick();
        assertTrue(before == ShadowDialog.getLatestDialog());

        // bob first, then rooms_kicked, whose tile was below bob's
        kick(members, "bob");
        kick(members, "rooms_kicked");
        // Both the adapter and RoomServer's cached member count must drop by exactly two.
        assertEquals(count - 2, members.getAdapter().getItemCount());
        assertEquals(count - 2, RoomServer.getInstance().getRoomByID(1).getMembers_count());
        AppHost.run(500);
        // After a further half second, neither kicked member has a tile among the laid-out
        // children.
        assertTrue(tileOf(members, "bob") == null);
        assertTrue(tileOf(members, "rooms_kicked") == null);

        // Members who join later come with the next page from where the list ends, none skipped.
        AppHost.server().addMembers(1, 22);
        // A 100-pixel scroll is enough to ask for the next page. Worked example: after the kicks
        // the list holds count−2; 22 more join, and one page of 20 arrives, giving count−2+20 and
        // leaving the last 2 for a later page.
        members.smoothScrollBy(0, 100);
        AppHost.run(1500);
        assertEquals(count - 2 + 20, members.getAdapter().getItemCount());

        // A rotation recreates the screen, which loads the room's first page again.
        main = AppHost.recreate(main);
        AppHost.run(1500);
        // The old RecyclerView belonged to the destroyed view, so the member fragment is looked up
        // again in the recreated activity; if more than one matches, the last one wins.
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof ClassRoomMemberFragment) {
                members = (RecyclerView) f.getView().findViewById(R.id.member_info_layout);
            }
        }
        // Only the first page is loaded again: 20 of the count+20 members now in the room.
        assertEquals(20, members.getAdapter().getItemCount());
    }

    /**
     * Long-presses the named member's tile, checks that the first menu entry is the remove text,
     * picks it, confirms, and waits 1.5 seconds for the success toast. If the tile is not laid
     * out, tileOf returns null and this throws a NullPointerException.
     */
    static void kick(RecyclerView members, String name) {
        tileOf(members, name).performLongClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item_list);
        assertEquals("踢出自习室", menu.getAdapter().getItem(0));
        // A null view with position 0 selects the first entry through the list's item-click
        // listener.
        menu.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        AppHost.run(1500);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Polls RoomServer with AppHost.runUntil until the room is recorded as joined; roomId is final
     * so the anonymous Callable can read it.
     */
    static void joined(final int roomId) throws Exception {
        AppHost.runUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RoomServer.getInstance().isJoined(roomId);
            }
        });
    }

    /**
     * Compares the member_name text exactly and returns the first laid-out child that matches, or
     * null; rows without that view are skipped.
     */
    static View tileOf(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView text = (android.widget.TextView) list.getChildAt(i).findViewById(R.id.member_name);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
