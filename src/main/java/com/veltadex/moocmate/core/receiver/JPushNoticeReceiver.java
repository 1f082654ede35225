/*
 * Routes push broadcasts by intent action: received custom messages and displayed notifications
 * are handed to NotificationServer, after which the unread notice count is refreshed and the
 * message list handler is told to reload. Open and delete actions for a shown notification clear
 * it, and opening also launches MainActivity with the push extras and marks the push as opened.
 * Any other action is only logged.
 */
package com.veltadex.moocmate.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.server.MessageServer;
import com.veltadex.moocmate.server.NotificationServer;
import com.veltadex.moocmate.ui.activity.MainActivity;

/**
 * 极光推送广播的广播接收器
 *
 */
public class JPushNoticeReceiver extends BroadcastReceiver
{
	private static final String TAG = JPushNoticeReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();

		// 自定义消息接收事件
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()))
		{
			NotificationServer.getInstance().handleJPushSilent(bundle);
			// 刷新未读消息数
			MessageServer.getInstance().getNoticeUnreadCount();
			HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey
					.MESSAGE_LIST, HandlerUtil.MessageCode.UPDATE_DATA);
		}
		// 通知接收事件(通知被展示)
		else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent
				.getAction()))
		{
			// A notification without alert text is handled like a silent message; one with text
			// goes through the notify path.
			if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_ALERT)))
			{
				NotificationServer.getInstance().handleJPushSilent
						(bundle);
			}
			else
			{
				NotificationServer.getInstance().handleJPushNotify(bundle);
			}

			MessageServer.getInstance().getNoticeUnreadCount();
			HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey
					.MESSAGE_LIST, HandlerUtil.MessageCode.UPDATE_DATA);
		}

		else if ("com.veltadex.moocmate.action.notification.open".equals(intent.getAction()))
		{
			Intent openIntent = new Intent(context, MainActivity.class);
			openIntent.putExtras(bundle);
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context, and
			// CLEAR_TOP reuses an existing MainActivity by finishing activities above it.
			openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
					.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(openIntent);
			NotificationServer.getInstance()
					.onNotificationClear(bundle);
			NotificationServer.getInstance().markJPushOpened(context, bundle);
		}
		else if ("com.veltadex.moocmate.action.notification.delete".equals(intent.getAction()))
		{
			// 用户删除了正常显示的推送通知
			NotificationServer.getInstance().onNotificationClear(bundle);
		}

		// 其他逻辑
		else
		{
			GKLog.i(TAG, "Unhandled Intent - " + intent.getAction());
		}
	}
}
