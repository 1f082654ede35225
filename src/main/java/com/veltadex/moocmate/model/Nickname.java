/*
 * Carries the single nickname in the server's reply.
 */
package com.veltadex.moocmate.model;

/**
 * Reply of the nickname check: the asked name when it is free, otherwise a free suggestion.
 */
public class Nickname
{
    private String nickname;

    public String getNickname() {
        return nickname;
    }
}
