package com.veltadex.moocmate.model.request;

/**
 * Body for making an article from a shared link.
 */
public class CreateArticle {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
