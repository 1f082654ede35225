/*
 * Stand-in for the Easemob chat SDK's group manager. Groups are made by the app's backend on the
 * real service; here a group exists once it has a member.
 */
package com.easemob.chat;

import android.text.TextUtils;

import com.easemob.exceptions.EaseMobException;

public class EMGroupManager {
    private static final EMGroupManager sInstance = new EMGroupManager();

    public static EMGroupManager getInstance() {
        return sInstance;
    }

    /** Joins as the logged-in user; IllegalStateException when no one is logged in. */
    public void joinGroup(String groupId) throws EaseMobException {
        EMChatManager manager = EMChatManager.getInstance();
        synchronized (manager) {
            String user = manager.getCurrentUser();
            if (user == null) {
                throw new IllegalStateException("not logged in");
            }
            if (TextUtils.isEmpty(groupId)) {
                throw new EaseMobException("no group id");
            }
            manager.getMembers(groupId).add(user);
        }
    }

    /**
     * Test hook: adds a user to a group on the service side, as the app's backend does when a
     * user creates or joins a room.
     */
    public static void addMember(String groupId, String username) {
        EMChatManager manager = EMChatManager.getInstance();
        synchronized (manager) {
            manager.getMembers(groupId).add(username);
        }
    }
}
