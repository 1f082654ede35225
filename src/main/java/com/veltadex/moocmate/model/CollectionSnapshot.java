/*
 * A read-only snapshot of a favorited post or article, with presence checks that let a view choose
 * which parts to show.
 */
package com.veltadex.moocmate.model;

import java.util.ArrayList;

/**
 * What a favorite shows of the favorited object: a post (user, text, images) or an article
 * (article_snapshot). genre is "post" or "article".
 */
public class CollectionSnapshot
{
    private String genre;
    private String display;
    private AuthorMeta user;
    private ArrayList<String> images;
    private Snapshot article_snapshot;

    public String getGenre() {
        return genre;
    }

    public String getDisplay() {
        return display;
    }

    public AuthorMeta getUser() {
        return user;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public Snapshot getArticle_snapshot() {
        return article_snapshot;
    }

    // double checker

    public boolean hasUserInfo() {
        return this.user != null;
    }

    public boolean hasImages() {
        // A null list and an empty list both count as no images.
        return this.images != null && this.images.size() > 0;
    }

    public boolean hasSnapshot() {
        // Needs a non-null snapshot whose own isEmpty returns false.
        return this.article_snapshot != null && !this.article_snapshot.isEmpty();
    }
}
