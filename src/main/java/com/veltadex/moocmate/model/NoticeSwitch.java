/*
 * Per-room notice state built on the device.
 */
package com.veltadex.moocmate.model;

/**
 * Whether notices of one room are on. Kept only on the device.
 */
public class NoticeSwitch
{
    /**
     * Has a setter but no getter here.
     */
    private int roomId;
    private boolean open;

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
