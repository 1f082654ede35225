/*
 * Stand-in for the Umeng update SDK: receives the answer to UmengUpdateAgent.update. Status 0
 * means an update is available, 1 means none.
 */
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
