/*
 * Creates a study room through the room list's create form. openForm signs in, opens the room list
 * from the toolbar and taps its top button to get a blank form. uploadIcon picks the bundled icon,
 * confirms it on the avatar screen and expects the upload toast back on the form. submit taps
 * confirm, runs the host for 1.5 s and returns the latest toast. Each test signs in with its own
 * account, so one test's pending room does not affect the other's form.
 */
package com.veltadex.moocmate.rooms;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.ui.fragment.myrooms.CreateNewRoomFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.CreateRoomAvaterFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.RoomListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateRoomTest {

    /** From the home screen to a blank create form. */
    static Activity openForm(String account) throws Exception {
        Activity main = Rooms.signIn(account);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_roomlist, 0);
        Rooms.await(main, RoomListFragment.class);
        Rooms.view(main, R.id.topbar_btn).performClick();
        Rooms.await(main, CreateNewRoomFragment.class);
        return main;
    }

    /** The bundled icon on the default colour, uploaded through Qiniu. */
    static void uploadIcon(Activity main) throws Exception {
        Rooms.view(main, R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_avater_picture_in_cache).performClick();
        Rooms.await(main, CreateRoomAvaterFragment.class);
        Rooms.view(main, R.id.create_room_avater_button).performClick();
        Rooms.await(main, CreateNewRoomFragment.class);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
    }

    static String submit(Activity main) {
        Rooms.view(main, R.id.confirm).performClick();
        AppHost.run(1500);
        // Returns the latest toast, whether this submit raised it or an earlier step did.
        return ShadowToast.getTextOfLatestToast();
    }

    /** J13: icon, name, introduction, category and a searched course; then the room waits for review. */
    @Test
    public void createARoomWithACourseThenSeeItWaitingForReview() throws Exception {
        Activity main = openForm("rooms_maker");
        uploadIcon(main);
        ((EditText) Rooms.view(main, R.id.name)).setText("Maker Room");
        ((TextView) Rooms.view(main, R.id.introdution)).setText("We study together");
        Rooms.view(main, R.id.room_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_room_science_tech).performClick();
        Rooms.view(main, R.id.online_course_match).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.input_editor)).setText("Calc");
        // Typing in the course search starts a lookup, and 3 s is allowed for its answer, a single
        // match for the text typed.
        AppHost.run(3000);
        RecyclerView courses = (RecyclerView) search.findViewById(R.id.list);
        assertEquals(1, courses.getAdapter().getItemCount());
        courses.getChildAt(0).performClick();
        AppHost.run(300);
        // Choosing that course row fills the form's course field.
        assertEquals("微积分一", ((TextView) Rooms.view(main, R.id.online_course)).getText().toString());

        assertEquals("自习室已提交到教务处审核，请耐心等待哦", submit(main));
        // Once the room is submitted for review, the app goes back to the room list.
        Rooms.await(main, RoomListFragment.class);

        Rooms.view(main, R.id.topbar_btn).performClick();
        Rooms.await(main, CreateNewRoomFragment.class);
        assertEquals("Maker Room", ((EditText) Rooms.view(main, R.id.name)).getText().toString());
        // Opening the create form again shows the pending room: its name is filled in, the review
        // hint is visible and confirm is hidden.
        assertEquals(View.VISIBLE, Rooms.view(main, R.id.create_room_check_hint).getVisibility());
        assertEquals(View.GONE, Rooms.view(main, R.id.confirm).getVisibility());

        // A category key this version does not know leaves the field empty.
        AppHost.server().putRoomField("Maker Room", "category", "type_sports");
        main.onBackPressed();
        Rooms.await(main, RoomListFragment.class);
        Rooms.view(main, R.id.topbar_btn).performClick();
        Rooms.await(main, CreateNewRoomFragment.class);
        assertEquals(View.VISIBLE, Rooms.view(main, R.id.create_room_check_hint).getVisibility());
        assertEquals("", ((TextView) Rooms.view(main, R.id.room_type_text)).getText().toString());
    }

    /** J13 checks in their order, an unknown course, and a taken name (code 20302). */
    @Test
    public void createChecksTheFormAndATakenName() throws Exception {
        Activity main = openForm("rooms_checker");
        // The checks run in a fixed order: icon, name, introduction, category. Each submit reports
        // only the first check that fails.
        assertEquals("请设置头像", submit(main));
        uploadIcon(main);
        assertEquals("请填写自习室名称", submit(main));
        ((EditText) Rooms.view(main, R.id.name)).setText("null");
        assertEquals("请填写自习室名称", submit(main));
        ((EditText) Rooms.view(main, R.id.name)).setText("Linear Algebra");
        assertEquals("请填写自习室介绍", submit(main));
        ((TextView) Rooms.view(main, R.id.introdution)).setText("Again");
        assertEquals("请选择自习室类别", submit(main));

        Rooms.view(main, R.id.online_course_match).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        // edited while the search for "Lin" is out: only the new text's answer is shown
        ((EditText) search.findViewById(R.id.input_editor)).setText("Lin");
        // Runs only the main looper for 2 s, so the search for the first text is still out when
        // the text changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        ((EditText) search.findViewById(R.id.input_editor)).setText("Zoology");
        AppHost.run(3000);
        // Only the second text's answer is shown: no course is found, and the hint says so.
        assertEquals("未找到相关课程，请检查名称是否正确",
                ((TextView) search.findViewById(R.id.data_hint)).getText().toString());
        search.dismiss();

        Rooms.view(main, R.id.room_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.type_room_computer).performClick();
        // The server's answer for a taken name becomes this toast, and the form stays on top.
        assertEquals("自习室名称已存在", submit(main));
        assertTrue(Rooms.top(main) instanceof CreateNewRoomFragment);
    }
}
