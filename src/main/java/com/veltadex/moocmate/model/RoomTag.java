/*
 * A room's category tag; Serializable, so it can travel with a serialized Room.
 */
package com.veltadex.moocmate.model;

import java.io.Serializable;

/**
 * Category tag of a room.
 */
public class RoomTag implements Serializable
{
    private String name;

    public String getName() {
        return name;
    }
}
