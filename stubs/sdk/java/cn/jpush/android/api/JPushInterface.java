/*
 * Stand-in for the JPush SDK (push notices from an outside service): keeps the alias, the tags
 * and whether push is stopped. A test hands in a notice with deliver(); a stopped push drops it.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

    private static String sAlias = "";
    private static Set<String> sTags = new HashSet<>();
    private static boolean sStopped;

    /**
     * Does nothing here; the real SDK's init starts its push service and registers the device with
     * the push server.
     */
    public static void init(Context context) {
    }

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        setAliasAndTags(context, alias, null, callback);
    }

    public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
        setAliasAndTags(context, alias, tags, null);
    }

    /** A null alias or null tags leave that part unchanged; an empty one clears it. */
    public static synchronized void setAliasAndTags(Context context, String alias, Set<String> tags,
                                                    TagAliasCallback callback) {
        if (alias != null) {
            sAlias = alias;
        }
        if (tags != null) {
            sTags = new HashSet<>(tags);
        }
        // Called at once on this thread with code 0; in the real SDK the result comes later, on
        // another thread, after the push server answers, and a nonzero code reports a failure.
        if (callback != null) {
            callback.gotResult(0, sAlias, getTags());
        }
    }

    public static synchronized void stopPush(Context context) {
        sStopped = true;
    }

    public static synchronized void resumePush(Context context) {
        sStopped = false;
    }

    public static synchronized boolean isPushStopped(Context context) {
        return sStopped;
    }

    /** The stand-in shows no notifications of its own. */
    public static void clearAllNotifications(Context context) {
    }

    /** Open statistics go to the outside service. */
    public static void reportNotificationOpened(Context context, String msgId) {
    }

    /** Test hook: the alias last set ("" when none). */
    public static synchronized String getAlias() {
        return sAlias;
    }

    /** Test hook: the tags last set. */
    public static synchronized Set<String> getTags() {
        return Collections.unmodifiableSet(new HashSet<>(sTags));
    }

    /**
     * Test hook: a notice from the push service, e.g. an Intent with ACTION_NOTIFICATION_RECEIVED
     * and EXTRA_ALERT, broadcast to the app's own receivers. Returns false, sending nothing, while
     * push is stopped.
     */
    public static boolean deliver(Context context, Intent notice) {
        if (isPushStopped(context)) {
            return false;
        }
        notice.setPackage(context.getPackageName());
        context.sendBroadcast(notice);
        return true;
    }
}
