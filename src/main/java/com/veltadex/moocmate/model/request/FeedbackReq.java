package com.veltadex.moocmate.model.request;

/**
 * Body of a feedback message. UserServer fills in the user id.
 */
public class FeedbackReq {
    private int user_id;
    private String content;

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
