/*
 * Stand-in for the Easemob chat SDK: client options. The stand-in shows no notifications of its
 * own and sends no read or delivery receipts in group chats, so these only keep their values.
 */
package com.easemob.chat;

public class EMChatOptions {
    private boolean mShowNotificationInBackground = true;
    private boolean mNotifyBySoundAndVibrate = true;
    private boolean mRequireAck;
    private boolean mRequireDeliveryAck;

    public void setShowNotificationInBackgroud(boolean show) {
        mShowNotificationInBackground = show;
    }

    public void setNotifyBySoundAndVibrate(boolean notify) {
        mNotifyBySoundAndVibrate = notify;
    }

    public void setRequireAck(boolean require) {
        mRequireAck = require;
    }

    public void setRequireDeliveryAck(boolean require) {
        mRequireDeliveryAck = require;
    }
}
