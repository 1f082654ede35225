/*
 * Carries the fields of a token request. Username, password, grant type and auth approach are set
 * through setters, while client_id and client_secret start from fixed initial values. toString
 * prints all six fields.
 */
package com.veltadex.moocmate.model.request;

public class CreateTokenReq {

    /**
     * Values meant for setGrant_type; nothing in this class checks that grant_type matches one of
     * them.
     */
    public final static String GRANT_TYPE_PWD = "password";
    public final static String GRANT_TYPE_REFRESH = "refresh_token";

    /**
     * Values meant for setAuth_approach, and the setter does not check them either.
     */
    public final static String AUTH_FROM_WEIXIN = "weixin";
    public final static String AUTH_FROM_WEIBO = "weibo";
    public final static String AUTH_FROM_VELTADEX = "veltadex";

    /**
     * All four settable fields stay null until their setter is called.
     */
    private String username;
    private String password;
    /**
     * These two have no setter, so each instance keeps these initial values.
     */
    private String client_id = "android";
    private String client_secret = "YOUR_CLIENT_SECRET";
    private String grant_type;
    private String auth_approach;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGrant_type() {
        return grant_type;
    }

    public void setGrant_type(String grant_type) {
        this.grant_type = grant_type;
    }

    public String getAuth_approach() {
        return auth_approach;
    }

    public void setAuth_approach(String auth_approach) {
        this.auth_approach = auth_approach;
    }

    @Override
    public String toString() {
        return "TokenMOOCMateReq{" +
                "username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", client_id='" + client_id + '\'' +
                ", client_secret='" + client_secret + '\'' +
                ", grant_type='" + grant_type + '\'' +
                ", auth_approach='" + auth_approach + '\'' +
                '}';
    }
}
