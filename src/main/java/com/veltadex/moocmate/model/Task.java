/*
 * Holds one task as it is exchanged with the app: caption, deadline and creation date strings,
 * completion, refusal, expiry and total counts, author, room id and per-user statuses. getStatuses
 * never hands back null, and isValid only checks the three text fields.
 */
package com.veltadex.moocmate.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Task {
	private String caption;
	private int complete_count;
	private int refuse_count;
	private int total_count;
	private String date_deadline;
	private String date_created;
	private int expired_count;
	private int id;
	private AuthorMeta user;
	/**
	 * May be null. getStatuses then returns a fresh empty list, so adding to that list does not
	 * store anything on this task.
	 */
	private List<TaskStatus> statuses;
	private int room_id;


	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public int getComplete_count() {
		return complete_count;
	}

	public void setComplete_count(int complete_count) {
		this.complete_count = complete_count;
	}

	public AuthorMeta getUser() {
		return user;
	}

	public void setUser(AuthorMeta user) {
		this.user = user;
	}

	public String getDate_created() {
		return date_created;
	}

	public void setDate_created(String date_created) {
		this.date_created = date_created;
	}

	public String getDate_deadline() {
		return date_deadline;
	}

	public void setDate_deadline(String date_deadline) {
		this.date_deadline = date_deadline;
	}

	public int getExpired_count() {
		return expired_count;
	}

	public void setExpired_count(int expired_count) {
		this.expired_count = expired_count;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRefuse_count() {
		return refuse_count;
	}

	public void setRefuse_count(int refuse_count) {
		this.refuse_count = refuse_count;
	}

	public int getTotal_count() {
		return total_count;
	}

	public void setTotal_count(int total_count) {
		this.total_count = total_count;
	}

	public List<TaskStatus> getStatuses() {
		// Substitutes a new empty list for null on each call, so callers can loop without a null
		// check.
		return statuses == null ? new ArrayList<TaskStatus>() : statuses;
	}

	public void setStatuses(List<TaskStatus> statuses) {
		this.statuses = statuses;
	}

	public int getRoom_id() {
		return room_id;
	}

	public void setRoom_id(int room_id) {
		this.room_id = room_id;
	}

	/**
	 * True only when caption, deadline and creation date are each non-null and non-empty. The
	 * counts, id, user and statuses are not checked.
	 */
	public boolean isValid() {
		return ! TextUtils.isEmpty(caption) && ! TextUtils.isEmpty(date_deadline) && ! TextUtils.isEmpty(date_created);
	}

	/**
	 * False for both a null and an empty list. getStatuses hides that difference.
	 */
	public boolean hasStatus() {
		return statuses != null && statuses.size() > 0;
	}
}
