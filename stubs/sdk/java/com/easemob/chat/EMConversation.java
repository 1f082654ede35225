/*
 * Stand-in for the Easemob chat SDK: one user's messages with a group or another user. The list
 * in memory is the whole history, so there is nothing older to load.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EMConversation {

    public enum EMConversationType {
        Chat, GroupChat
    }

    private final String mId;
    private final List<EMMessage> mMessages = new ArrayList<>();

    EMConversation(String id) {
        mId = id;
    }

    public EMConversationType getType() {
        return EMChatManager.getInstance().isGroup(mId) ? EMConversationType.GroupChat : EMConversationType.Chat;
    }

    /** Adds the message unless one with its id is already here. */
    public synchronized void addMessage(EMMessage message) {
        if (getMessage(message.getMsgId()) == null) {
            mMessages.add(message);
        }
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMMessage message : mMessages) {
            if (message.getMsgId().equals(msgId)) {
                return message;
            }
        }
        return null;
    }

    public synchronized void removeMessage(String msgId) {
        Iterator<EMMessage> it = mMessages.iterator();
        while (it.hasNext()) {
            if (it.next().getMsgId().equals(msgId)) {
                it.remove();
            }
        }
    }

    public synchronized void markMessageAsRead(String msgId) {
        EMMessage message = getMessage(msgId);
        if (message != null) {
            message.unread = false;
        }
    }

    public synchronized void markAllMessagesAsRead() {
        for (EMMessage message : mMessages) {
            message.unread = false;
        }
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : mMessages) {
            if (message.unread) {
                count++;
            }
        }
        return count;
    }

    /** The conversation's own list, so later messages show up in it. */
    public List<EMMessage> getAllMessages() {
        return mMessages;
    }

    public synchronized int getMsgCount() {
        return mMessages.size();
    }

    /**
     * Same as getMsgCount here, because memory holds the whole history; in the real SDK this
     * counts the stored messages, not only those loaded.
     */
    public synchronized int getAllMsgCount() {
        return mMessages.size();
    }

    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        return new ArrayList<>();
    }

    public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
        return new ArrayList<>();
    }
}
