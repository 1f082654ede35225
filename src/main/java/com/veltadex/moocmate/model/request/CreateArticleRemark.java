package com.veltadex.moocmate.model.request;

/**
 * Body for creating or updating a remark (highlight) on an article: the selected range and its
 * color and label.
 */
public class CreateArticleRemark {
    private String label;
    private int start;
    private int ending;
    private String color;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnding(int ending) {
        this.ending = ending;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
