package com.veltadex.moocmate.model.response;

/**
 * Token answer of the sign-in provider: its access token and the account's ukey and nickname.
 */
public class TokenVeltadex {
    private String access_token;
    private String nickname;
    private String ukey;

    public String getAccess_token() {
        return access_token;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUkey() {
        return ukey;
    }
}
