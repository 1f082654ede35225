/*
 * Stand-in for the Easemob chat SDK: a command message's content (an action and its parameters).
 * Command messages reach the app by broadcast and are not kept in conversations.
 */
package com.easemob.chat;

import java.util.HashMap;

public class CmdMessageBody extends MessageBody {
    public String action;
    public HashMap<String, String> params = new HashMap<>();

    public CmdMessageBody(String action) {
        this.action = action;
    }
}
