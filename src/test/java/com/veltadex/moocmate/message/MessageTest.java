/*
 * Before checking the list, bob replies to post 1 so that alice, its author, has an unread notice;
 * the drawer badge is then compared with the MessageServer message_count counter. Push intents are
 * built by push and handed to JPushInterface.deliver, chat messages go through chat and
 * EMChatManager.sendAsUser, and shown notifications are read back through NotificationManager's
 * shadow. opened builds MainActivity from a tap intent and returns the fragment left in
 * top_container.
 */
package com.veltadex.moocmate.message;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.veltadex.moocmate.AppHost;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.model.BaseResponse;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.model.PostReply;
import com.veltadex.moocmate.server.MessageServer;
import com.veltadex.moocmate.server.PostServer;
import com.veltadex.moocmate.server.UserServer;
import com.veltadex.moocmate.server.backhandler.DefaultBackHandler;
import com.veltadex.moocmate.ui.activity.MainActivity;
import com.veltadex.moocmate.ui.fragment.chat.ChatFragment;
import com.veltadex.moocmate.ui.fragment.message.MessageFragment;
import com.veltadex.moocmate.ui.fragment.myrooms.MyClassRoomFragment;
import com.veltadex.moocmate.ui.fragment.post.PostDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.server.IMServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30: the message list from the drawer, its badge, push notices, their notifications and taps. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /** Signs in; the splash has finished, and its onDestroy (not run by the host) drops its handler. */
    static AppCompatActivity main(String account) throws Exception {
        AppCompatActivity main = (AppCompatActivity) AppHost.signIn(account);
        AppHost.run(1000);
        return main;
    }

    static Fragment top(AppCompatActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.top_container);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The JSON payload goes under EXTRA_EXTRA; the alert is only put when non-null, so a null
     * gives an intent with no alert extra at all.
     */
    static Intent push(String action, String alert, String extra) {
        Intent notice = new Intent(action).putExtra(JPushInterface.EXTRA_EXTRA, extra);
        if (alert != null) {
            notice.putExtra(JPushInterface.EXTRA_ALERT, alert);
        }
        return notice;
    }

    @Test
    public void messageListShowsUnreadNoticesAndATapMarksItReadAndOpensThePost() throws Exception {
        main("bob");
        Post post = new Post();
        post.setId(1);
        PostReply reply = new PostReply();
        // nanoTime makes each reply's text distinct.
        reply.setContent("lists " + System.nanoTime());
        PostServer.getInstance().createReply(post, reply, new DefaultBackHandler<BaseResponse>());
        AppHost.run(1500);
        // bob is logged out before alice signs in, so the unread counts read below belong to
        // alice.
        UserServer.getInstance().logout(RuntimeEnvironment.getApplication());

        AppCompatActivity main = main("alice");
        // The push alias is alice's user id as text.
        assertEquals("1", JPushInterface.getAlias());
        int unread = MessageServer.getInstance().getSlideNoticeCount("message_count");
        assertTrue(unread > 0);
        TextView badge = (TextView) main.findViewById(R.id.text_newmessagecount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge shows the exact count up to 99 and 99+ above it, e.g. 120 shows 99+.
        assertEquals(unread > 99 ? "99+" : String.valueOf(unread), badge.getText().toString());

        main.findViewById(R.id.message_ripple).performClick();
        AppHost.run(2000);
        assertTrue(top(main) instanceof MessageFragment);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.message_recyclerview);
        View first = list.getChildAt(0);
        // The first row is bob's reply from above, shown as alice's newest notice.
        assertEquals("bob replied to your post", ((TextView) first.findViewById(R.id.message_display)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.message_unread).getVisibility());

        first.performClick();
        AppHost.run(1500);
        // Tapping a row marks that one notice read, so the counter drops by exactly one.
        assertEquals(unread - 1, MessageServer.getInstance().getSlideNoticeCount("message_count"));
        assertTrue(top(main) instanceof PostDetailFragment);
        main.onBackPressed();
        AppHost.run(1500);
        assertTrue(top(main) instanceof MessageFragment);
        // The same RecyclerView is read again after back; the tapped row's unread mark is now
        // gone.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.message_unread).getVisibility());
    }

    @Test
    public void pushNotificationIsShownAndItsTapOpensThePost() throws Exception {
        main("alice");
        Application app = RuntimeEnvironment.getApplication();
        // A notification-received push with alert text and a payload for post 1 in room 1.
        assertTrue(JPushInterface.deliver(app, push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "alice, a new post",
                "{\"notice_type\":\"official\",\"room_id\":1,\"post_id\":1}")));
        AppHost.run(500);
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("alice, a new post", shadowOf(shown.get(0)).getContentText().toString());

        // Sending the content intent cancels the notification and starts MainActivity; the started
        // intent is then built into a real activity to see where it lands.
        shown.get(0).contentIntent.send();
        AppHost.run(500);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The flags must equal exactly NEW_TASK | CLEAR_TOP, with no other flag set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, open.getFlags());
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        AppHost.run(1500);
        assertTrue(top(main) instanceof PostDetailFragment);
    }

    @Test
    public void customMessagesAndEmptyAlertsAreSilentAndARemovedNotificationIsForgotten() throws Exception {
        main("alice");
        Application app = RuntimeEnvironment.getApplication();
        JPushInterface.deliver(app, push(JPushInterface.ACTION_MESSAGE_RECEIVED, "custom", "{\"notice_type\":\"post\"}"));
        // A custom message and a notification with no alert text must both show nothing.
        JPushInterface.deliver(app, push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, null, "{\"notice_type\":\"post\"}"));
        AppHost.run(500);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        JPushInterface.deliver(app, push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "a reply", "{\"notice_type\":\"post\"}"));
        AppHost.run(500);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        // Sending the delete intent, as dismissing the notification does, removes it and starts no
        // activity.
        shown.deleteIntent.send();
        AppHost.run(500);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * Sends a group text under the IM name in from, tagged with room id 1 and the nickname, and
     * asserts that sendAsUser accepted it.
     */
    static void chat(String group, String from, String nickname, String text) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setReceipt(group);
        message.addBody(new TextMessageBody(text));
        message.setAttribute(IMServer.ATTR_ROOM_ID, "1");
        message.setAttribute(IMServer.ATTR_AUTHOR_NICKNAME, nickname);
        assertTrue(EMChatManager.sendAsUser(from, message));
    }

    @Test
    public void newChatMessagesShowOneNotificationPerRoomClearedWhenTheAppResumes() throws Exception {
        main("alice");
        // A group name unique to this run, so the notification below counts only these two
        // messages.
        String group = "lists-" + System.nanoTime();
        EMGroupManager.addMember(group, TextUtil.getIMUsername(1));
        EMGroupManager.addMember(group, TextUtil.getIMUsername(2));
        chat(group, TextUtil.getIMUsername(2), "bob", "hello");
        chat(group, TextUtil.getIMUsername(2), "bob", "anyone here?");
        AppHost.run(500);
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        // Both messages fold into one notification for the group, with a count of 2 in front and
        // the latest sender and text after it.
        assertEquals("[2条]bob:anyone here?", shadowOf(shown.get(0)).getContentText().toString());

        // A fresh MainActivity brought to resume clears the chat notifications.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    /** What MainActivity opens for a notification tap, by notice_type. */
    static Fragment opened(Intent tap) {
        // The tap intent is pointed at MainActivity and built through setup, then run for 1.5 s so
        // the routing has finished before top_container is read.
        AppCompatActivity main = Robolectric.buildActivity(MainActivity.class,
                tap.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        AppHost.run(1500);
        return top(main);
    }

    @Test
    public void noticeTapsRouteByType() throws Exception {
        main("alice");
        // post and unknown types such as KICK go to the message list; room_broadcast with a post
        // opens that post; official with only a room goes to the message list; room_verify and
        // chat_message with a room open the chat; room_verify without a room, and no notice_type
        // at all, land on my rooms.
        assertTrue(opened(new Intent().putExtra("notice_type", "post")) instanceof MessageFragment);
        assertTrue(opened(new Intent().putExtra("notice_type", "KICK")) instanceof MessageFragment);
        assertTrue(opened(new Intent().putExtra("notice_type", "room_broadcast")
                .putExtra("room_id", 1).putExtra("post_id", 1)) instanceof PostDetailFragment);
        assertTrue(opened(new Intent().putExtra("notice_type", "official").putExtra("room_id", 1)) instanceof MessageFragment);
        assertTrue(opened(new Intent().putExtra("notice_type", "room_verify").putExtra("room_id", 1)) instanceof ChatFragment);
        assertTrue(opened(new Intent().putExtra("notice_type", "room_verify")) instanceof MyClassRoomFragment);
        assertTrue(opened(new Intent().putExtra("notice_type", "chat_message").putExtra("room_id", 1)) instanceof ChatFragment);
        assertTrue(opened(new Intent()) instanceof MyClassRoomFragment);
    }
}
