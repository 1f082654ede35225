package com.veltadex.moocmate.model;

/**
 * Upload token for the image storage (Qiniu).
 */
public class UploadImageToken
{
    private String token;

    public String getToken() {
        return token;
    }
}
