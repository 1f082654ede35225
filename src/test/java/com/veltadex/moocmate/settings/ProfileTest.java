/*
 * Robolectric tests that drive the profile settings through MainActivity and check each change
 * both on screen and on the server. Each test signs in through Screens, opens the settings from
 * the left menu avatar, acts on a view or dialog, and lets the app run through AppHost before
 * asserting. serverUser asks the app's own UserServer for the current user and waits for the
 * callback, so the assertions compare what the screen shows with what the server stored. mediaRows
 * counts the rows of the external images table, which shows whether a cancelled camera shot left a
 * row behind.
 */
package com.veltadex.moocmate.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.model.User;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.veltadex.moocmate.ui.fragment.images.ClipAvatarFragment;
import com.veltadex.moocmate.ui.fragment.images.SelectImageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** J5: a gallery picture is cut, uploaded, saved on the server and shown large. */
    @Test
    public void avatarFromTheGalleryIsCutUploadedAndShown() throws Exception {
        Activity main = Screens.main("alice");
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "desk.jpg");
        picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting a media row and writing a red JPEG into it gives the picker one gallery
        // picture, so the grid below holds the camera cell plus this picture, a count of 2.
        Camera.write(main, main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture), Color.RED);

        Screens.click(main, R.id.leftmenu_avatar);
        Screens.click(main, R.id.settings_avatar);
        // Peeking leaves the intent queued for AppHost.follow and keeps a copy, which is needed
        // later to hand the picker's result back to main.
        Intent pickIntent = shadowOf(main).peekNextStartedActivity();
        Activity picker = AppHost.follow(main);
        AppHost.run(500);
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.post_selectimage_recyclerview);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Child 0 is the camera cell, so child 1 is the inserted picture.
        grid.getChildAt(1).findViewById(R.id.id_item_image).performClick();
        AppHost.run(500);
        // Choosing a picture brings up the cutter, whose confirm button reads "使用".
        assertTrue(AppHost.texts(picker).contains("使用"));
        Screens.click(picker, R.id.topbar_rightbtn);
        assertTrue(picker.isFinishing());

        // The picker runs on its own here, so its result code and intent are delivered to main by
        // hand, as the system would on finish.
        shadowOf(main).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The upload is asynchronous; the stored avatar becoming a CDN url is the sign that it
        // finished.
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SPUtil.getInstance().getString("user_avatar").startsWith("http://image-cdn.example/");
            }
        });
        AppHost.run(1000);
        // The extra run lets the profile update reach the server, so the server's avatar must
        // equal the url stored locally.
        assertEquals(SPUtil.getInstance().getString("user_avatar"), serverUser().getAvatar());

        Screens.click(main, R.id.settings_avatar_image);
        View large = main.findViewById(R.id.image);
        // A tap is a DOWN and an UP at (50, 50), 50 ms apart; it closes the large image, so
        // R.id.image is gone afterwards.
        long now = SystemClock.uptimeMillis();
        large.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        large.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        AppHost.run(1000);
        assertNull(main.findViewById(R.id.image));
    }

    /**
     * The camera cell: a cancelled shot leaves no empty media row, a shot goes to the cutter, which
     * comes back with its picture when the system recreates the picker.
     */
    @Test
    public void cameraShotGoesToTheCutterAndACancelLeavesNoRow() throws Exception {
        Activity main = Screens.main("bob");
        Screens.click(main, R.id.leftmenu_avatar);
        Screens.click(main, R.id.settings_avatar);
        Activity picker = AppHost.follow(main);
        AppHost.run(500);
        // recreated with its saved state, the picker shows the one grid the state brought back
        picker = AppHost.recreate(picker);
        AppHost.run(500);
        // One SelectImageFragment, not a second one stacked on the restored one.
        assertEquals(1, AppHost.fragments(picker, SelectImageFragment.class));
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.post_selectimage_recyclerview);

        // Child 0 is the camera cell; clicking it starts the capture that Camera.answer consumes.
        grid.getChildAt(0).performClick();
        Camera.answer(picker, false);
        // No picture was inserted for this account, so any row here would come from the cancelled
        // shot.
        assertEquals(0, mediaRows(picker));

        grid.getChildAt(0).performClick();
        Camera.answer(picker, true);
        assertTrue(((FragmentActivity) picker).getSupportFragmentManager().findFragmentById(R.id.container) instanceof ClipAvatarFragment);

        // Saving and destroying by hand, then building a fresh SelectImageActivity from the same
        // intent and the saved bundle, plays out the system killing and recreating the picker
        // while the cutter shows.
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(picker, state);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(picker);
        ActivityController<SelectImageActivity> again = Robolectric.buildActivity(SelectImageActivity.class, picker.getIntent()).setup(state);
        boolean cutter = false;
        for (Fragment page : again.get().getSupportFragmentManager().getFragments()) {
            // The cutter must be restored with a view, not only as a fragment object.
            cutter |= page instanceof ClipAvatarFragment && page.getView() != null;
        }
        assertTrue(cutter);
        // The rebuilt activity is torn down so it does not outlive the test.
        again.pause().stop().destroy();
    }

    /** Nickname rules: cut at 16 weighted units, at least 2 characters, unique on the server. */
    @Test
    public void nicknameRules() throws Exception {
        Activity main = Screens.main("alice");
        Screens.click(main, R.id.leftmenu_avatar);
        Screens.click(main, R.id.settings_nickname);
        EditText edit = (EditText) main.findViewById(R.id.settings_common_edit_text);
        assertEquals("alice", edit.getText().toString());

        edit.setText("学习小组abcdefghijk");
        // Weighted units: each of the 4 CJK characters counts 2 (8) and each Latin letter 1, so
        // only 8 of the 11 letters fit, 8 + 8 = 16.
        assertEquals("学习小组abcdefgh", edit.getText().toString());
        // A single letter padded with spaces still counts as too short.
        edit.setText(" a ");
        Screens.click(main, R.id.settings_common_edit_save);
        assertEquals("昵称不能少于两个字符", ShadowToast.getTextOfLatestToast());
        // "bob" is another signed-up account, so the server refuses it as taken.
        edit.setText("bob");
        Screens.click(main, R.id.settings_common_edit_save);
        AppHost.run(1000);
        assertEquals("昵称已经被占用，换一个吧", ShadowToast.getTextOfLatestToast());

        edit.setText("爱丽丝 A");
        Screens.click(main, R.id.settings_common_edit_save);
        AppHost.run(1500);
        assertNull(main.findViewById(R.id.settings_common_edit_text));
        // Spaces are dropped before saving: "爱丽丝 A" becomes "爱丽丝A".
        assertEquals("爱丽丝A", ((TextView) main.findViewById(R.id.settings_nickname_text)).getText().toString());
        // Going back to main shows the new name in the drawer header as well.
        main.onBackPressed();
        AppHost.run(500);
        assertEquals("爱丽丝A", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        assertEquals("爱丽丝A", serverUser().getNickname());
    }

    /** Gender: the choice is stored and sent. */
    @Test
    public void genderIsChosenAndSaved() throws Exception {
        Activity main = Screens.main("bob");
        Screens.click(main, R.id.leftmenu_avatar);
        Screens.click(main, R.id.settings_gender);
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item_list);
        // Item 0 is male; firstProfileRequiresAGender picks item 1 for female.
        shadowOf(items).performItemClick(0);
        AppHost.run(1500);
        assertEquals("男", ((TextView) main.findViewById(R.id.settings_gender_text)).getText().toString());
        assertEquals("male", serverUser().getGender());
    }

    /** Education: a record is added, shown on the profile, changed and deleted on the server. */
    @Test
    public void educationIsAddedChangedAndDeleted() throws Exception {
        Activity main = Screens.main("alice");
        Screens.click(main, R.id.leftmenu_avatar);
        Screens.click(main, R.id.settings_edu_add);
        // Saving before a level is chosen is refused with a toast.
        Screens.click(main, R.id.settings_eduinfo_save);
        assertEquals("请选择学历", ShadowToast.getTextOfLatestToast());
        Screens.click(main, R.id.settings_eduinfo_level);
        // Item 2 is the level whose record shows in the settings_edu_bachelor row.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item_list)).performItemClick(2);
        ((EditText) main.findViewById(R.id.settings_eduinfo_school)).setText("北京大学附属实验学校国际部高中部课程中心");
        ((EditText) main.findViewById(R.id.settings_eduinfo_major)).setText("数学");
        Screens.click(main, R.id.settings_eduinfo_save);
        AppHost.run(1000);
        View bachelor = main.findViewById(R.id.settings_edu_bachelor);
        // The 20-character school name is shown as its first 15 characters followed by "...".
        assertEquals("北京大学附属实验学校国际部高中...", ((TextView) bachelor.findViewById(R.id.settings_edu_school)).getText().toString());
        assertEquals("数学", serverUser().getEducations().get(0).getMajor());

        // Clicking the row reopens the editor on that record, so saving changes it and the server
        // still holds exactly one record at index 0.
        bachelor.performClick();
        AppHost.run(1000);
        ((EditText) main.findViewById(R.id.settings_eduinfo_major)).setText("统计学");
        Screens.click(main, R.id.settings_eduinfo_save);
        AppHost.run(1000);
        assertEquals("统计学", serverUser().getEducations().get(0).getMajor());

        main.findViewById(R.id.settings_edu_bachelor).performClick();
        AppHost.run(1000);
        Screens.click(main, R.id.settings_eduinfo_delete);
        AppHost.run(1000);
        // Deleting hides the row with GONE rather than removing it from the layout.
        assertEquals(View.GONE, main.findViewById(R.id.settings_edu_bachelor).getVisibility());
        assertTrue(serverUser().getEducations().isEmpty());
    }

    /** J4 check: the first profile of a new account cannot be confirmed without a gender. */
    @Test
    public void firstProfileRequiresAGender() throws Exception {
        // A new account stops at the first-time profile inside the splash.
        final Activity splash = Screens.firstProfile("carol_first");
        Screens.click(splash, R.id.confirm_info);
        assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
        // The refusal starts no activity.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        Screens.click(splash, R.id.settings_gender);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_item_list)).performItemClick(1);
        AppHost.run(1500);
        Screens.click(splash, R.id.confirm_info);
        // With a gender chosen, confirming moves on from the splash.
        assertNotNull(shadowOf(splash).peekNextStartedActivity());
        assertEquals("female", serverUser().getGender());
    }

    /**
     * Counts every row of the external images table, with no projection or selection.
     */
    private static int mediaRows(Activity activity) {
        Cursor rows = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int n = rows.getCount();
        rows.close();
        return n;
    }

    /** The signed-in user as the server holds it, read with the app's own call. */
    private static User serverUser() throws Exception {
        // The one-element array lets the anonymous callback hand the user out; only
        // onRequestSuccess fills it, and the wait below lasts until it does.
        final User[] out = new User[1];
        UserServer.getInstance().getUserInfo(new DefaultBackHandler<User>() {
            @Override
            public void onRequestSuccess(User user) {
                out[0] = user;
            }
        });
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return out[0] != null;
            }
        });
        return out[0];
    }
}
