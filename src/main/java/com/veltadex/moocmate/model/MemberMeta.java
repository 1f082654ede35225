/*
 * Carries the same member data as Member, but refers to the room by an int id instead of a Room
 * object and has no id of its own.
 */
package com.veltadex.moocmate.model;

import java.util.List;

public class MemberMeta
{
    // ----- 成员的基本信息

    // 成员创建时间
    private String date_created;

    // 成员的职位
    private String position;

    // 成员的房间 ID
    private int room_id;

    // 成员的用户信息
    private AuthorMeta user;

    // 成员的设置信息
    private List<MemberSetting> settings;

    // getter & setter

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getRoom_id() {
        return room_id;
    }

    public void setRoom_id(int room_id) {
        this.room_id = room_id;
    }

    public List<MemberSetting> getSettings() {
        // Returns the field as it is, so a null list comes back as null, unlike
        // Member.getSettings.
        return settings;
    }

    public void setSettings(List<MemberSetting> settings) {
        this.settings = settings;
    }

    public AuthorMeta getUser() {
        // Falls back to a new, unstored AuthorMeta when user is null, in the same way as
        // Member.getUser.
        return user == null ? new AuthorMeta() : user;
    }

    public void setUser(AuthorMeta user) {
        this.user = user;
    }

}
