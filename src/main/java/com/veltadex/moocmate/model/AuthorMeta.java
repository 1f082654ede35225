/*
 * Plain data holder for a user's identity, seven activity counters and three Approach slots. Each
 * value is read and written through its own getter and setter, with no checks. The int counters
 * start at 0 and accept any value, including negatives. ArticleRemark, Member, MemberMeta, Notice,
 * NoticeSnapshot, Post, PostReply and PostSupport embed it as their user field.
 */
package com.veltadex.moocmate.model;

/**
 * Public profile of a site user, with activity counts and up to three third-party accounts. Any of
 * veltadex, weibo or weixin stays null until it is set.
 */
public class AuthorMeta
{
    // ----- 用户基本信息

    // 网站的用户ID
    private int id;

    // 网站用户昵称
    private String nickname;

    // 网站用户头像
    private String avatar;

    // 网站用户性别
    private String gender;

    // ----- 用户汇总信息

    // 好评数
    private int supports_count;

    // 帖子数
    private int posts_count;

    // 话题数
    private int rooms_count;

    // 资源数
    private int articles_count;

    // 收藏数
    private int favorites_count;

    // 回复数
    private int replies_count;

    // 任务数
    private int missions_count;

    // ----- 第三方认证信息

    // 果壳的认证信息
    private Approach veltadex;

    // 新浪微博的认证信息
    private Approach weibo;

    // 微信的认证信息
    private Approach weixin;

    // getter & setter

    public int getArticles_count() {
        return articles_count;
    }

    public void setArticles_count(int articles_count) {
        this.articles_count = articles_count;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getFavorites_count() {
        return favorites_count;
    }

    public void setFavorites_count(int favorites_count) {
        this.favorites_count = favorites_count;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Returns the stored Approach reference itself, so edits made through it change this profile.
     * A null result means no record was set for that account.
     */
    public Approach getVeltadex() {
        return veltadex;
    }

    public void setVeltadex(Approach veltadex) {
        this.veltadex = veltadex;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMissions_count() {
        return missions_count;
    }

    public void setMissions_count(int missions_count) {
        this.missions_count = missions_count;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getPosts_count() {
        return posts_count;
    }

    public void setPosts_count(int posts_count) {
        this.posts_count = posts_count;
    }

    public int getReplies_count() {
        return replies_count;
    }

    public void setReplies_count(int replies_count) {
        this.replies_count = replies_count;
    }

    public int getRooms_count() {
        return rooms_count;
    }

    public void setRooms_count(int rooms_count) {
        this.rooms_count = rooms_count;
    }

    public int getSupports_count() {
        return supports_count;
    }

    public void setSupports_count(int supports_count) {
        this.supports_count = supports_count;
    }

    public Approach getWeibo() {
        return weibo;
    }

    public void setWeibo(Approach weibo) {
        this.weibo = weibo;
    }

    public Approach getWeixin() {
        return weixin;
    }

    public void setWeixin(Approach weixin) {
        this.weixin = weixin;
    }

    /**
     * Only id and nickname appear. Counts, avatar, gender and the Approach records stay out of
     * this output and out of any toString that nests this object, such as the one in
     * ArticleRemark.
     */
    @Override
    public String toString() {
        return "AuthorMeta{" +
                "id=" + id +
                ", nickname='" + nickname + '\'' +
                '}';
    }
}
