/*
 * Holds one saved item: its id, owner id, creation date and uri, plus an optional Room and an
 * optional CollectionSnapshot. The two has-methods test those optional parts for null, so callers
 * can branch before reading them.
 */
package com.veltadex.moocmate.model;

public class Collection
{
    // [用户] 收藏资源ID
    private int id;
    // [用户] 收藏用户ID
    private int user_id;
    // [用户] 创建时间
    private String date_created;

    // [共有] 收藏的资源地址
    private String uri;

    // [房间] 关联的房间信息
    private Room room;

    // [文章] 创建来源快照
    private CollectionSnapshot snapshot;

    // getter & setter

    public int getId() {
        // Stays 0 until set. Post.hasFavorite reads an id of 0 as no favorite.
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public CollectionSnapshot getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(CollectionSnapshot snapshot) {
        this.snapshot = snapshot;
    }

    public String getDate_created() {
        return date_created;
    }

    public void setDate_created(String date_created) {
        this.date_created = date_created;
    }

    public boolean hasSnapshot() {
        return this.snapshot != null;
    }

    public boolean hasRoomInfo() {
        return this.room != null;
    }

    /**
     * Leaves user_id, date_created and room out of the output.
     */
    @Override
    public String toString() {
        return "Collection{" +
                "id=" + id +
                ", uri='" + uri + '\'' +
                ", snapshot=" + snapshot +
                '}';
    }
}
