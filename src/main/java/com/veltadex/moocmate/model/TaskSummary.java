/*
 * Plain holder for one task summary: latest caption and deadline plus accepted, completed and
 * expired counts, which TaskAbstract.fromTaskSummary copies for the "accept" type.
 */
package com.veltadex.moocmate.model;

public class TaskSummary {

	private String caption;
	private String date_deadline;
	/**
	 * Becomes TaskAbstract's unfinishedCount in fromTaskSummary.
	 */
	private int accept_count;
	private int complete_count;
	private int expired_count;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDate_deadline() {
		return date_deadline;
	}

	public void setDate_deadline(String date_deadline) {
		this.date_deadline = date_deadline;
	}

	public int getAccept_count() {
		return accept_count;
	}

	public void setAccept_count(int accept_count) {
		this.accept_count = accept_count;
	}

	public int getComplete_count() {
		return complete_count;
	}

	public void setComplete_count(int complete_count) {
		this.complete_count = complete_count;
	}

	public int getExpired_count() {
		return expired_count;
	}

	public void setExpired_count(int expired_count) {
		this.expired_count = expired_count;
	}
}
