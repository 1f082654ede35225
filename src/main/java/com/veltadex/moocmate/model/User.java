package com.veltadex.moocmate.model;

import com.veltadex.moocmate.core.net.model.RequestParams;

import java.util.List;

/**
 * A site user: the current user's profile, or another user seen in chat. Only nickname, avatar
 * and gender are sent when a User is the body of a create or modify request.
 */
public class User
{
    // 用户ID
    private int id;

    // 用户昵称
    @RequestParams private String nickname;

    // 用户头像
    @RequestParams private String avatar;

    // 用户性别
    @RequestParams private String gender;

    // 用户教育信息
    private List<UserEducation> educations;

    // constructors

    public User() {}

    public User(int id, String nickname, String avatar)
    {
        this.id = id;
        this.nickname = nickname;
        this.avatar = avatar;
    }

    // getter & setter

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public List<UserEducation> getEducations() {
        return educations;
    }

    public AuthorMeta toUserMeta() {
        AuthorMeta meta = new AuthorMeta();
        meta.setId(id);
        meta.setNickname(nickname);
        meta.setAvatar(avatar);
        meta.setGender(gender);
        return meta;
    }

    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", nickname='" + nickname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", gender='" + gender + '\'' +
                '}';
    }
}
