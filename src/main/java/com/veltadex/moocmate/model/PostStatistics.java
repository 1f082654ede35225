/*
 * Holds four counters for a comment. Post.setStatistics reads the favorites, replies and supports
 * counts, and nothing in Post reads articles_count.
 */
package com.veltadex.moocmate.model;

public class PostStatistics
{
    // ----- 评论资源数
    private int articles_count;

    // ----- 评论收藏数
    private int favorites_count;

    // ----- 评论回复数
    private int replies_count;

    // ----- 评论支持数
    private int supports_count;

    // setter & getter

    public int getArticles_count() {
        return articles_count;
    }

    public void setArticles_count(int articles_count) {
        this.articles_count = articles_count;
    }

    public int getFavorites_count() {
        return favorites_count;
    }

    public void setFavorites_count(int favorites_count) {
        this.favorites_count = favorites_count;
    }

    public int getReplies_count() {
        return replies_count;
    }

    public void setReplies_count(int replies_count) {
        this.replies_count = replies_count;
    }

    public int getSupports_count() {
        // All four counters default to 0 and accept any int without checks.
        return supports_count;
    }

    public void setSupports_count(int supports_count) {
        this.supports_count = supports_count;
    }
}
