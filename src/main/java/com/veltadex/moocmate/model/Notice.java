/*
 * Holds one notification: the user it is for, the user who triggered it, its text, two links, a
 * genre, an optional NoticeSnapshot, two date strings, and read and sent flags. The accessors do
 * no conversion: dates stay strings and both flags default to false. Only getDisplay and the two
 * has-methods add logic. They give callers a text that is never null and null tests for the two
 * user objects.
 */
package com.veltadex.moocmate.model;

public class Notice
{

    // ----- 通用数据

    // 提醒 ID
    private int id;
    // 提醒表达式
    private String display;
    // 提醒链接地址
    private String uri;
    // 提醒开启网址
    private String redirect_uri;
    // 提醒类型
    private String genre;
    // 生成提醒快照
    private NoticeSnapshot snapshot;
    // 提醒所属用户
    private AuthorMeta user;
    // 提醒触发者用户
    private AuthorMeta from_user;
    // 提醒的创建，和发送
    private String date_created , date_send;
    // 提醒是否已读，是否已发送
    private boolean is_read, is_send;

    // constructors

    public Notice(){}

    // getter & setter

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public AuthorMeta getUser() {
        return user;
    }

    public void setUser(AuthorMeta user) {
        this.user = user;
    }

    public AuthorMeta getFrom_user() {
        return from_user;
    }

    public void setFrom_user(AuthorMeta from_user) {
        this.from_user = from_user;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getDisplay() {
        // Maps a null display to an empty string, so callers can use the result without a null
        // check. A value set with setDisplay(null) therefore reads back as "".
        return this.display == null ? "" : this.display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * This getter keeps the field's own name rather than an isIs_send form, and is_read below does
     * the same.
     */
    public boolean is_send() {
        return is_send;
    }

    public void setIs_send(boolean is_send) {
        this.is_send = is_send;
    }

    public boolean is_read() {
        return is_read;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public String getDate_send() {
        return date_send;
    }

    public void setDate_send(String date_send) {
        this.date_send = date_send;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public String getRedirect_uri() {
        return redirect_uri;
    }

    public void setRedirect_uri(String redirect_uri) {
        this.redirect_uri = redirect_uri;
    }

    public NoticeSnapshot getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(NoticeSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    // double checker

    public boolean hasFromInfo() {return this.from_user != null;}

    /**
     * hasFromInfo above and this method test only for null. A user object whose fields all hold
     * defaults still counts as present.
     */
    public boolean hasUserInfo() {return this.user != null;}

}
