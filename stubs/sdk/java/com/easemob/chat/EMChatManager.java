/*
 * Stand-in for the Easemob chat SDK's chat manager: a small in-process chat service. Accounts are
 * made on first login (a wrong password for a known account fails), each account keeps its own
 * conversations, and a send hands a copy to every other member of the group (or to the other
 * user). The logged-in user gets new messages at once by broadcast, the way the real SDK
 * announces them, once the app has called EMChat.setAppInited(); messages for anyone else wait
 * and are announced as offline messages after that user's next login. Callbacks run on the
 * calling thread.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMChatManager {
    private static final String ACTION_NEW_MESSAGE = "easemob.newmsg";
    private static final String ACTION_ACK_MESSAGE = "easemob.ackmsg";
    private static final String ACTION_DELIVERY_ACK_MESSAGE = "easemob.deliverymsg";
    private static final String ACTION_CMD_MESSAGE = "easemob.cmdmsg";
    private static final String ACTION_OFFLINE_MESSAGE = "easemob.offlinemsg";

    private static final int ERROR_INVALID_ACCOUNT = 1;
    private static final int ERROR_NOT_LOGGED_IN = 2;
    private static final int ERROR_NO_RECIPIENT = 3;
    private static final int ERROR_NOT_GROUP_MEMBER = 4;
    private static final int ERROR_FILE_NOT_FOUND = 5;

    private static final EMChatManager sInstance = new EMChatManager();

    private final EMChatOptions mOptions = new EMChatOptions();
    private final List<EMConnectionListener> mConnectionListeners = new ArrayList<>();
    private Context mContext;
    private boolean mAppInited;
    private String mCurrentUser;

    // The service side: passwords, each user's conversations, group members, and per user the
    // conversations with messages that came while the user was away.
    private final Map<String, String> mPasswords = new HashMap<>();
    private final Map<String, Hashtable<String, EMConversation>> mConversations = new HashMap<>();
    private final Map<String, Set<String>> mGroupMembers = new HashMap<>();
    private final Map<String, Set<String>> mOffline = new HashMap<>();

    public static EMChatManager getInstance() {
        return sInstance;
    }

    /**
     * Test hook: forgets accounts, conversations, groups and the login, as a fresh service would.
     * Listeners, options and the app's context stay.
     */
    public static void reset() {
        synchronized (sInstance) {
            sInstance.mCurrentUser = null;
            sInstance.mPasswords.clear();
            sInstance.mConversations.clear();
            sInstance.mGroupMembers.clear();
            sInstance.mOffline.clear();
        }
    }

    /**
     * Test hook: another user sends a message built with EMMessage.createSendMessage, setChatType,
     * setReceipt and addBody; the service passes it on as it does for the app's own sends.
     * Returns false when a group message comes from someone who is not a member.
     */
    public static boolean sendAsUser(String from, EMMessage message) {
        List<Intent> broadcasts = new ArrayList<>();
        synchronized (sInstance) {
            if (TextUtils.isEmpty(from) || TextUtils.isEmpty(message.to)
                    || (message.chatType == EMMessage.ChatType.GroupChat && !sInstance.getMembers(message.to).contains(from))) {
                return false;
            }
            message.from = from;
            message.direct = EMMessage.Direct.SEND;
            message.status = EMMessage.Status.SUCCESS;
            if (message.getType() != EMMessage.Type.CMD) {
                sInstance.conversation(from, message.to).addMessage(message);
            }
            sInstance.route(message, broadcasts);
        }
        sInstance.sendBroadcasts(broadcasts);
        return true;
    }

    void setContext(Context context) {
        mContext = context;
    }

    synchronized String getCurrentUser() {
        return mCurrentUser;
    }

    synchronized Set<String> getMembers(String groupId) {
        Set<String> members = mGroupMembers.get(groupId);
        if (members == null) {
            members = new HashSet<>();
            mGroupMembers.put(groupId, members);
        }
        return members;
    }

    synchronized boolean isGroup(String id) {
        return mGroupMembers.containsKey(id);
    }

    void setAppInited() {
        synchronized (this) {
            mAppInited = true;
        }
        sendOfflineBroadcast();
    }

    public EMChatOptions getChatOptions() {
        return mOptions;
    }

    public synchronized void addConnectionListener(EMConnectionListener listener) {
        mConnectionListeners.add(listener);
    }

    public String getNewMessageBroadcastAction() {
        return ACTION_NEW_MESSAGE;
    }

    public String getAckMessageBroadcastAction() {
        return ACTION_ACK_MESSAGE;
    }

    public String getDeliveryAckMessageBroadcastAction() {
        return ACTION_DELIVERY_ACK_MESSAGE;
    }

    public String getCmdMessageBroadcastAction() {
        return ACTION_CMD_MESSAGE;
    }

    public String getOfflineMessageBroadcastAction() {
        return ACTION_OFFLINE_MESSAGE;
    }

    public void login(String username, String password, EMCallBack callback) {
        List<EMConnectionListener> listeners;
        synchronized (this) {
            String known = mPasswords.get(username);
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)
                    || (known != null && !known.equals(password))) {
                callback.onError(ERROR_INVALID_ACCOUNT, "invalid username or password");
                return;
            }
            // An unknown name is registered here with this password, unlike the real service,
            // where login fails for an account that was never registered.
            mPasswords.put(username, password);
            mCurrentUser = username;
            listeners = new ArrayList<>(mConnectionListeners);
        }
        callback.onSuccess();
        for (EMConnectionListener listener : listeners) {
            listener.onConnected();
        }
        sendOfflineBroadcast();
    }

    public synchronized void logout() {
        mCurrentUser = null;
    }

    /** All conversations are kept in memory, so there is nothing to load. */
    public void loadAllLocalGroups() {
    }

    public void loadAllConversations() {
    }

    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        return conversations(mCurrentUser);
    }

    public synchronized EMConversation getConversation(String id) {
        return conversation(mCurrentUser, id);
    }

    public synchronized boolean deleteConversation(String id) {
        conversations(mCurrentUser).remove(id);
        return true;
    }

    public synchronized void deleteAllConversation() {
        conversations(mCurrentUser).clear();
    }

    public synchronized void markAllConversationsAsRead() {
        for (EMConversation conversation : conversations(mCurrentUser).values()) {
            conversation.markAllMessagesAsRead();
        }
    }

    /** The logged-in user's copy of a message, or null. */
    public synchronized EMMessage getMessage(String msgId) {
        for (EMConversation conversation : conversations(mCurrentUser).values()) {
            EMMessage message = conversation.getMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** Memory is the only store, so the message always goes into its conversation. */
    public synchronized void importMessage(EMMessage message, boolean addToConversation) {
        conversation(mCurrentUser, message.getConversationId()).addMessage(message);
    }

    /** The nickname only shows in the service's own push notices, which the stand-in has none of. */
    public void updateCurrentUserNick(String nickname) {
    }

    /**
     * Sends as the logged-in user. Fails when no one is logged in, the message has no recipient,
     * the user is not a member of the group, or an image's file is missing.
     */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        List<Intent> broadcasts = new ArrayList<>();
        int error = 0;
        String reason = null;
        synchronized (this) {
            message.status = EMMessage.Status.INPROGRESS;
            if (mCurrentUser == null) {
                error = ERROR_NOT_LOGGED_IN;
                reason = "not logged in";
            } else if (TextUtils.isEmpty(message.to)) {
                error = ERROR_NO_RECIPIENT;
                reason = "no recipient";
            } else if (message.chatType == EMMessage.ChatType.GroupChat && !getMembers(message.to).contains(mCurrentUser)) {
                error = ERROR_NOT_GROUP_MEMBER;
                reason = "not a member of group " + message.to;
            } else if (message.getBody() instanceof ImageMessageBody && !((ImageMessageBody) message.getBody()).upload()) {
                error = ERROR_FILE_NOT_FOUND;
                reason = "image file not found";
            }
            if (error != 0) {
                message.status = EMMessage.Status.FAIL;
            } else {
                message.from = mCurrentUser;
                message.direct = EMMessage.Direct.SEND;
                message.status = EMMessage.Status.SUCCESS;
                if (message.getType() != EMMessage.Type.CMD) {
                    conversation(mCurrentUser, message.to).addMessage(message);
                }
                route(message, broadcasts);
            }
        }
        if (error != 0) {
            callback.onError(error, reason);
            return;
        }
        sendBroadcasts(broadcasts);
        callback.onSuccess();
    }

    private Hashtable<String, EMConversation> conversations(String user) {
        String key = user == null ? "" : user;
        Hashtable<String, EMConversation> conversations = mConversations.get(key);
        if (conversations == null) {
            conversations = new Hashtable<>();
            mConversations.put(key, conversations);
        }
        return conversations;
    }

    private EMConversation conversation(String user, String id) {
        Hashtable<String, EMConversation> conversations = conversations(user);
        EMConversation conversation = conversations.get(id);
        if (conversation == null) {
            conversation = new EMConversation(id);
            conversations.put(id, conversation);
        }
        return conversation;
    }

    /** Hands a sent message to its recipients; broadcasts for the logged-in user go to the list. */
    private void route(EMMessage message, List<Intent> broadcasts) {
        Set<String> recipients = new HashSet<>();
        if (message.chatType == EMMessage.ChatType.GroupChat) {
            recipients.addAll(getMembers(message.to));
        } else {
            recipients.add(message.to);
        }
        recipients.remove(message.from);

        for (String recipient : recipients) {
            EMMessage copy = message.copyForRecipient();
            boolean online = recipient.equals(mCurrentUser) && mAppInited && mContext != null;
            if (copy.getType() == EMMessage.Type.CMD) {
                if (online) {
                    Intent intent = new Intent(ACTION_CMD_MESSAGE);
                    intent.putExtra("msgid", copy.getMsgId());
                    intent.putExtra("message", copy);
                    broadcasts.add(intent);
                }
                continue;
            }
            String conversationId = copy.getConversationId();
            conversation(recipient, conversationId).addMessage(copy);
            if (online) {
                Intent intent = new Intent(ACTION_NEW_MESSAGE);
                intent.putExtra("msgid", copy.getMsgId());
                intent.putExtra("from", copy.getFrom());
                broadcasts.add(intent);
            } else {
                Set<String> waiting = mOffline.get(recipient);
                if (waiting == null) {
                    waiting = new LinkedHashSet<>();
                    mOffline.put(recipient, waiting);
                }
                waiting.add(conversationId);
            }
        }
    }

    /** Announces the messages that came while the logged-in user was away. */
    private void sendOfflineBroadcast() {
        List<Intent> broadcasts = new ArrayList<>();
        synchronized (this) {
            if (mCurrentUser == null || !mAppInited || mContext == null) {
                return;
            }
            Set<String> waiting = mOffline.remove(mCurrentUser);
            if (waiting == null || waiting.isEmpty()) {
                return;
            }
            List<String> groups = new ArrayList<>();
            List<String> users = new ArrayList<>();
            for (String id : waiting) {
                (isGroup(id) ? groups : users).add(id);
            }
            Intent intent = new Intent(ACTION_OFFLINE_MESSAGE);
            intent.putExtra("fromgroup", groups.toArray(new String[groups.size()]));
            intent.putExtra("fromuser", users.toArray(new String[users.size()]));
            broadcasts.add(intent);
        }
        sendBroadcasts(broadcasts);
    }

    private void sendBroadcasts(List<Intent> broadcasts) {
        for (Intent intent : broadcasts) {
            intent.setPackage(mContext.getPackageName());
            // Not ordered: Robolectric cannot queue two ordered broadcasts for one receiver.
            mContext.sendBroadcast(intent);
        }
    }
}
