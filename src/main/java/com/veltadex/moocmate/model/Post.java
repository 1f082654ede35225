/*
 * Holds one comment with its images, room, author, supporters, replies, counters, article
 * snapshot, current favorite and flags. Five fields are marked with RequestParams: comment,
 * images, uri, user_id and hashkey. The has-methods and withVideo let callers test optional parts
 * before reading them. setStatistics refreshes three counters from a PostStatistics. setValues and
 * copy duplicate a post field by field, sharing its lists and nested objects instead of cloning
 * them.
 */
package com.veltadex.moocmate.model;

import com.veltadex.moocmate.core.net.model.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class Post
{

    // ----- Server Data

    // 评论的 ID
    private int id;

    // 评论创建日期
    private String date_created;

    // 评论的文字信息
    @RequestParams private String comment;

    // 评论的图片信息
    @RequestParams private ArrayList<String> images;

    // 评论的房间信息
    private Room room;

    // 评论的用户对象
    private AuthorMeta user;

    // 评论的支持人
    private List<PostSupport> supporters;

    // 评论的所有回复
    private ArrayList<PostReply> replies;

    // 评论支持总数
    private int supports_count;

    // 评论收藏总数
    private int favorites_count;

    // 评论回复总数
    private int replies_count;

    // 评论的文章快照
    private Snapshot article_snapshot;

    // 是否已经支持
    private boolean is_support;

    // 当前收藏的ID
    private Collection current_favorite;

    // 是否可以删除
    private boolean can_delete;
    // 当前唯一标识
    @RequestParams private String uri;
    // 当前关联的用户ID
    @RequestParams private int user_id;
    // 当前使用的hashkey
    @RequestParams private String hashkey;

    // setter & getter

    public void setStatistics(PostStatistics ps){
        // Copies the favorites, replies and supports counts from ps; its articles_count is not
        // used. ps must not be null.
        this.favorites_count = ps.getFavorites_count();
        this.replies_count = ps.getReplies_count();
        this.supports_count = ps.getSupports_count();
    }

    public Snapshot getArticle_snapshot() {
        return article_snapshot;
    }

    public void setArticle_snapshot(Snapshot article_snapshot) {
        this.article_snapshot = article_snapshot;
    }

    public String getComment() {
        // Returns "" for a null comment. setValues reads the comment through this getter, so a
        // copied post holds "" where the source held null.
        return this.comment == null ? "" : this.comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Collection getCurrent_favorite() {
        return current_favorite;
    }

    public void setCurrent_favorite(Collection current_favorite) {
        this.current_favorite = current_favorite;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public int getFavorites_count() {
        return favorites_count;
    }

    public void setFavorites_count(int favorites_count) {
        this.favorites_count = favorites_count;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public boolean is_support() {
        return is_support;
    }

    public void setIs_support(boolean is_support) {
        this.is_support = is_support;
    }

    public ArrayList<PostReply> getReplies() {
        // A null list yields a new empty list that is not stored, so adding to it has no effect on
        // this post. getSupporters below works the same way.
        return this.replies == null ? new ArrayList<>() : this.replies;
    }

    public void setReplies(ArrayList<PostReply> replies) {
        this.replies = replies;
    }

    public int getReplies_count() {
        return replies_count;
    }

    public void setReplies_count(int replies_count) {
        this.replies_count = replies_count;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public List<PostSupport> getSupporters() {
        return this.supporters == null ? new ArrayList<>() : this.supporters;
    }

    public void setSupporters(List<PostSupport> supporters) {
        this.supporters = supporters;
    }

    public int getSupports_count() {
        return supports_count;
    }

    public void setSupports_count(int supports_count) {
        this.supports_count = supports_count;
    }

    public AuthorMeta getUser() {
        return user;
    }

    public void setUser(AuthorMeta user) {
        this.user = user;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getHashkey() {
        return hashkey;
    }

    public void setHashkey(String hashkey) {
        this.hashkey = hashkey;
    }

    public boolean isCan_delete() {
        return can_delete;
    }

    public void setCan_delete(boolean can_delete) {
        this.can_delete = can_delete;
    }


    // double checker

    public boolean hasSnapshot() {
        // Requires a snapshot that is non-null and not empty according to Snapshot.isEmpty.
        // withVideo builds on this check.
        return this.article_snapshot != null && !this.article_snapshot.isEmpty();
    }

    public boolean hasImages() {
        // Here and in hasSupports and hasReplies, a null list and an empty list both count as
        // none.
        return this.images != null && this.images.size() != 0;
    }

    public boolean hasSupports() {
        return this.supporters != null && this.supporters.size() > 0;
    }

    public boolean hasReplies() {
        return this.replies != null && this.replies.size() > 0;
    }

    public boolean hasRoomInfo() {
        return this.room != null;
    }

    public boolean hasFavorite(){
        // A favorite whose id is still 0 counts as absent, so a Collection without an id gives
        // false.
        return this.current_favorite != null && this.current_favorite.getId() != 0;
    }

    public boolean hasUserInfo() {
        return this.user != null;
    }

    public boolean withVideo() {
        // hasSnapshot runs first and short-circuits, so isWith_video is called only on a snapshot
        // that is non-null and not empty.
        return hasSnapshot() && this.article_snapshot.isWith_video();
    }

    // setter & getter
    public void setValues(Post p) {
        // Assigns each field from p through its getter. References are shared, so both posts then
        // point to the same images list, Room, AuthorMeta and other objects. getReplies and
        // getSupporters turn null into a new empty list, so a source with null replies leaves this
        // post with an empty list instead. hasReplies returns false in either case.
        this.id = p.getId();
        this.comment = p.getComment();
        this.images = p.getImages();
        this.article_snapshot = p.getArticle_snapshot();
        this.date_created = p.getDate_created();
        this.room = p.getRoom();
        this.user = p.getUser();
        this.supporters = p.getSupporters();
        this.replies = p.getReplies();
        this.current_favorite = p.getCurrent_favorite();
        this.is_support = p.is_support();
        this.supports_count = p.getSupports_count();
        this.favorites_count = p.getFavorites_count();
        this.replies_count = p.getReplies_count();
        this.can_delete = p.isCan_delete();
        this.uri = p.getUri();
        this.user_id = p.getUser_id();
        this.hashkey = p.getHashkey();
    }

    // Utils
    public Post copy() {
        // Makes a shallow copy. The int and boolean fields are independent, but any list that was
        // non-null in the original is the same object in both posts, so editing it in one shows in
        // the other.
        Post copied = new Post();
        copied.setValues(this);
        return copied;
    }

    @Override
    public String toString() {
        // Prints only the comment, date, id, support flag and images.
        return "Post{" +
                "comment='" + comment + '\'' +
                ", date_created='" + date_created + '\'' +
                ", id=" + id +
                ", is_support=" + is_support +
                ", images=" + images +
                '}';
    }
}
