package com.veltadex.moocmate.model;

/**
 * Link preview of an article shared in a post: title (display), cover image and address.
 */
public class Snapshot
{
    private String display;
    private String cover;
    private String url;
    private String uri;
    private String genre;
    private boolean with_video;

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getUrl() {
        return url;
    }

    public String getUri() {
        return uri;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public boolean isWith_video() {
        return with_video;
    }

    /**
     * Empty when it has neither a title nor an address to open.
     */
    public boolean isEmpty() {
        return (display == null || display.length() == 0)
                && (url == null || url.length() == 0)
                && (uri == null || uri.length() == 0);
    }
}
