/*
 * Keeps a process-wide registry mapping each HandlerKey screen identifier to an Android Handler,
 * so code can send MessageCode values to a screen without holding a reference to it. Screens
 * register through addHandler and leave through removeHandler, which also recycles EventHandler
 * instances. Senders go through either sendMessage overload, which looks up the key and quietly
 * skips the send when nothing is registered. The map is static and reached through the single
 * instance returned by getInstance.
 */
package com.veltadex.moocmate.core.util;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Handler相关的定义
 */
public class HandlerUtil {

    /**
     * @Description: 定义一些静态常量
     */
    public interface MessageCode {

        /**
         * 请求导航数据
         */
        public static final int UPDATE_ROOM_GUIDE = 1000;
        /**
         * 请求文章列表
         */
        public static final int GOTO_ARTICLE_LABLE = 1001;
        /**
         * 本地添加请求文章列表
         **/
        public static final int SEND_ARTICLE_LABLE = 1002;
        /**
         * 收藏文章
         **/
        public static final int COLLECTION_ARTICLE = 1003;
        /**
         * 跳转登陆
         */
        public static final int GOTO_LOGIN = 2000;
        /**
         * 跳转登陆
         */
        public static final int GOTO_LOGIN_VELTADEX = 2001;
        /**
         * 当前Fragment,如果是要切换主线fragment
         */
        public static final int CHANGE_FRAGMENT = 2002;
        /**
         * 前往创建用户
         */
        public static final int GOTO_CREATE_USER = 2014;
        /**
         * 更新提醒数量
         */
        public static final int UPDATE_NOTICE_COUNT = 2019;
        /**
         * 刷新用户的状态
         */
        public static final int REFRESH_TOKEN = 2020;
        /**
         * 请重新去登录
         */
        public static final int NEED_RELOGIN = 2021;
        /**
         * 开始发文章,如果是要切换主线fragment
         */
        public static final int GOTO_NEW_POST_WITH_LINK = 2022;
        /**
         * 退出登陆
         */
        public static final int LOGOUT = 2023;
        /**
         * 任务总数
         */
        public static final int UPDATE_TASK_SUMMARY = 2024;
        /**
         * 从网络更新文章和任务
         */
        public static final int UPDATE_DATA = 2025;
        /**
         * 刷新我的课堂
         */
        public static final int REFRESH_MYCLASS_DATA = 2026;
        /**
         * 返回文章列表
         */
        public static final int GOTO_ARTICLE = 2016;

        /**
         * 跳转至选图界面
         */
        public static final int GOTO_POST_SELECTIMAGE = 3001;
        /**
         * 跳转帖子编辑
         */
        public static final int GOTO_EDIT_POST = 3021;
        /**
         * 跳入Post内部
         */
        public static final int GOTO_POST = 3020;
        /**
         * 发表帖子
         */
        public static final int GOTO_SEND_POST_WITH_LINK = 3019;

        /**
         * 显示预览头像
         */
        public static final int GOTO_SETTINGS_AVATARDETAIL = 3014;
        /**
         * 跳转至主界面
         */
        public static final int GOTO_MAIN_ACTIVITY = 2013;
        /**
         * Post 载入图片
         */
        public static final int POST_LOADIMAGE = 3002;
        /**
         * 图片选择结果
         */
        public static final int GOTO_POST_CHECKIMAGE = 3000;
        /**
         * 在新界面显示具体文件夹图片
         */
        public static final int GOTO_POST_IMAGEFOLDER = 3003;
        /**
         * 跳转至选择单张图片的详细界面
         */
        public static final int GOTO_SELECTIMAGE_DETAIL = 3004;
        /**
         * 跳转常见问题
         */
        public static final int GOTO_SETTINGS_FEEDBACK = 3005;
        /**
         * 跳转至用户详情
         */
        public static final int GOTO_SETTINGS_PERSONALINFO = 3011;
        /**
         * 通知需要进行用户信息更改
         */
        public static final int SETTING_UPDATE = 3006;
        /**
         * 更改昵称
         */
        public static final int GOTO_SETTINGS_NICKNAME = 3007;
        /**
         * 更改学校
         */
        public static final int GOTO_SETTINGS_SCHOOL = 3008;
        /**
         * 更改专业
         */
        public static final int GOTO_SETTINGS_MAJOR = 3009;
        /**
         * 选择学历信息
         */
        public static final int GOTO_SETTINGS_EDUINFO = 3010;
        /**
         * 更改头像
         */
        public static final int GOTO_SETTINGS_AVATAR = 3012;
        /**
         * 自定义头像加载数据通知
         */
        public static final int SETTINGS_LOADIMAGE = 3013;
        /**
         * 更新头像
         */
        public static final int SETTINGS_UPDATEAVATAR = 3015;
        /**
         * 主用户信息更新头像
         */
        public static final int MAIN_UPDATEAVATAR = 3016;
        /**
         * 通知自定义头像显示
         */
        public static final int GOTO_SETTINGS_SHOW_AVATAR = 3017;
        /**
         * 更新学历信息
         */
        public static final int SETTINGS_SELECT_EDULEVEL = 3018;
        /**
         * 扫描二维码
         */
        public static final int GOTO_QRCODE_SCAN = 3022;
        /**
         * 生成二维码
         */
        public static final int GOTO_QRCODE_IMAGE = 3023;
        /**
         * 二维码扫描结果
         */
        public static final int QRCODE_IMAGE_RESULT = 3024;
        /**
         * 更新未读消息数量
         */
        public static final int UPDATE_UNREAD_MESSAGE_COUNT = 3025;

    }

    /**
     * 所有的handler标识符
     */
    public enum HandlerKey {
        /**
         * 主界面Handler
         */
        MAIN_ACTIVITY,
        /**
         * 主框架Handler
         */
        MAIN_FRAME,
        /**
         * 我的课室Handler
         */
        MY_CLASSROOM,
        /**
         * 没有具体图片内容以及逻辑功能的界面
         */
        POST_SELECTIMAGE,
        /**
         * 起始页面Handler
         */
        SPLASH_ACTIVITY,
        /**
         * 个人设置界面
         */
        FRAGMENT_SETTINGS,
        /**
         * 设置头像界面
         */
        SETTINGS_SELECTAVATAR,
        /**
         * 个人信息界面
         */
        SETTINGS_PERSONALINFO,
        /**
         * 帖子界面
         */
        POST_LIST,
        /**
         * 更改个人信息界面
         */
        SETTINGS_EDUINFO,

        /**
         * 文章
         */
        FRAGMENT_ARTICLE,
        /**
         * 动态
         */
        RECORD_LIST,
        /**
         * 消息
         */
        MESSAGE_LIST,
        /**
         * 二维码扫描图片选择界面
         */
        QRSCAN_SELECT_IMAGE,
        /**
         * 二维码扫描Frgment
         */
        QRSCAN_FRAGMENT,
        /**
         * 通用图片选择Fragment
         */
        SELECT_IMAGE_FRAGMENT,

        /**
         * 通用图片选择Activity
         */
        SELECT_IMAGE_ACTIVITY,
        /**
         * 聊天界面
         */
        CHAT_FRAGMENT,
        /**
         * 课室列表界面
         */
        ROOM_LIST

    }

    /**
     * Initialization-on-demand holder: the JVM creates the single HandlerUtil only when
     * getInstance first touches this nested class, and class initialization runs once.
     */
    private static class InstanceHolder {
        public static HandlerUtil holder = new HandlerUtil();
    }

    private static final String TAG = HandlerUtil.class.getSimpleName();

    /**
     * Static, so every caller shares one map. A HashMap holds at most one Handler per key, so
     * registering a second handler under the same key replaces the first.
     */
    private static HashMap<HandlerKey, Handler> handlerMap = new HashMap<HandlerKey, Handler>();

    public static HandlerUtil getInstance() {
        return InstanceHolder.holder;
    }

    private HandlerUtil() {
    }

    /**
     * A null handler is ignored, so passing null cannot erase an existing registration. A non-null
     * one overwrites whatever was stored for the key, and the replaced handler is not recycled
     * here.
     */
    public void addHandler(HandlerKey key, Handler hanlder) {
        if (hanlder != null) {
            handlerMap.put(key, hanlder);
        }
    }

    /**
     * Removing a key that was never registered does nothing harmful: get returns null, null fails
     * the instanceof test, and remove leaves the map unchanged.
     */
    public void removeHandler(HandlerKey key) {
        Handler h = handlerMap.get(key);
        // Only EventHandler instances get recycle called before leaving the map; any other Handler
        // type is simply dropped.
        if (h instanceof EventHandler) {
            ((EventHandler) h).recycle();
        }
        handlerMap.remove(key);
    }

    /**
     * Returns null when no handler is registered for the key, so callers must check before using
     * the result.
     */
    public Handler getHanlder(HandlerKey key) {
        return handlerMap.get(key);
    }

    /**
     * Sends an empty Message whose what field is itemId, such as a MessageCode constant. For
     * example, sendMessage(HandlerKey.MAIN_ACTIVITY, MessageCode.LOGOUT) delivers what == 2023 to
     * the registered handler, or does nothing if MAIN_ACTIVITY has none.
     */
    public void sendMessage(HandlerKey key, int itemId) {

        Handler handler = handlerMap.get(key);
        if (handler != null) {
            // The message is queued on the handler's Looper, so it is handled later on that
            // handler's thread rather than inside this call.
            handler.sendEmptyMessage(itemId);
        }

    }

    /**
     * Delivers a caller-built Message, so fields such as what, arg1, arg2 and obj can carry data.
     * When no handler is registered for the key, the message is not sent.
     */
    public void sendMessage(HandlerKey key, Message msg) {

        Handler handler = handlerMap.get(key);
        if (handler != null) {
            // Handler.sendMessage hands the Message to the handler's queue, so the caller should
            // not reuse the same Message object for another send.
            handler.sendMessage(msg);
        }

    }

}
