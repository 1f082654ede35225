/*
 * A single key/value pair of a room member's settings, as received from the server.
 */
package com.veltadex.moocmate.model;

/**
 * A key/value setting of a room member, e.g. key "status" with value "accept" or "ignore" (task
 * mode on or off).
 */
public class MemberSetting
{
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
