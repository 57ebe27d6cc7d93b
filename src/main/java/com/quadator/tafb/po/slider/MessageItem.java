/*
 * Chat entry made of an int authorid plus message and dateline strings; GetChatList holds these.
 */
package com.quadator.tafb.po.slider;

public class MessageItem {

	private int authorid;
	private String message;
	private String dateline;

	public int getAuthorid() {
		return authorid;
	}

	public String getMessage() {
		return message;
	}

	public String getDateline() {
		return dateline;
	}
}
