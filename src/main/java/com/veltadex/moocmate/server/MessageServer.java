package com.veltadex.moocmate.server;

import com.android.volley.Request;
import com.veltadex.moocmate.core.net.DataListener;
import com.veltadex.moocmate.core.net.NetManager;
import com.veltadex.moocmate.core.net.model.ErrorData;
import com.veltadex.moocmate.core.net.model.Parameter;
import com.veltadex.moocmate.core.util.GKLog;
import com.veltadex.moocmate.core.util.HandlerUtil;
import com.veltadex.moocmate.model.BaseResponse;

import java.util.HashMap;

/**
 * 消息(提醒)服务: the unread notice count from the server, marking notices read, and the badge
 * counts of the drawer and the banners ("message_count": unread notices, "setting_count": a new
 * version). Every change of a count sends 2019 (UPDATE_NOTICE_COUNT) to MAIN_FRAME and POST_LIST.
 */
public class MessageServer {

    private static final String TAG = MessageServer.class.getSimpleName();

    public static final String KEY_MESSAGE_COUNT = "message_count";
    public static final String KEY_SETTING_COUNT = "setting_count";

    private final HashMap<String, Integer> slideNoticeCount = new HashMap<>();

    /**
     * The unread count the server gave last; message_count follows it only when it changes, so a
     * banner the user closed stays closed until new notices arrive.
     */
    private int lastUnreadCount;

    private static class InstanceHolder {
        public static MessageServer holder = new MessageServer();
    }

    public static MessageServer getInstance() {
        return InstanceHolder.holder;
    }

    private MessageServer() {
    }

    /**
     * GET /user/current/notice/unread_count → {"count": n}. Errors are only logged.
     */
    public void getNoticeUnreadCount() {
        if (!UserServer.getInstance().isLogin()) {
            return;
        }
        NetManager.getInstance().request(Request.Method.GET, "/user/current/notice/unread_count", null,
                new DataListener<HashMap<String, Integer>>() {
                    @Override
                    public void onRequestSuccess(HashMap<String, Integer> data) {
                        Integer count = data == null ? null : data.get("count");
                        int unread = count == null ? 0 : count;
                        if (unread != lastUnreadCount) {
                            lastUnreadCount = unread;
                            setSlideNoticeCount(KEY_MESSAGE_COUNT, unread);
                        }
                    }

                    @Override
                    public void onRequestError(int statusCode, ErrorData errData) {
                        GKLog.e(TAG, "unread count failed " + statusCode + " " + errData);
                    }

                    @Override
                    public void onNetError(String message) {
                        GKLog.e(TAG, "unread count failed " + message);
                    }
                });
    }

    /**
     * PUT /notice/{notice_id}/read; on success one unread notice fewer. An id of 0 or less (no
     * remote_id in the notification) does nothing.
     */
    public void markMessageRead(int remoteId) {
        if (remoteId <= 0) {
            return;
        }
        Parameter.Builder builder = Parameter.Builder.getInstance();
        builder.addPath("notice_id", String.valueOf(remoteId));
        NetManager.getInstance().request(Request.Method.PUT, "/notice/{notice_id}/read", builder.build(),
                new DataListener<BaseResponse>() {
                    @Override
                    public void onRequestSuccess(BaseResponse data) {
                        if (lastUnreadCount > 0) {
                            lastUnreadCount--;
                        }
                        int count = getSlideNoticeCount(KEY_MESSAGE_COUNT);
                        if (count > 0) {
                            setSlideNoticeCount(KEY_MESSAGE_COUNT, count - 1);
                        }
                    }

                    @Override
                    public void onRequestError(int statusCode, ErrorData errData) {
                        GKLog.e(TAG, "mark read failed " + statusCode + " " + errData);
                    }

                    @Override
                    public void onNetError(String message) {
                        GKLog.e(TAG, "mark read failed " + message);
                    }
                });
    }

    /**
     * Forgets the user's notice counts (logout); the setting badge is not the user's and stays.
     */
    public void clearCache() {
        lastUnreadCount = 0;
        setSlideNoticeCount(KEY_MESSAGE_COUNT, 0);
    }

    public void setSlideNoticeCount(String key, int count) {
        slideNoticeCount.put(key, count);
        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.MAIN_FRAME,
                HandlerUtil.MessageCode.UPDATE_NOTICE_COUNT);
        HandlerUtil.getInstance().sendMessage(HandlerUtil.HandlerKey.POST_LIST,
                HandlerUtil.MessageCode.UPDATE_NOTICE_COUNT);
    }

    public void resetSlideNoticeCount(String key) {
        setSlideNoticeCount(key, 0);
    }

    public int getSlideNoticeCount(String key) {
        Integer count = slideNoticeCount.get(key);
        return count == null ? 0 : count;
    }

    /**
     * True when any badge has something to show.
     */
    public boolean hasNoticeOverall() {
        for (Integer count : slideNoticeCount.values()) {
            if (count != null && count > 0) {
                return true;
            }
        }
        return false;
    }
}
