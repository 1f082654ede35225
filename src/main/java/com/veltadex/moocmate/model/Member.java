/*
 * Holds one member record that links an AuthorMeta user to a Room, with a position, a date and a
 * list of MemberSetting entries. The settings list may stay null. getSettings and getUser cover
 * that case by returning fresh empty objects. addSetting keeps one entry per key by dropping
 * matching entries before it appends. Equality rests on the id alone.
 */
package com.veltadex.moocmate.model;

import java.util.ArrayList;

public class Member
{
    // ----- 成员的基本信息

    // 成员的 ID
    private int id;

    // 成员创建时间
    private String date_created;

    // 成员的职位
    private String position;

    // 成员的房间信息
    private Room room;

    // 成员的用户信息
    private AuthorMeta user;

    // 成员的设置信息
    private ArrayList<MemberSetting> settings;

    // constructors

    public Member (){}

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

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public ArrayList<MemberSetting> getSettings() {
        // The empty list returned for a null field is not stored, so adding to it changes nothing
        // here. Use setSettings, setSetting or addSetting to change the settings.
        return this.settings == null ? new ArrayList<>() : this.settings;
    }

    public void setSettings(ArrayList<MemberSetting> settings) {
        this.settings = settings;
    }

    public void setSetting(MemberSetting setting) {
        // Discards any existing entries: after this call the list holds exactly this one setting.
        this.settings = new ArrayList<>();
        this.settings.add(setting);
    }

    // 替换同 key 的旧设置
    public void addSetting(MemberSetting setting) {

        // Entries whose key equals the new setting's key are removed before the append. A null or
        // empty list is replaced by a new one. The new setting's key must not be null, because
        // equals is called on it.
        if (this.settings != null && this.settings.size() > 0) {
            for (int i= 0; i<this.settings.size(); i++) {
                MemberSetting oldSetting = this.settings.get(i);
                if (setting.getKey().equals(oldSetting.getKey())) {
                    this.settings.remove(oldSetting);
                }
            }
        } else {
            this.settings = new ArrayList<>();
        }
        this.settings.add(setting);

    }

    public AuthorMeta getUser() {
        // Returns a fresh AuthorMeta with id 0 and null fields when no user is set. That object is
        // not kept, so changes made to it are lost.
        return user == null ? new AuthorMeta() : user;
    }

    public void setUser(AuthorMeta user) {
        this.user = user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Member member = (Member) o;
        // Only id is compared. Two members with id 7 but different rooms are equal, and so are two
        // members that still have the default id 0.
        return id == member.id;
    }

    @Override
    public int hashCode() {
        // Uses id as the hash, which matches equals, so a Member can serve as a HashSet element or
        // a HashMap key.
        return id;
    }
}
