/*
 * Carries the single hashkey in the server's reply.
 */
package com.veltadex.moocmate.model;

/**
 * A one-time hashkey, attached to a new post, reply or task.
 */
public class ServiceItem
{
    private String hashkey;

    public String getHashkey() {
        return hashkey;
    }
}
