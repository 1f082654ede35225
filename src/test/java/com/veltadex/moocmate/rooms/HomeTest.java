/*
 * Covers the signed-in home screen: the room grid and a room opened from it, the grid reappearing
 * from SQLite on a fresh start, and the toolbar menu, drawer scanner row and avatar each opening
 * their screen. The first test destroys the activity and then, by reflection, puts a newly
 * constructed RoomServer into the static holder field of its nested InstanceHolder class. The next
 * launch from the splash therefore cannot reuse rooms held in memory and must rely on what was
 * written. Both tests depend on Rooms.signIn and Rooms.await to reach and confirm each screen.
 */
package com.veltadex.moocmate.rooms;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.MyClassRoomFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.QrCodeScanFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.RoomListFragment;
import com.veltadex.moocmate.ui.fragment.setting.SettingsPersonalInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** J7: my rooms in the grid, a tap opens the room, and the next start shows them from SQLite at once. */
    @Test
    public void myRoomsOpenAndComeBackFromTheCacheOnTheNextStart() throws Exception {
        final Activity main = Rooms.signIn("alice");
        assertTrue(AppHost.texts(main).contains("Linear Algebra"));
        // The guide is hidden for an account that already has rooms; JoinTest checks that a fresh
        // account sees it.
        assertEquals(View.GONE, main.findViewById(R.id.myclassroom_guide).getVisibility());
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.myclassroom_recyclerview);
        // The first grid tile is Linear Algebra for this account, and a tap on it opens that
        // room's chat.
        grid.getChildAt(0).performClick();
        Rooms.await(main, ChatFragment.class);

        // Leaving the app writes the rooms to SQLite; a new process builds RoomServer afresh from it.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        // This is a real one-second sleep, not looper time, so the write started on destroy has
        // time before the singleton is replaced.
        Thread.sleep(1000);
        // getField finds only public fields, so holder is public on InstanceHolder. The
        // constructor is fetched with getDeclaredConstructor and made accessible so it can be
        // called even when it is not public.
        Class<?> holder = Class.forName(RoomServer.class.getName() + "$InstanceHolder");
        Field instance = holder.getField("holder");
        instance.setAccessible(true);
        Constructor<RoomServer> create = RoomServer.class.getDeclaredConstructor();
        create.setAccessible(true);
        instance.set(null, create.newInstance());

        final Activity splash = AppHost.launch();
        // The splash runs for 1.6 seconds of looper time so that it starts its next activity,
        // which AppHost.follow then creates.
        AppHost.run(1600);
        Activity again = AppHost.follow(splash);
        // The room must be in the grid directly after start, with only the splash's run behind it,
        // so it comes from the stored copy and not a later load.
        assertTrue(Rooms.top(again) instanceof MyClassRoomFragment);
        assertTrue(AppHost.texts(again).contains("Linear Algebra"));
    }

    /** J7: the toolbar menu opens the room list, the drawer's scanner row the scanner, the avatar the profile. */
    @Test
    public void toolbarAndDrawerOpenTheirScreens() throws Exception {
        Activity main = Rooms.signIn("alice");
        // recreated with its saved state, the home screen holds the one room grid the state brought back
        main = AppHost.recreate(main);
        AppHost.run(1500);
        // Restoring saved state must not add a second grid fragment alongside the restored one, so
        // exactly one instance is expected.
        assertEquals(1, AppHost.fragments(main, MyClassRoomFragment.class));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals("我的自习室", toolbar.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_roomlist, 0);
        Rooms.await(main, RoomListFragment.class);
        main.onBackPressed();
        Rooms.await(main, MyClassRoomFragment.class);

        // The drawer's scanner row opens the scanner, and back must return to the grid.
        main.findViewById(R.id.scanner_ripple).performClick();
        Rooms.await(main, QrCodeScanFragment.class);
        main.onBackPressed();
        Rooms.await(main, MyClassRoomFragment.class);

        // The drawer header shows the signed-in account name before its avatar is tapped to open
        // the profile.
        assertEquals("alice", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        main.findViewById(R.id.leftmenu_avatar).performClick();
        Rooms.await(main, SettingsPersonalInfoFragment.class);
    }
}
