/*
 * Wraps the chat SDK's singleton managers into one app-wide chat service. init must run first: it
 * stores the context and the per-room draft store, and only in the main process does it set up the
 * SDK, a connection listener and receipt options. start registers MessageBroadcastReceiver, which
 * turns SDK broadcasts into this app's own local broadcasts and drops join_room messages on the
 * way. The send methods build group-chat messages tagged with author and room attributes, add them
 * to the local conversation, then send and report through a DataListener. mIsChatConflict is set
 * by the connection listener and cleared on login.
 */
package com.veltadex.moocmate.server;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.MessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.veltadex.moocmate.AppConfig;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.ErrorHelper;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.core.util.ImageUtil;
import com.veltadex.moocmate.core.util.ReflectUtil;
import com.veltadex.moocmate.core.util.TextUtil;
import com.veltadex.moocmate.model.Post;
import com.veltadex.moocmate.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 环信聊天服务
 */
public class IMServer {
  /**
   * Values stored under ATTR_SUB_TYPE: appendPostExtraInfo sets the three post kinds,
   * sendJoinRoomHint sets JOIN_ROOM_LOCAL, and interceptJoinRoomMessageBeforeV122 removes unread
   * JOIN_ROOM messages.
   */
  public interface CustomSubType {
    public static final String POST_LINK = "post_link";
    public static final String POST_IMAGE = "post_image";
    public static final String JOIN_ROOM = "join_room";
    public static final String JOIN_ROOM_LOCAL = "join_room_local";
    public static final String POST = "post";
  }

  /**
   * 以下定义均为环信扩展信息键
   */
  public static final String ATTR_CONTENT = "content";
  public static final String ATTR_TITLE = "title";
  public static final String ATTR_AUTHOR_NICKNAME = "author_nickname";
  public static final String ATTR_AUTHOR_AVATAR = "author_avatar";
  public static final String ATTR_URL = "url";
  public static final String ATTR_COVER = "cover";
  public static final String ATTR_AUTHOR_MOOC_ID = "author_mooc_id"; // 发件人 mooc id
  public static final String ATTR_SUB_TYPE = "sub_type"; // 消息子类型
  public static final String ATTR_POST_ID = "post_id"; // 帖子 id
  public static final String ATTR_IMAGE_SIZE = "image_file_size"; // 图片大小
  public static final String ATTR_ROOM_ID = "room_id";
  /**
   * Holds a JSON string built by appendAPNSExt with the room id and, when one can be made, the
   * value under ATTR_ISO_PUSH_TITLE.
   */
  public static final String ATTR_APNS_EXT = "em_apns_ext";
  public static final String ATTR_ISO_PUSH_TITLE = "em_push_title"; // iOS 推送时会显示这部分

  /**
   * Extra keys on the local broadcasts sent below; EXTRA_MESSAGE is also the key read from the
   * SDK's cmd broadcast.
   */
  public static final String EXTRA_MESSAGE = "message";
  public static final String EXTRA_ACTION = "action";
  public static final String EXTRA_ERROR = "error";
  public static final String EXTRA_PARAMS = "params";

  /**
   * Actions sent through LocalBroadcastManager, so only receivers inside this app get them.
   */
  public static final String ACTION_NEW_MESSAGE = "com.veltadex.moocmate.im.new_message";
  public static final String ACTION_ACK_MESSAGE = "com.veltadex.moocmate.im.ack_message";
  public static final String ACTION_DELIVERY_ACK_MESSAGE = "com.veltadex.moocmate.im.delivery_ack_message";
  public static final String ACTION_CMD_MESSAGE = "com.veltadex.moocmate.im.cmd_message";
  public static final String ACTION_SERVER_CONNECTED = "com.veltadex.moocmate.im.server_connected";
  public static final String ACTION_SERVER_DISCONNECTED = "com.veltadex.moocmate.im.server_disconnected";

  private static final String ACTION_PREFIX = "com.veltadex.moocmate.im.";

  /**
   * Draft text per room id; created in init, so updateUnsentMessage, getUnsentMessage and
   * clearUnsentMessage need init to have run.
   */
  private SparseArray<CharSequence> mUnsentMessage;
  /**
   * Set true by the connection listener when the disconnect code is -1014 and set back to false
   * only by a successful login; isChatConflict reads it.
   */
  boolean mIsChatConflict;

  /**
   * The holder class is initialized on the first getInstance call, so exactly one IMServer is
   * built, lazily and without explicit locking, as the JVM runs class initialization once.
   */
  private static class InstanceHolder {
    public static IMServer holder = new IMServer();
  }

  public static IMServer getInstance() {
    return InstanceHolder.holder;
  }

  private MessageBroadcastReceiver mBroadcastReceiver;

  /**
   * Set in init; used by getAppName, by every local broadcast and by the image size lookup in
   * sendImageMessage.
   */
  Context mContext;

  private IMServer() {
    // nothing to see here
  }

  public void init(Context c) {
    mContext = c;
    mUnsentMessage = new SparseArray<>();
    // mContext and mUnsentMessage are set before this check, so drafts work in every process even
    // though the SDK is set up only in the main one.
    String processAppName = getAppName(android.os.Process.myPid());

    // 只在主进程中初始化
    if (processAppName == null || !processAppName.equalsIgnoreCase(AppConfig.getPackageName())) {
      return;
    }

    EMChat.getInstance().init(c);
    EMChat.getInstance().setDebugMode(false);

    EMChatManager.getInstance().addConnectionListener(new EMConnectionListener() {

      @Override
      public void onConnected() {
        GKLog.i(IMServer.this, "onConnected");
        // Connection changes go out as local broadcasts so screens can react without holding SDK
        // listeners themselves.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SERVER_CONNECTED));
      }

      @Override
      public void onDisconnected(int error) {
        GKLog.i(IMServer.class, "onDisconnected : " + error + " (conflict is -1014)");
        Intent intent = new Intent(ACTION_SERVER_DISCONNECTED);
        intent.putExtra(EXTRA_ERROR, error);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        if (-1014 == error) {
          // DISCONNECTED_ERROR_CONFLICT
          mIsChatConflict = true;
        }

      }
    });

    // The SDK shows no notifications of its own and plays no sound; read and delivery receipts are
    // requested, which is what later triggers the ack and delivery-ack broadcasts handled in
    // MessageBroadcastReceiver.
    EMChatOptions options = EMChatManager.getInstance().getChatOptions();
    options.setShowNotificationInBackgroud(false);
    options.setNotifyBySoundAndVibrate(false);
    options.setRequireDeliveryAck(true); // 发送已经送达的回执
    options.setRequireAck(true); // 发送已经收到的回执
  }

  /**
   * Walks the running processes and returns the name of the one whose pid matches, or null when
   * none does; init compares that name with the package name to detect the main process.
   */
  private String getAppName(int pID) {
    String processName = null;
    ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    List l = am.getRunningAppProcesses();
    Iterator i = l.iterator();
    mContext.getPackageManager();
    while (i.hasNext()) {
      ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (i.next());
      try {
        if (info.pid == pID) {
          processName = info.processName;

          return processName;
        }
      } catch (Exception e) {
      }
    }
    return processName;
  }

  /**
   * Does nothing unless logged in. Groups and conversations are loaded into memory first, because
   * filtrateMessage reads unread counts from the loaded conversations.
   */
  public void loadResources() {
    if (!EMChat.getInstance().isLoggedIn()) {
      return;
    }
    EMChatManager.getInstance().loadAllLocalGroups();
    EMChatManager.getInstance().loadAllConversations();

    filtrateMessage();
  }

  /**
   * Listens for the SDK's new, ack, cmd, delivery-ack and offline broadcasts on the given context.
   * setAppInited is called after the receiver is registered, so the receiver is already in place
   * when the SDK is told the app is ready.
   */
  public void start(Context c) {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(EMChatManager.getInstance().getNewMessageBroadcastAction());
    intentFilter.addAction(EMChatManager.getInstance().getAckMessageBroadcastAction());
    intentFilter.addAction(EMChatManager.getInstance().getCmdMessageBroadcastAction());
    intentFilter.addAction(EMChatManager.getInstance().getDeliveryAckMessageBroadcastAction());
    intentFilter.addAction(EMChatManager.getInstance().getOfflineMessageBroadcastAction());
    mBroadcastReceiver = new MessageBroadcastReceiver();
    c.registerReceiver(mBroadcastReceiver, intentFilter);

    EMChat.getInstance().setAppInited();
  }

  /**
   * Must be given the same context start registered with; does nothing if start was never called.
   */
  public void stop(Context c) {
    if (mBroadcastReceiver != null) {
      c.unregisterReceiver(mBroadcastReceiver);
    }
  }

  /**
   * Returns at once, without calling the listener, when a session already exists. On success
   * resources are loaded and the conflict flag cleared before the listener gets null; on failure
   * the SDK code becomes the ErrorData code string, with -1 as the first argument.
   */
  public void login(String userName, String userPassword, @Nullable final DataListener<?> listener) {
    if (EMChat.getInstance().isLoggedIn()) {
      return;
    }

    EMChatManager.getInstance().login(userName, userPassword, new EMCallBack() {

      @Override
      public void onSuccess() {
        loadResources();
        mIsChatConflict = false;

        if (listener != null) {
          listener.onRequestSuccess(null);
        }
      }

      @Override
      public void onProgress(int progress, String status) {

      }

      @Override
      public void onError(final int code, final String message) {
        if (listener != null) {
          listener.onRequestError(-1, new ErrorData(String.valueOf(code), message));
        }
      }
    });
  }

  public void logout() {
    EMChatManager.getInstance().logout();
  }

  public void login(User user, @Nullable final DataListener<?> listener) {
    // The chat user name is derived from the app user's id by TextUtil.getIMUsername.
    String userName = TextUtil.getIMUsername(user.getId());
    String userPassword = "veltadex";
    login(userName, userPassword, listener);
  }

  public boolean isLoggedIn() {
    return EMChat.getInstance().isLoggedIn();
  }

  /**
   * Runs on a new thread. The local conversation for the group is deleted before joining, so a
   * rejoin starts with empty local history; IllegalStateException is taken as a sign the chat
   * login did not succeed and is shown as an error message.
   */
  public void joinGroup(final String groupId) {
    new Thread() {

      @Override
      public void run() {
        try {
          deleteConversation(groupId);
          EMGroupManager.getInstance().joinGroup(groupId);
        } catch (EaseMobException e) {
          e.printStackTrace();
        } catch (IllegalStateException e) {//指示此次环信未登录成功
          ErrorHelper.getInstance().showErrorMessage("群聊未登录");
        }
      }
    }.start();
  }

  /**
   * With an empty conversation id the method returns without calling the listener. The message is
   * added to the local conversation before sending so it appears immediately, and the listener
   * receives that same message object on success.
   */
  public void sendTextMessage(int classRoomId, String conversationId, String msgText, final DataListener<EMMessage> listener) {
    if (TextUtils.isEmpty(conversationId)) {
      return;
    }
    final EMConversation conversation = EMChatManager.getInstance().getConversation(conversationId);
    final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
    message.setChatType(EMMessage.ChatType.GroupChat);
    message.setReceipt(conversationId);
    final TextMessageBody body = new TextMessageBody(msgText);
    message.addBody(body);
    appendDefaultExtraInfo(message, classRoomId);
    // Must follow addBody, because getIOSPushTitle reads the body to build the push title.
    appendAPNSExt(message, classRoomId);
    conversation.addMessage(message);

    EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

      @Override
      public void onSuccess() {

        if (listener != null) {
          listener.onRequestSuccess(message);
        }
      }

      @Override
      public void onProgress(int progress, String status) {

      }

      @Override
      public void onError(final int code, final String message) {
        if (listener != null) {
          listener.onRequestError(-1, new ErrorData(String.valueOf(code), message));
        }
      }
    });
  }

  /**
   * Same flow as sendTextMessage, with an image body; because the body is not text, the push
   * extension carries only the room id.
   */
  public void sendImageMessage(int classRoomId, String conversationId, String imagePath, boolean sendOriginal, final DataListener<EMMessage> listener) {
    if (TextUtils.isEmpty(conversationId)) {
      return;
    }
    final EMConversation conversation = EMChatManager.getInstance().getConversation(conversationId);
    final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
    message.setChatType(EMMessage.ChatType.GroupChat);
    message.setReceipt(conversationId);
    ImageMessageBody body = new ImageMessageBody(new File(imagePath));
    if (sendOriginal) {
      body.setSendOriginalImage(true);
    }
    // The image bounds are read from the local file and written through ReflectUtil into the
    // body's width and height fields.
    BitmapFactory.Options options = ImageUtil.getLocalImageInfo(mContext, Uri.parse(imagePath));
    ReflectUtil.setValueToField(null, body, "width", options.outWidth);
    ReflectUtil.setValueToField(null, body, "height", options.outHeight);
    message.addBody(body);
    appendDefaultExtraInfo(message, classRoomId);
    appendAPNSExt(message, classRoomId);
    // The file size is stored as a string attribute, as all attributes in this class are.
    message.setAttribute(ATTR_IMAGE_SIZE, String.valueOf(ImageUtil.getLocalImageSize(Uri.parse(imagePath))));

    conversation.addMessage(message);

    EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

      @Override
      public void onSuccess() {

        if (listener != null) {
          listener.onRequestSuccess(message);
        }
      }

      @Override
      public void onProgress(int progress, String status) {

      }

      @Override
      public void onError(final int code, final String message) {
        if (listener != null) {
          listener.onRequestError(-1, new ErrorData(String.valueOf(code), message));
        }
      }
    });
  }

  /**
   * The text body is a fixed placeholder; the post itself travels in attributes.
   * appendPostExtraInfo must run before appendAPNSExt, since the push title depends on the sub
   * type it sets, e.g. sub type post_link gives the title nickname + "分享了一个链接".
   */
  public void sendCustomPostMessage(int classRoomId, String conversationId, Post post, final DataListener<EMMessage> listener) {
    if (TextUtils.isEmpty(conversationId)) {
      return;
    }
    final EMConversation conversation = EMChatManager.getInstance().getConversation(conversationId);
    final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
    message.setChatType(EMMessage.ChatType.GroupChat);
    message.setReceipt(conversationId);
    final TextMessageBody body = new TextMessageBody("CustomChatMessageWithPost");
    message.addBody(body);
    appendDefaultExtraInfo(message, classRoomId);
    appendPostExtraInfo(message, post);
    appendAPNSExt(message, classRoomId);
    conversation.addMessage(message);

    EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

      @Override
      public void onSuccess() {
        if (listener != null) {
          listener.onRequestSuccess(message);
        }
      }

      @Override
      public void onProgress(int progress, String status) {

      }

      @Override
      public void onError(final int code, final String message) {
        if (listener != null) {
          listener.onRequestError(-1, new ErrorData(String.valueOf(code), message));
        }
      }
    });

  }

  /**
   * Builds a local-only hint: it is imported rather than sent, then marked read so it never counts
   * as unread. Its sub type join_room_local does not equal join_room even ignoring case, so the
   * interceptor leaves it in place.
   */
  public void sendJoinRoomHint(int classRoomId, String conversationId) {
    if (TextUtils.isEmpty(conversationId)) {
      return;
    }
    final EMConversation conversation = EMChatManager.getInstance().getConversation(conversationId);
    final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
    message.setChatType(EMMessage.ChatType.GroupChat);
    message.setReceipt(conversationId);
    final TextMessageBody body = new TextMessageBody("你来啦！介绍下自己，说说你的学习计划或疑问吧");
    message.addBody(body);
    appendDefaultExtraInfo(message, classRoomId);
    message.setAttribute(ATTR_SUB_TYPE, CustomSubType.JOIN_ROOM_LOCAL);
    conversation.addMessage(message);

    EMChatManager.getInstance().importMessage(message, true);
    markMessageAsRead(conversationId, message.getMsgId());
  }

  /**
   * The old message is removed first and a new one is built with the same type and body. Only the
   * default author and room attributes are rebuilt, from the room id parsed from the old message,
   * so post attributes and the push extension are not carried over.
   */
  public void resendAMessage(String conversationId, final EMMessage message, final DataListener<EMMessage> listener) {
    if (TextUtils.isEmpty(conversationId)) {
      return;
    }
    getConversation(conversationId).removeMessage(message.getMsgId());
    final EMMessage newMessage = EMMessage.createSendMessage(message.getType());
    newMessage.setChatType(EMMessage.ChatType.GroupChat);
    newMessage.setReceipt(conversationId);

    newMessage.addBody(message.getBody());
    try {
      // If the old message has no room id attribute, getStringAttribute throws EaseMobException,
      // which is caught below; the old message stays removed and nothing is sent.
      int roomId = Integer.parseInt(message.getStringAttribute(ATTR_ROOM_ID));
      appendDefaultExtraInfo(newMessage, roomId);
      getConversation(conversationId).addMessage(newMessage);

      EMChatManager.getInstance().sendMessage(newMessage, new EMCallBack() {

        @Override
        public void onSuccess() {
          if (listener != null) {
            listener.onRequestSuccess(newMessage);
          }
        }

        @Override
        public void onProgress(int progress, String status) {
        }

        @Override
        public void onError(final int code, final String message) {
          if (listener != null) {
            listener.onRequestError(-1, new ErrorData(String.valueOf(code), message));
          }
        }
      });
    } catch (EaseMobException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null for an empty id; callers here check for that before use.
   */
  private EMConversation getConversation(String conversationId) {
    if (TextUtils.isEmpty(conversationId)) {
      return null;
    }
    return EMChatManager.getInstance().getConversation(conversationId);
  }

  /**
   * Returns false for an empty id without touching the SDK; otherwise returns the SDK's result.
   */
  public boolean deleteConversation(String conversationId) {
    boolean result = false;
    if (!TextUtils.isEmpty(conversationId)) {
      result = EMChatManager.getInstance().deleteConversation(conversationId);
    }
    return result;
  }

  public void deleteAllConversations() {
    EMChatManager.getInstance().deleteAllConversation();
  }

  public void markAllConversationsAsRead() {
    EMChatManager.getInstance().markAllConversationsAsRead();
  }

  public void markMessageAsRead(String conversationId, String messageId) {
    if (TextUtils.isEmpty(conversationId)) {
      return;
    }
    EMChatManager.getInstance().getConversation(conversationId).markMessageAsRead(messageId);
  }

  public void markAllMessageAsRead(String conversationId) {
    if (TextUtils.isEmpty(conversationId)) {
      return;
    }
    EMChatManager.getInstance().getConversation(conversationId).markAllMessagesAsRead();
  }

  /**
   * 获取未读消息数
   */
  public int getUnreadMessageCount(String conversationId) {
    int unreadMsgCountTotal = 0;
    if (!TextUtils.isEmpty(conversationId)) {
      EMConversation conversation = getConversation(conversationId);
      if (conversation != null) {
        unreadMsgCountTotal = conversation.getUnreadMsgCount();
      }
    }
    return unreadMsgCountTotal;
  }

  /**
   * 返回内存里的消息
   */
  public List<EMMessage> getMessages(String conversationId) {
    if (TextUtils.isEmpty(conversationId)) {
      return new ArrayList<>();
    }
    EMConversation conversation = EMChatManager.getInstance().getConversation(conversationId);

    return conversation.getAllMessages();
  }

  /**
   * Reads the time of the last element of the in-memory list; 0 when the id is empty or the list
   * is empty.
   */
  public long getLastMessageTime(String conversationId) {
    long result = 0;

    if (!TextUtils.isEmpty(conversationId)) {
      EMConversation conversation = EMChatManager.getInstance().getConversation(conversationId);
      if (conversation.getAllMessages().size() != 0) {
        result = conversation.getAllMessages().get(conversation.getAllMessages().size() - 1).getMsgTime();
      }
    }

    return result;
  }

  /**
   * Pages back 20 messages from the message at index 0 of the in-memory list, choosing the group
   * or single-chat database loader by conversation type. With nothing in memory there is no anchor
   * id, so an empty list is returned.
   */
  public List<EMMessage> loadMoreMessages(String conversationId) {
    if (TextUtils.isEmpty(conversationId)) {
      return new ArrayList<>();
    }
    EMConversation conversation = EMChatManager.getInstance().getConversation(conversationId);
    List<EMMessage> list = conversation.getAllMessages();
    if (list.size() == 0) {
      return new ArrayList<>();
    }
    if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
      return conversation.loadMoreGroupMsgFromDB(list.get(0).getMsgId(), 20);
    } else {
      return conversation.loadMoreMsgFromDB(list.get(0).getMsgId(), 20);
    }

  }

  /**
   * Same paging with a caller-chosen size, used by the interceptor to pull in enough history to
   * cover all unread messages; unlike the public version it returns null when nothing is in
   * memory.
   */
  private List<EMMessage> loadMoreMessages(String conversationId, int size) {
    if (TextUtils.isEmpty(conversationId)) {
      return new ArrayList<>();
    }
    EMConversation conversation = EMChatManager.getInstance().getConversation(conversationId);
    List<EMMessage> list = conversation.getAllMessages();
    if (list == null || list.size() == 0) {
      return null;
    }
    if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
      return conversation.loadMoreGroupMsgFromDB(list.get(0).getMsgId(), size);
    } else {
      return conversation.loadMoreMsgFromDB(list.get(0).getMsgId(), size);
    }

  }

  public EMMessage getMessage(String conversationId, String messageId) {
    if (TextUtils.isEmpty(conversationId) || TextUtils.isEmpty(messageId)) {
      return null;
    }
    EMConversation conversation = EMChatManager.getInstance().getConversation(conversationId);

    return conversation.getMessage(messageId);
  }

  public int getAllMessagesCount(String conversationId) {
    if (TextUtils.isEmpty(conversationId)) {
      return 0;
    }
    return EMChatManager.getInstance().getConversation(conversationId).getAllMsgCount();
  }

  public void removeMessage(String conversationId, String messageId) {
    if (TextUtils.isEmpty(conversationId) || TextUtils.isEmpty(messageId)) {
      return;
    }
    EMChatManager.getInstance().getConversation(conversationId).removeMessage(messageId);
  }

  public void updateNickname(String nickname) {
    EMChatManager.getInstance().updateCurrentUserNick(nickname);
  }

  public boolean isChatConflict() {
    return mIsChatConflict;
  }

  /**
   * put replaces any earlier draft for the same room id.
   */
  public void updateUnsentMessage(int roomId, CharSequence message) {
    mUnsentMessage.put(roomId, message);
  }

  /**
   * Every id is stored as a string, matching how resendAMessage parses ATTR_ROOM_ID back with
   * Integer.parseInt.
   */
  private void appendDefaultExtraInfo(EMMessage message, int roomId, User user) {
    message.setAttribute(ATTR_AUTHOR_NICKNAME, user.getNickname());
    message.setAttribute(ATTR_AUTHOR_AVATAR, user.getAvatar());
    message.setAttribute(ATTR_AUTHOR_MOOC_ID, String.valueOf(user.getId()));
    message.setAttribute(ATTR_ROOM_ID, String.valueOf(roomId));
  }

  private void appendDefaultExtraInfo(EMMessage message, int roomId) {
    // Uses the current user from UserServer as the author.
    appendDefaultExtraInfo(message, roomId, UserServer.getInstance().getUser());
  }

  /**
   * An article snapshot takes priority over images, and images over a plain post. A colon is added
   * to the title only when there is a comment, e.g. comment "hi" on an image post gives title
   * "我发布了帖子:", with the first image as the cover.
   */
  private void appendPostExtraInfo(EMMessage message, Post post) {
    message.setAttribute(ATTR_POST_ID, String.valueOf(post.getId()));

    String normalTitle = "我发布了帖子";

    if (post.hasSnapshot()) {
      message.setAttribute(ATTR_SUB_TYPE, CustomSubType.POST_LINK);
      message.setAttribute(ATTR_COVER, post.getArticle_snapshot().getCover());
      message.setAttribute(ATTR_CONTENT, post.getComment());
      String title = "我分享了链接";
      if (!TextUtil.isEmpty(post.getComment())) {
        title += ":"; // 手动加冒号
      }
      message.setAttribute(ATTR_TITLE, title);
      message.setAttribute(ATTR_URL, post.getArticle_snapshot().getUrl());
    } else if (post.hasImages()) {
      message.setAttribute(ATTR_SUB_TYPE, CustomSubType.POST_IMAGE);
      String title = normalTitle;
      if (!TextUtil.isEmpty(post.getComment())) {
        title += ":"; // 手动加冒号
      }
      message.setAttribute(ATTR_TITLE, title);
      message.setAttribute(ATTR_COVER, post.getImages().get(0));
      message.setAttribute(ATTR_CONTENT, post.getComment());
    } else {
      message.setAttribute(ATTR_SUB_TYPE, CustomSubType.POST);
      String title = normalTitle;
      if (!TextUtil.isEmpty(post.getComment())) {
        title += ":"; // 手动加冒号
      }
      message.setAttribute(ATTR_TITLE, title);
      message.setAttribute(ATTR_CONTENT, post.getComment());
    }
  }

  /**
   * The extension is stored as a JSON string, not an object. The push title is added only when
   * non-empty, so non-text messages carry just the room id; on JSONException no extension is set.
   */
  private void appendAPNSExt(EMMessage message, int roomId) {
    JSONObject apnsObj = new JSONObject();

    try {
      apnsObj.put(ATTR_ROOM_ID, String.valueOf(roomId));

      String pushTitle = getIOSPushTitle(message);
      if (!TextUtils.isEmpty(pushTitle)) {
        apnsObj.put(ATTR_ISO_PUSH_TITLE, pushTitle);
      }
      message.setAttribute(ATTR_APNS_EXT, apnsObj.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * 根据消息内容生成 iOS 推送标题，非文本消息返回空串
   */
  private String getIOSPushTitle(EMMessage message) {
    String pushTitle = "";
    String userName = UserServer.getInstance().getUser().getNickname();
    MessageBody body = message.getBody();
    if (body instanceof TextMessageBody) {
      // A missing sub type defaults to an empty string, so ordinary text falls to the last branch.
      String sub_type = message.getStringAttribute(ATTR_SUB_TYPE, "");
      // These literals equal CustomSubType.POST, POST_IMAGE and POST_LINK.
      if ("post".equals(sub_type) || "post_image".equals(sub_type)) {
        pushTitle = userName + "发布了一个帖子";
      } else if ("post_link".equals(sub_type)) {
        pushTitle = userName + "分享了一个链接";
      } else {
        String msg = ((TextMessageBody) body).getMessage();
        // Plain text becomes nickname, a colon and the message trimmed by TextUtil.getTrimmedText
        // with limit 30.
        pushTitle = userName + ":" + TextUtil.getTrimmedText(msg, 30);
      }
    }
    return pushTitle;
  }

  /**
   * Each SDK action is checked by its own if, not else-if, and each match ends in a local
   * broadcast under this class's own action names.
   */
  class MessageBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Stops further delivery of the SDK broadcast when it arrives as an ordered broadcast.
      abortBroadcast();
      String action = intent.getAction();
      if (action == null) {
        return;
      }

      // The new, ack and delivery branches all need this id and are skipped when it is empty.
      String msgid = intent.getStringExtra("msgid");
      // 消息
      if (action.equalsIgnoreCase(EMChatManager.getInstance().getNewMessageBroadcastAction()) && !TextUtils.isEmpty(msgid)) {
        // 获取到message
        EMMessage message = EMChatManager.getInstance().getMessage(msgid);

        // Null messages and join_room messages are dropped here, so they get no local broadcast,
        // no notification and no user info parsing.
        if (interceptJoinRoomMessageBeforeV122(message)) {
          return;
        }

        Intent newMessageIntent = new Intent(ACTION_NEW_MESSAGE);
        newMessageIntent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(newMessageIntent);

        // The notification and user info parsing happen after the local broadcast has been sent.
        NotificationServer.getInstance().onNewChatMessage(message);

        UserServer.getInstance().parseUserInfo(message);
      }

      // 消息ACK
      if (action.equalsIgnoreCase(EMChatManager.getInstance().getAckMessageBroadcastAction()) && !TextUtils.isEmpty(msgid)) {
        EMMessage message = EMChatManager.getInstance().getMessage(msgid);
        // The flag is set on the SDK's message object before it is relayed, so receivers see it
        // already acked.
        message.isAcked = true;

        Intent ackMessageIntent = new Intent(ACTION_ACK_MESSAGE);
        ackMessageIntent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(ackMessageIntent);

      }

      // 消息送达回执
      if (action.equalsIgnoreCase(EMChatManager.getInstance().getDeliveryAckMessageBroadcastAction()) && !TextUtils.isEmpty(msgid)) {
        EMMessage message = EMChatManager.getInstance().getMessage(msgid);
        // Same pattern as the ack branch, using the delivered flag instead.
        message.isDelivered = true;

        Intent deliveryAckMessageIntent = new Intent(ACTION_DELIVERY_ACK_MESSAGE);
        deliveryAckMessageIntent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(deliveryAckMessageIntent);
      }

      // cmd消息
      if (action.equalsIgnoreCase(EMChatManager.getInstance().getCmdMessageBroadcastAction())) {
        // The cmd broadcast carries the whole message in an extra, not a message id; its action
        // and params are copied out so receivers need not read the body.
        EMMessage cmdMessage = intent.getParcelableExtra(EXTRA_MESSAGE);
        if (cmdMessage != null) {
          CmdMessageBody body = (CmdMessageBody) cmdMessage.getBody();
          Intent cmdMessageIntent = new Intent(ACTION_CMD_MESSAGE);
          cmdMessageIntent.putExtra(EXTRA_ACTION, body.action);
          cmdMessageIntent.putExtra(EXTRA_PARAMS, body.params);
          cmdMessageIntent.putExtra(EXTRA_MESSAGE, cmdMessage);
          LocalBroadcastManager.getInstance(mContext).sendBroadcast(cmdMessageIntent);
        }
      }

      // 离线消息
      if (action.equalsIgnoreCase(EMChatManager.getInstance().getOfflineMessageBroadcastAction())) {
        // Each group id is scanned for unread join_room messages, then one unread-count refresh is
        // posted for the classroom screen after all of them are done.
        String[] fromGroup = intent.getStringArrayExtra("fromgroup");

        for (String to : fromGroup) {
          interceptJoinRoomMessageBeforeV122(to);
        }

        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MY_CLASSROOM, HandlerUtil.MessageCode.UPDATE_UNREAD_MESSAGE_COUNT);
      }
    }
  }

  /**
   * Runs after conversations are loaded at login; only conversations with unread messages are
   * scanned.
   */
  private void filtrateMessage() {

    Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
    for (String conversationId : conversations.keySet()) {
      int unreadMsgCount = conversations.get(conversationId).getUnreadMsgCount();
      if (unreadMsgCount != 0) {

        interceptJoinRoomMessageBeforeV122(conversationId);
      }
    }
  }

  /**
   * Returns true when the message should not be shown: for a null message or body, and for a text
   * message whose sub type is join_room, which is marked read, removed and followed by an
   * unread-count refresh. A text message without a sub type makes getStringAttribute throw
   * EaseMobException, which is caught, so it returns false.
   */
  private boolean interceptJoinRoomMessageBeforeV122(EMMessage message) {
    boolean result = false;

    // 空消息同样视为已拦截
    if (message == null || message.getBody() == null) {
      return true;
    }
    String subType = null;
    if (message.getBody() instanceof TextMessageBody) {
      try {
        subType = message.getStringAttribute(ATTR_SUB_TYPE);

        if (CustomSubType.JOIN_ROOM.equalsIgnoreCase(subType)) {
          markMessageAsRead(message.getTo(), message.getMsgId());
          removeMessage(message.getTo(), message.getMsgId());

          HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MY_CLASSROOM, HandlerUtil.MessageCode.UPDATE_UNREAD_MESSAGE_COUNT);

          result = true;
        }
      } catch (EaseMobException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * Makes sure every unread message is in memory, then runs the message interceptor on each unread
   * one. Example: 5 unread and 2 in memory loads 3 more from the database before the scan.
   */
  private void interceptJoinRoomMessageBeforeV122(String conversationId) {
    if (TextUtils.isEmpty(conversationId)) {
      return;
    }

    EMConversation conversation = getConversation(conversationId);
    if (conversation == null) {
      return;
    }
    try {
      int unreadMsgCount = conversation.getUnreadMsgCount();
      int msgCount = conversation.getMsgCount();
      conversation.getAllMsgCount();

      if (unreadMsgCount > 0) {

        if (msgCount < unreadMsgCount) {
          // 加载部分本地历史消息
          loadMoreMessages(conversationId, unreadMsgCount - msgCount);
        }
        List<EMMessage> messages = getMessages(conversationId);
        for (int i = 0; i < messages.size(); i++) {
          messages.get(i).getBody();

          if (messages.get(i).isUnread()) {
            interceptJoinRoomMessageBeforeV122(messages.get(i));
          }

        }

      }

    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns null when the room has no draft.
   */
  public CharSequence getUnsentMessage(int roomId) {
    return mUnsentMessage.get(roomId);
  }

  public void clearUnsentMessage(int roomId) {
    mUnsentMessage.remove(roomId);
  }
}
