package com.veltadex.moocmate.model;

/**
 * OAuth token issued by the backend. scope is "register" while the account has no user yet, and
 * "open" once it has one.
 */
public class Token
{
    private String access_token;
    private String refresh_token;
    private String scope;

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getScope() {
        return scope;
    }

    @Override
    public String toString() {
        return "Token{" +
                "scope='" + scope + '\'' +
                '}';
    }
}
