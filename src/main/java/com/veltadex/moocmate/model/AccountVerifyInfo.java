/*
 * A plain bean filled through its setters. hasAccessToken and hasUID tell whether the provider
 * supplied each value, with null and the empty string both counting as absent.
 */
package com.veltadex.moocmate.model;

/**
 * Result of a third-party (Weixin/Weibo) sign-in: the provider's uid and access token, and the
 * profile it gave.
 */
public class AccountVerifyInfo
{
    /**
     * Plain text; this class puts no limit on its values.
     */
    private String approach;
    private String accessToken;
    private String uid;
    private String nickname;
    private String avatarUrl;

    public String getApproach() {
        return approach;
    }

    public void setApproach(String approach) {
        this.approach = approach;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean hasAccessToken() {
        return accessToken != null && accessToken.length() > 0;
    }

    public boolean hasUID() {
        return uid != null && uid.length() > 0;
    }
}
