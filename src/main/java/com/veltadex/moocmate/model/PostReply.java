/*
 * Holds one reply under a comment: its id, post id, room, author, the user it answers, its
 * content, its date, and an int uid_at with a hashkey. content, uid_at and hashkey carry the
 * RequestParams annotation. The getters return fields unchanged, and three has-methods test room,
 * author and target user for null.
 */
package com.veltadex.moocmate.model;

import com.veltadex.moocmate.core.net.model.RequestParams;

public class PostReply
{

    // ----- 回复的 ID
    private int id;

    // ----- 关联的房间
    private Room room;

    // ----- 回复来自的用户
    private AuthorMeta user;

    // ----- 被回复的用户
    private AuthorMeta user_at;

    // ----- 回复所属的评论
    private int post_id;

    // ----- 回复内容
    @RequestParams private String content;

    // ----- 创建时间
    private String date_created;

    // ----- 被回复的用户 ID 和唯一标识
    @RequestParams private int uid_at;
    /**
     * uid_at is an int kept apart from the user_at object, so setting one leaves the other as it
     * was.
     */
    @RequestParams private String hashkey;

    // getter & setter


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPost_id() {
        return post_id;
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public AuthorMeta getUser() {
        return user;
    }

    public void setUser(AuthorMeta user) {
        this.user = user;
    }

    public AuthorMeta getUser_at() {
        return user_at;
    }

    public void setUser_at(AuthorMeta user_at) {
        this.user_at = user_at;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public String getContent() {
        // Returns null when unset, unlike Post.getComment, which maps null to "".
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getUid_at() {
        return uid_at;
    }

    public void setUid_at(int uid_at) {
        this.uid_at = uid_at;
    }

    public String getHashkey() {
        return hashkey;
    }

    public void setHashkey(String hashkey) {
        this.hashkey = hashkey;
    }

    // util

    public boolean hasRoomInfo() {
        return this.room != null;
    }

    public boolean hasReplyToInfo() {
        // Tests only user_at, so a reply that has a uid_at but no user_at object returns false.
        return this.user_at != null;
    }

    public boolean hasUserInfo() {
        return this.user != null;
    }

}
