/*
 * Stand-in for the Easemob chat SDK: told when the client connects to or loses the chat service.
 */
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
