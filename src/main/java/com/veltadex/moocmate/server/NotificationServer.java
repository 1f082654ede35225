package com.veltadex.moocmate.server;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.SparseIntArray;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.veltadex.moocmate.AppConfig;
import com.veltadex.moocmate.R;
import com.veltadex.moocmate.core.receiver.JPushNoticeReceiver;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.model.Room;
import com.veltadex.moocmate.model.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 通知服务: the JPush alias (the user id), notices from JPush shown as notifications, and one
 * notification per room for new group-chat messages.
 *
 * A notification is posted with the notice type as its tag ("post", "kick", "official",
 * "room_broadcast", "room_verify", "chat_message"). Its id is the room id for chat messages and a
 * running number from 1 for everything else. Tapping it broadcasts
 * com.veltadex.moocmate.action.notification.open to JPushNoticeReceiver (removing it,
 * ...notification.delete), with the extras notice_type (String), room_id, post_id, remote_id,
 * notification_id (int) and JPush's message id, which MainActivity.handleNoticeClick reads.
 *
 * A JPush notice carries these ids as JSON in JPushInterface.EXTRA_EXTRA, e.g.
 * {"notice_type":"official","room_id":3,"post_id":7,"remote_id":12}, and its text in EXTRA_ALERT.
 */
public class NotificationServer {

    private static final String TAG = NotificationServer.class.getSimpleName();

    public static final String ACTION_OPEN = "com.veltadex.moocmate.action.notification.open";
    public static final String ACTION_DELETE = "com.veltadex.moocmate.action.notification.delete";

    public static final String TYPE_CHAT_MESSAGE = "chat_message";
    public static final String TYPE_KICK = "kick";
    /**
     * Tag of a JPush notice that names no type.
     */
    private static final String TYPE_NOTICE = "notice";

    public static final String EXTRA_NOTICE_TYPE = "notice_type";
    public static final String EXTRA_ROOM_ID = "room_id";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_REMOTE_ID = "remote_id";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    private Context mContext;
    private NotificationManager mManager;

    /**
     * Ids of the notifications shown, by type.
     */
    private final HashMap<String, Set<Integer>> mShown = new HashMap<>();
    /**
     * New chat messages of each room since its notification was last cleared.
     */
    private final SparseIntArray mChatCount = new SparseIntArray();
    private int mNextId = 1;

    private static class InstanceHolder {
        public static NotificationServer holder = new NotificationServer();
    }

    public static NotificationServer getInstance() {
        return InstanceHolder.holder;
    }

    private NotificationServer() {
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        JPushInterface.init(mContext);
    }

    // =========== JPush ==========================================================================

    /**
     * The alias is the user id; "0" or an empty id (nobody signed in) is not set.
     */
    public void setJPushAlias(String alias) {
        if (mContext == null || TextUtils.isEmpty(alias) || "0".equals(alias)) {
            return;
        }
        JPushInterface.setAliasAndTags(mContext, alias, new HashSet<String>());
    }

    public void setJPushAlias() {
        User user = UserServer.getInstance().getUser();
        if (user != null) {
            setJPushAlias(String.valueOf(user.getId()));
        }
    }

    /**
     * A custom message, or a notification without text: only what the notice means for the app's
     * data is done (a kick takes the room off the joined list); nothing is shown.
     */
    public void handleJPushSilent(Bundle bundle) {
        applyNotice(parseNotice(bundle));
    }

    /**
     * A notification: handled like a silent one, then shown unless push is switched off in the
     * settings.
     */
    public void handleJPushNotify(Bundle bundle) {
        Bundle notice = parseNotice(bundle);
        applyNotice(notice);
        if (mContext == null || bundle == null || !AppConfig.isPushOn()) {
            return;
        }
        String type = notice.getString(EXTRA_NOTICE_TYPE);
        if (TextUtils.isEmpty(type)) {
            type = TYPE_NOTICE;
        }
        notice.putString(JPushInterface.EXTRA_MSG_ID, bundle.getString(JPushInterface.EXTRA_MSG_ID));
        String title = bundle.getString(JPushInterface.EXTRA_TITLE);
        if (TextUtils.isEmpty(title)) {
            title = mContext.getString(R.string.app_name);
        }
        show(type, mNextId++, title, bundle.getString(JPushInterface.EXTRA_ALERT), notice);
    }

    /**
     * Reports to JPush that the user opened its notice.
     */
    public void markJPushOpened(Context context, Bundle bundle) {
        String msgId = bundle == null ? null : bundle.getString(JPushInterface.EXTRA_MSG_ID);
        if (!TextUtils.isEmpty(msgId)) {
            JPushInterface.reportNotificationOpened(context, msgId);
        }
    }

    // =========== chat ===========================================================================

    /**
     * One notification per room, counting the messages that came since it was cleared. Nothing is
     * shown for one's own messages, with the group-chat reminder switched off, or for a room whose
     * notices are switched off.
     */
    public void onNewChatMessage(EMMessage message) {
        if (mContext == null || message == null || !AppConfig.isChatGroupOn()) {
            return;
        }
        int roomId = parseInt(message.getStringAttribute(IMServer.ATTR_ROOM_ID, "0"));
        if (roomId <= 0 || !RoomServer.getInstance().checkNoticeSwitch(roomId)) {
            return;
        }
        User user = UserServer.getInstance().getUser();
        if (user != null && String.valueOf(user.getId())
                .equals(message.getStringAttribute(IMServer.ATTR_AUTHOR_MOOC_ID, ""))) {
            return;
        }
        int count = mChatCount.get(roomId) + 1;
        mChatCount.put(roomId, count);

        Room room = RoomServer.getInstance().getRoomByID(roomId);
        String title = room != null && !TextUtils.isEmpty(room.getName()) ? room.getName()
                : mContext.getString(R.string.app_name);
        String text = message.getStringAttribute(IMServer.ATTR_AUTHOR_NICKNAME, "") + ":"
                + getChatContent(message);
        if (count > 1) {
            text = "[" + count + "条]" + text;
        }
        Bundle extras = new Bundle();
        extras.putString(EXTRA_NOTICE_TYPE, TYPE_CHAT_MESSAGE);
        extras.putInt(EXTRA_ROOM_ID, roomId);
        show(TYPE_CHAT_MESSAGE, roomId, title, text, extras);
    }

    // =========== clear ==========================================================================

    /**
     * The user opened or removed one of our notifications: it is taken away and forgotten (and a
     * room's chat count starts again).
     */
    public void onNotificationClear(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String type = bundle.getString(EXTRA_NOTICE_TYPE);
        if (TextUtils.isEmpty(type)) {
            type = TYPE_NOTICE;
        }
        int id = bundle.getInt(EXTRA_NOTIFICATION_ID, -1);
        Set<Integer> ids = mShown.get(type);
        if (ids != null && ids.remove(id) && mManager != null) {
            mManager.cancel(type, id);
        }
        if (TYPE_CHAT_MESSAGE.equals(type)) {
            mChatCount.delete(bundle.getInt(EXTRA_ROOM_ID, 0));
        }
    }

    public void cancelNotificationsByType(String type) {
        Set<Integer> ids = mShown.remove(type);
        if (ids != null && mManager != null) {
            for (Integer id : ids) {
                mManager.cancel(type, id);
            }
        }
        if (TYPE_CHAT_MESSAGE.equals(type)) {
            mChatCount.clear();
        }
    }

    // =========== helpers ========================================================================

    private void show(String type, int id, String title, String text, Bundle extras) {
        extras.putInt(EXTRA_NOTIFICATION_ID, id);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(receiverIntent(ACTION_OPEN, type, id, extras))
                .setDeleteIntent(receiverIntent(ACTION_DELETE, type, id, extras));
        mManager.notify(type, id, builder.build());
        Set<Integer> ids = mShown.get(type);
        if (ids == null) {
            ids = new HashSet<>();
            mShown.put(type, ids);
        }
        ids.add(id);
    }

    /**
     * The data Uri keeps the pending intents of different notifications apart.
     */
    private PendingIntent receiverIntent(String action, String type, int id, Bundle extras) {
        Intent intent = new Intent(action, Uri.parse("moocmate-notification://" + type + "/" + id),
                mContext, JPushNoticeReceiver.class);
        intent.putExtras(extras);
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * notice_type, room_id, post_id and remote_id from the JSON in EXTRA_EXTRA (ids may be numbers
     * or strings of digits); missing ones are left out.
     */
    private Bundle parseNotice(Bundle bundle) {
        Bundle notice = new Bundle();
        String json = bundle == null ? null : bundle.getString(JPushInterface.EXTRA_EXTRA);
        if (TextUtils.isEmpty(json)) {
            return notice;
        }
        try {
            JSONObject extra = new JSONObject(json);
            if (extra.has(EXTRA_NOTICE_TYPE)) {
                notice.putString(EXTRA_NOTICE_TYPE, extra.optString(EXTRA_NOTICE_TYPE));
            }
            for (String key : new String[]{EXTRA_ROOM_ID, EXTRA_POST_ID, EXTRA_REMOTE_ID}) {
                if (extra.has(key)) {
                    notice.putInt(key, extra.optInt(key));
                }
            }
        } catch (JSONException e) {
            GKLog.e(TAG, "bad JPush extra " + json, e);
        }
        return notice;
    }

    private void applyNotice(Bundle notice) {
        if (TYPE_KICK.equalsIgnoreCase(notice.getString(EXTRA_NOTICE_TYPE))
                && notice.getInt(EXTRA_ROOM_ID) > 0) {
            RoomServer.getInstance().onKickedByDeputy(notice.getInt(EXTRA_ROOM_ID));
        }
    }

    private String getChatContent(EMMessage message) {
        String subType = message.getStringAttribute(IMServer.ATTR_SUB_TYPE, "");
        if (IMServer.CustomSubType.POST.equals(subType) || IMServer.CustomSubType.POST_IMAGE.equals(subType)) {
            return "发布了一个帖子";
        } else if (IMServer.CustomSubType.POST_LINK.equals(subType)) {
            return "分享了一个链接";
        } else if (message.getBody() instanceof TextMessageBody) {
            return ((TextMessageBody) message.getBody()).getMessage();
        } else if (message.getBody() instanceof ImageMessageBody) {
            return "[图片]";
        }
        return "[消息]";
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
