/*
 * Carries the name, subject and introduction of a classroom application, with a toString that
 * prints all three.
 */
package com.veltadex.moocmate.model.request;

public class ApplyClassRoom {

	private String room_name;
	private String room_subject;
	private String room_introduction;

	public String getRoom_name() {
		return room_name;
	}

	public void setRoom_name(String room_name) {
		this.room_name = room_name;
	}

	public String getRoom_subject() {
		return room_subject;
	}

	public void setRoom_subject(String room_subject) {
		this.room_subject = room_subject;
	}

	public String getRoom_introduction() {
		return room_introduction;
	}

	public void setRoom_introduction(String room_introduction) {
		this.room_introduction = room_introduction;
	}

	@Override
	public String toString() {
		// Each field is wrapped in single quotes. A null field prints as the text null inside the
		// quotes.
		return "ApplyClassRoom{" +
				"room_name='" + room_name + '\'' +
				", room_subject='" + room_subject + '\'' +
				", room_introduction='" + room_introduction + '\'' +
				'}';
	}
}
