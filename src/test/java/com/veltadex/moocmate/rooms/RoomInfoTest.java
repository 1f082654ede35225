/*
 * Covers the deputy's room-info screens: editing a room, a room missing its colour and category,
 * and sharing, saving and scanning back its QR card. openRoomInfo signs in, opens the first grid
 * room's chat and then its info screen. save taps confirm and returns the newest toast, which is
 * how each validation result is read. Tests that change data put it back, deputyEditsTheRoom by
 * saving the seed's plan again and roomWithNoColourOrCategory in a finally block, so later tests
 * see the seeded room. GraphicsMode NATIVE makes Robolectric draw and encode bitmaps with native
 * graphics, which the PNG files written and the pictures scanned here pass through.
 */
package com.veltadex.moocmate.rooms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.device.DeviceControl;
import com.veltadex.moocmate.server.RoomServer;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.veltadex.moocmate.ui.fragment.BaseFragment;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.ClassRoomInfoFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.CreateNewRoomFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.MyClassRoomFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.QrCodeScanFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.ShareClassroomFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomInfoTest {

    /** Alice (deputy of Linear Algebra) from the home grid through the chat to the room info. */
    static Activity openRoomInfo() throws Exception {
        Activity main = Rooms.signIn("alice");
        ((RecyclerView) main.findViewById(R.id.myclassroom_recyclerview)).getChildAt(0).performClick();
        BaseFragment chat = Rooms.await(main, ChatFragment.class);
        Rooms.menu(chat, R.id.room_info);
        Rooms.await(main, ClassRoomInfoFragment.class);
        return main;
    }

    /**
     * If the tap produces no new toast, the text returned is whichever toast came earlier. That is
     * why every expected text in a row of saves differs from the one before.
     */
    static String save(Activity main) {
        Rooms.view(main, R.id.confirm).performClick();
        AppHost.run(1500);
        return ShadowToast.getTextOfLatestToast();
    }

    /** J14: the deputy edits the room; the name stays locked, and nothing changed or no intro is refused. */
    @Test
    public void deputyEditsTheRoom() throws Exception {
        Activity main = openRoomInfo();
        Rooms.view(main, R.id.class_info_ripple).performClick();
        Rooms.await(main, CreateNewRoomFragment.class);
        EditText name = (EditText) Rooms.view(main, R.id.name);
        assertEquals("Linear Algebra", name.getText().toString());
        // The name is shown but disabled, and later the saved room must still carry it unchanged.
        assertFalse(name.isEnabled());
        assertEquals("理工", ((TextView) Rooms.view(main, R.id.room_type_text)).getText().toString());
        // The checks run in this order: an unchanged form is refused, then an emptied intro is
        // refused. Only with the intro filled and the plan changed does the save succeed.
        assertEquals("无更改，请更改后保存", save(main));
        TextView intro = (TextView) Rooms.view(main, R.id.introdution);
        intro.setText("");
        assertEquals("请填写自习室介绍", save(main));
        intro.setText("Working through the MIT course together");

        EditText plan = (EditText) Rooms.view(main, R.id.study_plan);
        plan.setText("Two lectures a week");
        assertEquals("修改成功", save(main));
        // A successful save returns to the info screen, and RoomServer's copy of room 1 already
        // holds the new plan.
        Rooms.await(main, ClassRoomInfoFragment.class);
        assertEquals("Two lectures a week", RoomServer.getInstance().getRoomByID(1).getPlan());
        assertEquals("Linear Algebra", RoomServer.getInstance().getRoomByID(1).getName());

        // Put the seed's plan back, the same way.
        Rooms.view(main, R.id.class_info_ripple).performClick();
        Rooms.await(main, CreateNewRoomFragment.class);
        ((EditText) Rooms.view(main, R.id.study_plan)).setText("One lecture a week");
        assertEquals("修改成功", save(main));
    }

    /** A room stored with no colour and no category: the edit form asks for a category; the share card opens and may be left before its icon loads. */
    @Test
    public void roomWithNoColourOrCategory() throws Exception {
        // Both fields are nulled on the server before sign-in so that the room arrives without
        // them; the finally block restores the seed values even if an assertion fails.
        AppHost.server().putRoomField("Linear Algebra", "background_color", null);
        AppHost.server().putRoomField("Linear Algebra", "category", null);
        // A 40×40 PNG is served as the room's icon so that the share card has an image to load.
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
        AppHost.server().putImage("room-icon-1", icon.toByteArray());
        try {
            Activity main = openRoomInfo();
            Rooms.view(main, R.id.class_info_ripple).performClick();
            Rooms.await(main, CreateNewRoomFragment.class);
            // With no category the type text is empty. The plan is changed first, so the refusal
            // is about the category, not about an unchanged form.
            assertEquals("", ((TextView) Rooms.view(main, R.id.room_type_text)).getText().toString());
            ((EditText) Rooms.view(main, R.id.study_plan)).setText("Two lectures a week");
            assertEquals("请选择自习室类别", save(main));
            main.onBackPressed();
            Rooms.await(main, ClassRoomInfoFragment.class);

            // Pausing the image loader keeps the icon from loading while the share card is open,
            // so the card is left before its image arrives. resume then lets the held load finish
            // after that screen is gone.
            ImageLoader.getInstance().pause();
            Rooms.view(main, R.id.share_room).performClick();
            Rooms.await(main, ShareClassroomFragment.class);
            assertTrue(AppHost.texts(main).contains("Linear Algebra"));
            main.onBackPressed();
            Rooms.await(main, ClassRoomInfoFragment.class);
            ImageLoader.getInstance().resume();
            AppHost.run(1500);
        } finally {
            // Resumed again here because ImageLoader is a process-wide singleton and an assertion
            // may have failed while it was paused.
            ImageLoader.getInstance().resume();
            AppHost.server().putRoomField("Linear Algebra", "background_color", "3788b7");
            AppHost.server().putRoomField("Linear Algebra", "category", "type_science_tech");
        }
    }

    /** J15 + J16: the room's QR card is shared and saved; scanning the saved picture opens the room, a picture without a code does not. */
    @Test
    public void shareTheQrCardAndScanItBackFromAPicture() throws Exception {
        Activity main = openRoomInfo();
        Rooms.view(main, R.id.share_room).performClick();
        Rooms.await(main, ShareClassroomFragment.class);
        assertTrue(AppHost.texts(main).contains("Linear Algebra"));
        assertTrue(((ImageView) Rooms.view(main, R.id.qr_code_image)).getDrawable() != null);

        // Each one-second wall-clock sleep before a tap gets past the tap debounce described at
        // Rooms.menu. Without the WeChat client flag the share gives the no-client toast; with it
        // set and a test account it gives success.
        UMWXHandler.setClientInstalled(false);
        Thread.sleep(1000);
        Rooms.view(main, R.id.share_to_weixin).performClick();
        assertEquals("没有安装微信客户端", ShadowToast.getTextOfLatestToast());
        UMWXHandler.setClientInstalled(true);
        UMServiceFactory.setTestAccount(SHARE_MEDIA.WEIXIN, "wx-alice", "wx-token", "alice", "");
        Thread.sleep(1000);
        Rooms.view(main, R.id.share_to_weixin).performClick();
        AppHost.run(500);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        Thread.sleep(1000);
        Rooms.view(main, R.id.save_to_local).performClick();
        // The saved card's path is the QR folder plus "QR_", the room name and ".jpg", so
        // "QR_Linear Algebra.jpg" for this room; the file must be non-empty.
        File card = new File(DeviceControl.FOLDER_NAME_QRCODE + "QR_Linear Algebra.jpg");
        assertTrue(card.length() > 0);

        main.onBackPressed();
        main.onBackPressed();
        main.onBackPressed();
        Rooms.await(main, MyClassRoomFragment.class);
        main.findViewById(R.id.scanner_ripple).performClick();
        Rooms.await(main, QrCodeScanFragment.class);

        // A plain white 120×120 PNG contains no code, so scanning it must give the not-found toast
        // and leave the scanner on top.
        File blank = new File(DeviceControl.FOLDER_NAME_TEMP, "blank.png");
        blank.getParentFile().mkdirs();
        Bitmap white = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        FileOutputStream out = new FileOutputStream(blank);
        white.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Thread.sleep(1000);
        pick(main, blank);
        assertEquals("没有找到自习室", ShadowToast.getTextOfLatestToast());
        assertTrue(Rooms.top(main) instanceof QrCodeScanFragment);

        // The card saved earlier decodes to room 1, whose chat must open.
        pick(main, card);
        ChatFragment chat = Rooms.await(main, ChatFragment.class);
        assertEquals(1, chat.getArguments().getInt("room_id"));
    }

    /** The scanner's picture button, answered by the picture picker with the file. */
    static void pick(Activity main, File picture) {
        // Takes the intent the picture button started, checks it asks for select mode 33, and
        // answers it with RESULT_OK and the file's URI under image_uri_key, as the picker would.
        Rooms.view(main, R.id.bottom_btn).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(33, request.getIntExtra(SelectImageActivity.SELECT_MODE_KEY, 0));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("image_uri_key", Uri.fromFile(picture)));
        AppHost.run(1500);
    }
}
