/*
 * String constants naming tracked user actions: carousel and push taps, opening post, member, chat
 * or category screens, scanning or sharing a QR code, and joining a room. The nested ParamsKey
 * holds the names of the parameters sent with these events.
 */
package com.veltadex.moocmate.config;

/**
 * 友盟关键指标标签
 */
public interface UmengEvent {
    /**
     * 点击轮播图事件
     */
    String CLICK_CAROUSEL = "click_carousel";

    /**
     * 点击启动页推送事件
     */
    String CLICK_PUSH_OFFICAL = "click_push_official";

    /**
     * 点击帖子推送事件
     */
    String CLICK_PUSH_DEPUTY = "click_push_deputy";

    /**
     * 进入帖子列表
     */
    String TO_POST_LIST = "to_post_list";

    /**
     * 进入成员列表。
     */
    String TO_MEMBAER_LIST = "to_member_list";

    /**
     * 进入聊天界面
     */
    String TO_ROOM_CHAT = "to_room_chat";

    /**
     * 扫描二维码
     */
    String SCAN_QRCODE = "scan_qrcode";

    /**
     * 展示二维码
     */
    String SHARE_ROOM_QRCODE = "share_room_qrcode";

    /**
     * 进入课程目录
     */
    String TO_ROOM_CATEGORY = "to_room_category";

    /**
     * 点击加入讨论板
     */
    String JOIN_ROOM = "join_room_click";

    /**
     * 友盟参数键值
     */
    interface ParamsKey {
        /**
         * Parameter names attached to the events above; receivers match these exact strings.
         */
        String ROOM_ID = "room_id";
        String POST_ID = "post_id";
        String SOCIAL_CHANNEL = "social_channel";
        String RESULT = "result";
        String CATEGORY_NAME = "category_name";
        String CAROUSEL_ID = "carousel_id";
    }
}
