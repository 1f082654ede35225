/*
 * Plain data holder for a request with a genre string and two integer ids, relation_id and
 * room_id. Build it empty and fill it through the setters, or pass all three to the second
 * constructor; the ints default to 0.
 */
package com.veltadex.moocmate.model.request;

public class CollectionReq {
    private String genre;
    private int relation_id;
    private int room_id;

    public CollectionReq() {
    }

    public CollectionReq(String genre, int relation_id, int room_id) {
        this.genre = genre;
        this.relation_id = relation_id;
        this.room_id = room_id;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public int getRelation_id() {
        return relation_id;
    }

    public void setRelation_id(int relation_id) {
        this.relation_id = relation_id;
    }

    public int getRoom_id() {
        return room_id;
    }

    public void setRoom_id(int room_id) {
        this.room_id = room_id;
    }
}
