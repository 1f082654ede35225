/*
 * Keeps per-user task counters plus the latest task's caption and deadline. A counter of -1 means
 * it has not been filled yet. isValid needs the unfinished, finished and expired counters filled,
 * but not the unread one. setUnfinishedCount remembers the value it replaces, so unFinishedChanged
 * can report whether the last update changed anything. fromTaskSummary fills the fields from a
 * TaskSummary only for the "accept" type.
 */
package com.veltadex.moocmate.model;

public class TaskAbstract {
    private String latest_caption;
    private String latest_deadline;
    /**
     * Starts at -1, meaning not loaded. isValid stays false until this, expiredCount and
     * unfinishedCount are all at least 0.
     */
    private int finishCount = -1;
    private int expiredCount = -1;
    private int unreadCount = -1;
    private int unfinishedCount = -1;
    /**
     * Starts at 0 while unfinishedCount starts at -1, so unFinishedChanged is true before any set.
     */
    private int lastUnfinishedCount;

    public int getFinishCount() {
        return finishCount;
    }

    public void setFinishCount(int finishCount) {
        this.finishCount = finishCount;
    }

    public int getExpiredCount() {
        return expiredCount;
    }

    public void setExpiredCount(int expiredCount) {
        this.expiredCount = expiredCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnfinishedCount() {
        return unfinishedCount;
    }

    public void setUnfinishedCount(int unfinishedCount) {
        // The old value must be saved before it is overwritten, or unFinishedChanged would always
        // compare a value with itself.
        this.lastUnfinishedCount = this.unfinishedCount;
        this.unfinishedCount = unfinishedCount;
    }

    public String getLatest_caption() {
        return latest_caption;
    }

    public String getLatest_deadline() {
        return latest_deadline;
    }


    /**
     * Compares only with the value before the most recent setter call. For example, setting 3 and
     * then 3 again gives false. fromTaskSummary writes the field directly and does not affect
     * this.
     */
    public boolean unFinishedChanged() {
        return lastUnfinishedCount != unfinishedCount;
    }


    public void addUnfinishedCount() {
        setUnfinishedCount(unfinishedCount+1);
    }


    public void cutUnfinishedCount() {
        // Clamps at 0. From the unloaded -1, max(-2, 0) gives 0, so a decrement also marks the
        // counter as loaded.
        setUnfinishedCount(Math.max(unfinishedCount - 1, 0));
    }

    public void cutUnreadCount () {
        // Also clamps at 0, but unlike the unfinished counter it keeps no previous value.
        unreadCount = Math.max(unreadCount - 1, 0);
    }

    public void updateLatestInfo(Task task) {
        latest_caption = task.getCaption();
        latest_deadline = task.getDate_deadline();
    }

    public boolean isValid() {
        return unfinishedCount >= 0 && finishCount >= 0 && expiredCount >= 0;
    }

    public TaskAbstract fromTaskSummary(TaskSummary summary,String type) {
        // Any other type, including null, leaves this object unchanged and returns it. Calling
        // equals on the literal avoids a NullPointerException.
        if ("accept".equals(type)){
            this.unfinishedCount = summary.getAccept_count();
            this.expiredCount = summary.getExpired_count();
            this.finishCount = summary.getComplete_count();
            this.latest_caption = summary.getCaption();
            this.latest_deadline = summary.getDate_deadline();
        }
        return this;
    }
}
