/*
 * Records one user's support of a comment by post id, user and date, and serves as the element
 * type of Post's supporters list.
 */
package com.veltadex.moocmate.model;

public class PostSupport
{

    // 支持评论的 ID
    private int post_id;

    // 支持评论的用户对象
    private AuthorMeta user;

    // 支持评论的创建日期
    private String date_created;

    // getter & setter

    public int getPost_id() {
        return post_id;
    }

    public void setPost_id(int post_id) {
        this.post_id = post_id;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public AuthorMeta getUser() {
        return user;
    }

    public void setUser(AuthorMeta user) {
        this.user = user;
    }

    // double checker

    public boolean hasUserInfo() {
        // Null test only, for use before calling getUser.
        return this.user != null;
    }
}
