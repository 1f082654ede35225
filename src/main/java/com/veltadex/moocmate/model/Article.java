/*
 * A bean of a server article plus its favorite state. current_favorite is the only field with a
 * setter, so favoriting can be changed after loading while the rest stays as received.
 */
package com.veltadex.moocmate.model;

import java.util.ArrayList;

/**
 * An article the server made from a shared link. content is HTML in which [imgN] marks where
 * images.get(N) goes.
 */
public class Article
{
    private int id;
    private String title;
    private String cover;
    private String url;
    private String content;
    /**
     * Kept as the server's text and never parsed here.
     */
    private String date_created;
    private ArrayList<String> images;
    // 当前收藏
    private Collection current_favorite;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public String getDate_created() {
        return date_created;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public Collection getCurrent_favorite() {
        return current_favorite;
    }

    /**
     * Setting null, or a favorite with id 0, both make hasFavorite false.
     */
    public void setCurrent_favorite(Collection current_favorite) {
        this.current_favorite = current_favorite;
    }

    public boolean hasFavorite() {
        // As in Post, a favorite with id 0 counts as none.
        return this.current_favorite != null && this.current_favorite.getId() != 0;
    }
}
