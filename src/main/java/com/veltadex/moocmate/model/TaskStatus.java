package com.veltadex.moocmate.model;

/**
 * One member's state for one task (mission). status is accept (in progress), complete, refuse,
 * expired or expired_complete.
 */
public class TaskStatus
{
    private int id;
    private Task mission;
    private String status;
    private boolean is_read;
    private String date_modified;
    private AuthorMeta user;

    public TaskStatus fromTask(Task task, String status) {
        this.mission = task;
        this.status = status;
        return this;
    }

    public int getId() {
        return id;
    }

    public Task getMission() {
        return mission;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean is_read() {
        return is_read;
    }

    public void setIs_read(boolean is_read) {
        this.is_read = is_read;
    }

    public String getDate_modified() {
        return date_modified;
    }

    public void setDate_modified(String date_modified) {
        this.date_modified = date_modified;
    }

    public AuthorMeta getUser() {
        return user;
    }

    // double checker

    public boolean isUnfinished() {
        return "accept".equals(status);
    }

    public boolean isExpired() {
        return "expired".equals(status) || "expired_complete".equals(status);
    }

    public boolean isFinished() {
        return "complete".equals(status) || "expired_complete".equals(status);
    }
}
