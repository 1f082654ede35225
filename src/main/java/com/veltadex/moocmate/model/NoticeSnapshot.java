/*
 * Holds the display data attached to a Notice: quoted text and cover, a description, a user, a
 * date text and a room. Every getter returns its field unchanged, and two has-methods test user
 * and room for null.
 */
package com.veltadex.moocmate.model;

public class NoticeSnapshot
{

    // ----- [回复评论] 描述回复所关联的评论内容
    private String quote_display;
    private String quote_cover;

    // ----- [共有] 描述文字
    private String display;

    // ----- [共有] 描述用户对象
    private AuthorMeta user;

    // ----- [共有] 相应创建时间描述
    private String date_display;

    // ----- [回复] 描述回复所关联的房间内容
    private Room room;

    // constructors

    public NoticeSnapshot(){}

    // getter & setter

    public String getQuote_display() {
        return quote_display;
    }

    public void setQuote_display(String quote_display) {
        this.quote_display = quote_display;
    }

    public String getQuote_cover() {
        return quote_cover;
    }

    public void setQuote_cover(String quote_cover) {
        this.quote_cover = quote_cover;
    }

    public String getDisplay() {
        // Returns null when unset, unlike Notice.getDisplay, which returns "".
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public AuthorMeta getUser() {
        return user;
    }

    public void setUser(AuthorMeta user) {
        this.user = user;
    }

    public String getDate_display() {
        return date_display;
    }

    public void setDate_display(String date_display) {
        this.date_display = date_display;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    // double checker
    public boolean hasUserInfo() {
        // Here and in hasRoomInfo below the test is for null only. Call them before getUser or
        // getRoom when the snapshot may lack those parts.
        return this.user != null;
    }

    public boolean hasRoomInfo() {
        return this.room != null;
    }
}
