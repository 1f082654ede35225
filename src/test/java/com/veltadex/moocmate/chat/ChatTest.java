/*
 * Runs a classroom's group chat end to end from a signed-in MainActivity: text, emoticon and
 * picture sends, an incoming reply, failed sends that are copied, deleted or resent, the
 * unread-post badge, the new-message banner, the kept draft, a room that fails to load and the
 * picker's restored state. Each test signs in, then openRoom waits for the room list and taps the
 * Linear Algebra card until ChatFragment is in top_container with its adapter set. Membership in
 * EMGroupManager decides whether a send ends as SUCCESS or FAIL, so the tests reset EMChatManager
 * and add members (or leave them out) before sending. After each action AppHost.run is called
 * before anything is asserted.
 */
package com.veltadex.moocmate.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.util.EmojiUtil;
import com.veltadex.moocmate.core.util.SPUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.server.IMServer;
import com.veltadex.moocmate.server.MessageServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.ui.activity.MainActivity;
import com.veltadex.moocmate.ui.activity.SelectImageActivity;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.message.MessageFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.ClassRoomInfoFragment;
import com.veltadex.moocmate.ui.fragment.post.PostListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** The chat group of room 1 "Linear Algebra" in the seed; alice (id 1) and bob (id 2) are its members. */
    private static final String GROUP = "1000001";
    /**
     * IM user names built by TextUtil from user ids 1 and 2; group membership and sendAsUser are
     * keyed on these names.
     */
    private static final String ALICE = TextUtil.getIMUsername(1);
    private static final String BOB = TextUtil.getIMUsername(2);

    @Test
    public void chatInARoom() throws Exception {
        // Cleared first so that the message counts asserted below come only from this test's
        // sends.
        EMChatManager.reset();
        // The backend put the room's members into its chat group.
        EMGroupManager.addMember(GROUP, ALICE);
        EMGroupManager.addMember(GROUP, BOB);
        AppCompatActivity main = signIn("alice");
        openRoom(main);

        // the one-time guide to the posts, gone at a touch
        assertTrue(AppHost.texts(main).contains("点这里进入帖子区"));
        // The seen flag is already stored while the guide is still showing, so it is recorded on
        // display rather than on dismissal; this is what keeps the guide away when the chat is
        // reopened later.
        assertTrue(SPUtil.getInstance().getBoolean("user_guide_goto_post", false));
        ViewGroup top = (ViewGroup) main.findViewById(R.id.top_container);
        // The guide is the last child added to top_container, and a single ACTION_DOWN at (1,1),
        // with no ACTION_UP, is enough to remove it.
        top.getChildAt(top.getChildCount() - 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(AppHost.texts(main).contains("点这里进入帖子区"));
        // the room's name, and its two posts not yet seen on the toolbar
        assertTrue(AppHost.texts(main).contains("Linear Algebra"));
        assertEquals("2", ((TextView) main.findViewById(R.id.notification_count)).getText().toString());

        send(main, "大家好");
        // an emoticon from the board
        main.findViewById(R.id.add_emoticon).performClick();
        // The board is shown before the pager is read; without the run, emoticon_holder is not yet
        // visible.
        AppHost.run(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emoticon_holder).getVisibility());
        ViewPager pager = (ViewPager) main.findViewById(R.id.emoticon_pager);
        // The grid on the pager's first page is used, where positions 0 and 1 give EmojiUtil code
        // points 0 and 1, in the order asserted below.
        GridView emoticons = (GridView) pager.getChildAt(0).findViewById(R.id.emoticon_grid);
        emoticons.performItemClick(null, 0, 0);
        emoticons.performItemClick(null, 1, 1);
        EditText edit = (EditText) main.findViewById(R.id.message_edit);
        assertEquals(EmojiUtil.getCodePointString(0) + EmojiUtil.getCodePointString(1), edit.getText().toString());
        // Each emoticon is rendered as its own ImageSpan over its code-point text, so two taps
        // give two spans.
        assertEquals(2, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
        main.findViewById(R.id.send_message).performClick();
        AppHost.run(300);
        // a picture from the picker
        main.findViewById(R.id.send_img).performClick();
        // send_img starts SelectImageActivity for a result; receiveResult then hands back a list
        // holding one file URI under image_list_uri_key, in place of a real pick.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SelectImageActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(
                "image_list_uri_key", new ArrayList<>(Collections.singletonList(Uri.fromFile(picture())))));
        AppHost.run(300);
        // bob writes back
        EMMessage reply = EMMessage.createSendMessage(EMMessage.Type.TXT);
        reply.setChatType(EMMessage.ChatType.GroupChat);
        reply.setReceipt(GROUP);
        reply.addBody(new TextMessageBody("欢迎"));
        reply.setAttribute(IMServer.ATTR_AUTHOR_NICKNAME, "bob");
        // Sent under bob's IM name, so the message arrives as incoming group chat and not as one
        // of alice's sends.
        assertTrue(EMChatManager.sendAsUser(BOB, reply));
        AppHost.run(300);

        List<EMMessage> kept = IMServer.getInstance().getMessages(GROUP);
        // Kept in send order: the greeting, the two-emoticon message, the picture and bob's reply,
        // which puts the image at index 2.
        assertEquals(4, kept.size());
        assertEquals(EMMessage.Type.IMAGE, kept.get(2).getType());
        assertEquals(EMMessage.Status.SUCCESS, kept.get(2).status);
        // The adapter has one row per kept message, so its count matches the store.
        assertEquals(4, list(main).getAdapter().getItemCount());
        assertTrue(AppHost.texts(main).contains("欢迎"));

        // the toolbar opens the post board (the badge goes) and the room's info
        tap(main.findViewById(R.id.room_library));
        AppHost.run(1000);
        assertTrue(top(main) instanceof PostListFragment);
        main.onBackPressed();
        AppHost.run(1000);
        assertEquals(View.GONE, main.findViewById(R.id.notification_count).getVisibility());
        tap(main.findViewById(R.id.room_info));
        AppHost.run(1000);
        assertTrue(top(main) instanceof ClassRoomInfoFragment);
        // The first back leaves the room info, the second leaves the chat for my rooms, where
        // openRoom can find the card again.
        main.onBackPressed();
        AppHost.run(1000);
        main.onBackPressed();
        AppHost.run(1000);

        // opened again, the chat has its messages and no guide
        openRoom(main);
        assertEquals(4, list(main).getAdapter().getItemCount());
        assertFalse(AppHost.texts(main).contains("点这里进入帖子区"));

        // bob, signed in after alice in the same process, sees her messages under her name
        UserServer.getInstance().logout(main);
        // Empties the queue of started activities after logout, before the second sign-in.
        shadowOf(main).clearNextStartedActivities();
        main = signIn("bob");
        openRoom(main);
        // The role suffix follows the message's author and not whoever is signed in: alice's name
        // with it appears, while bob's, the current user's, does not.
        assertTrue(AppHost.texts(main).contains("alice(课代表)"));
        assertFalse(AppHost.texts(main).contains("bob(课代表)"));
    }

    /** The guide dims the chat around its hole. Native graphics, so drawing gives real pixels. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theGuideDimsTheChat() throws Exception {
        AppCompatActivity main = signIn("alice");
        openRoom(main);
        ViewGroup top = (ViewGroup) main.findViewById(R.id.top_container);
        // The guide's container is the last child of top_container; its first child is the view
        // that draws the dimming.
        View guide = ((ViewGroup) top.getChildAt(top.getChildCount() - 1)).getChildAt(0);
        Bitmap shot = Bitmap.createBitmap(guide.getWidth(), guide.getHeight(), Bitmap.Config.ARGB_8888);
        guide.draw(new Canvas(shot));
        // The centre pixel's alpha of 0xc0 shows the middle of the view falls in the dimmed area,
        // not in the hole.
        assertEquals(0xc0, Color.alpha(shot.getPixel(guide.getWidth() / 2, guide.getHeight() / 2)));
    }

    @Test
    public void blankIsRefusedFailedMessagesCanBeResentCopiedOrDeleted() throws Exception {
        // No members are added, so every send in the first part ends as FAIL.
        EMChatManager.reset();
        // not yet in the room's chat group: sends fail
        AppCompatActivity main = signIn("alice");
        openRoom(main);
        View sendButton = main.findViewById(R.id.send_message);
        ((EditText) main.findViewById(R.id.message_edit)).setText(" \n ");
        assertFalse(sendButton.isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.send_img).getVisibility());
        // A click on the disabled button must leave the store empty.
        sendButton.performClick();
        AppHost.run(300);
        assertEquals(0, IMServer.getInstance().getMessages(GROUP).size());

        // Both sends are kept even though they fail; index 1 is the later one.
        send(main, "甲");
        send(main, "乙");
        List<EMMessage> kept = IMServer.getInstance().getMessages(GROUP);
        assertEquals(2, kept.size());
        assertEquals(EMMessage.Status.FAIL, kept.get(1).status);

        // a failed message offers copy and delete
        bubble(main, 1).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the bubble's text on the clipboard and shows a toast.
        assertEquals("乙", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
        bubble(main, 1).performLongClick();
        // A second popup is opened because the first one closed after copy was clicked.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.delete).performClick();
        AppHost.run(100);
        // Delete removes the message from IMServer's store, leaving only the first text.
        assertEquals(1, IMServer.getInstance().getMessages(GROUP).size());

        // in the group now, a tap on the failed message sends it again
        EMGroupManager.addMember(GROUP, ALICE);
        // A tap on a failed bubble opens a confirmation dialog, and pos_btn confirms the resend.
        bubble(main, 0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.pos_btn).performClick();
        AppHost.run(300);
        kept = IMServer.getInstance().getMessages(GROUP);
        // The resend reuses the same entry: the count stays 1, the status becomes SUCCESS and the
        // text is unchanged.
        assertEquals(1, kept.size());
        assertEquals(EMMessage.Status.SUCCESS, kept.get(0).status);
        assertEquals("甲", ((TextMessageBody) kept.get(0).getBody()).getMessage());

        // a sent message offers only copy
        bubble(main, 0).performLongClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void unsentTextAndTheNewMessageBanner() throws Exception {
        AppCompatActivity main = signIn("alice");
        // 120 unread messages, above the banner's cap, so the banner is expected to read 99+.
        MessageServer.getInstance().setSlideNoticeCount("message_count", 120);
        openRoom(main);
        assertTrue(AppHost.texts(main).contains("你有99+条新消息"));
        View banner = main.findViewById(R.id.new_notification);
        // A translation of 0 means the banner is fully in place; after it is closed it sits above
        // that position, hence the negative value checked later.
        assertEquals(0f, banner.getTranslationY(), 0f);
        banner.performClick();
        AppHost.run(1000);
        assertTrue(top(main) instanceof MessageFragment);
        main.onBackPressed();
        AppHost.run(1000);
        main.findViewById(R.id.close_notification).performClick();
        AppHost.run(500);
        // Closing the banner also resets the message_count counter to 0.
        assertEquals(0, MessageServer.getInstance().getSlideNoticeCount("message_count"));
        assertTrue(main.findViewById(R.id.new_notification).getTranslationY() < 0);

        // text left in the box comes back when the chat is opened again
        ((EditText) main.findViewById(R.id.message_edit)).setText("还没写完");
        main.onBackPressed();
        AppHost.run(1000);
        openRoom(main);
        assertEquals("还没写完", ((EditText) main.findViewById(R.id.message_edit)).getText().toString());

        // the screen remade (a change of the phone's settings) opens the emoticons on the page left
        main.findViewById(R.id.add_emoticon).performClick();
        AppHost.run(300);
        ((ViewPager) main.findViewById(R.id.emoticon_pager)).setCurrentItem(1);
        // recreate returns a new activity instance; the old reference holds views of the destroyed
        // one, hence the reassignment before any lookup.
        main = (AppCompatActivity) AppHost.recreate(main);
        AppHost.run(1000);
        main.findViewById(R.id.add_emoticon).performClick();
        AppHost.run(300);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.emoticon_pager)).getCurrentItem());
    }

    /** A chat notice for a room that is gone: the chat says so and closes. */
    @Test
    public void aChatWhoseRoomCannotBeLoadedShowsTheErrorAndCloses() throws Exception {
        signIn("bob");
        // MainActivity is started straight from a chat_message notice for room 99, the way a
        // notification tap would start it.
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("notice_type", "chat_message").putExtra("room_id", 99)).setup().get();
        AppHost.run(1500);
        // The chat has closed after the failed load, so ChatFragment is not on top.
        assertFalse(top(main) instanceof ChatFragment);
        // The error code from the failed load reaches the user through the toast text.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("20301"));
    }

    /** A picture shown large in the picker comes back when the system recreates the picker. */
    @Test
    public void thePickersLargePictureComesBackAfterARestore() throws Exception {
        AppCompatActivity main = signIn("alice");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "board.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // A 60x40 JPEG is written through MediaStore's external images collection, so the picker
        // has a picture to list.
        OutputStream out = main.getContentResolver().openOutputStream(
                main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        openRoom(main);
        main.findViewById(R.id.send_img).performClick();
        FragmentActivity picker = (FragmentActivity) AppHost.follow(main);
        AppHost.run(500);
        ((RecyclerView) picker.findViewById(R.id.post_selectimage_recyclerview)).getChildAt(1)
                .findViewById(R.id.id_item_image).performClick();
        AppHost.run(500);
        assertTrue(AppHost.texts(picker).contains("1/1"));

        Bundle state = new Bundle();
        // Saving state and destroying through the instrumentation stands in for the system killing
        // the picker; the new instance built with the same intent and setup(state) must rebuild
        // the large view from the bundle alone.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(picker, state);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(picker);
        ActivityController<SelectImageActivity> again = Robolectric.buildActivity(SelectImageActivity.class, picker.getIntent()).setup(state);
        assertTrue(AppHost.texts(again.get()).contains("1/1"));
        // The restored picker is taken down to the destroyed state before the test ends.
        again.pause().stop().destroy();
    }

    static AppCompatActivity signIn(String account) throws Exception {
        AppCompatActivity main = (AppCompatActivity) AppHost.signIn(account);
        return main;
    }

    /** Taps the room's card in my rooms. */
    static void openRoom(final AppCompatActivity main) throws Exception {
        // The room list fills asynchronously; runUntil polls until it has laid-out cards, since
        // only laid-out children can be searched below.
        final RecyclerView rooms = (RecyclerView) main.findViewById(R.id.myclassroom_recyclerview);
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rooms.getChildCount() > 0;
            }
        });
        // Every card whose room_name reads Linear Algebra is tapped, with no break after the first
        // match.
        for (int i = 0; i < rooms.getChildCount(); i++) {
            View card = rooms.getChildAt(i);
            if ("Linear Algebra".equals(((TextView) card.findViewById(R.id.room_name)).getText().toString())) {
                tap(card);
            }
        }
        AppHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the fragment and the list's adapter, because callers read the
                // adapter's item count right after this returns.
                return top(main) instanceof ChatFragment && list(main).getAdapter() != null;
            }
        });
        AppHost.run(500);
    }

    /** Cards and toolbar items take one tap a second (ClickableCheck, on the wall clock). */
    static void tap(View view) throws InterruptedException {
        Thread.sleep(1000);
        view.performClick();
    }

    /**
     * Puts the text in the box and clicks send, then runs for 300 ms so the send has finished
     * before the caller reads the store.
     */
    static void send(Activity main, String text) {
        ((EditText) main.findViewById(R.id.message_edit)).setText(text);
        main.findViewById(R.id.send_message).performClick();
        AppHost.run(300);
    }

    static Fragment top(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.top_container);
    }

    static RecyclerView list(Activity main) {
        return (RecyclerView) main.findViewById(R.id.list);
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
     * position asked for must be on screen.
     */
    static View bubble(Activity main, int position) {
        return list(main).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.message_content);
    }

    /**
     * Writes a 40x30 PNG named chat.png into the app's cache directory and returns it; a file of
     * that name from an earlier call is overwritten.
     */
    static File picture() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chat.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
