/*
 * Read-only record in which authorid and position are ints and the text fields, including
 * dateline, are strings; missing ints read as 0 and missing strings as null.
 */
package com.quadator.tafb.po.broad;

public class BroadDetails {

	private int authorid;
	private int position;
	private String subject;
	private String message;
	private String author;
	private String dateline;

	public int getAuthorid() {
		return authorid;
	}

	public int getPosition() {
		return position;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public String getAuthor() {
		return author;
	}

	public String getDateline() {
		return dateline;
	}
}
