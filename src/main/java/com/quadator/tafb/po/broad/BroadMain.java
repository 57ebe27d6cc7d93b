/*
 * Read-only record keyed by an int tid, with authorid, author, subject, message and dateline;
 * unlike BroadDetails it has no position field.
 */
package com.quadator.tafb.po.broad;

public class BroadMain {

	private int tid;
	private int authorid;
	private String author;
	private String subject;
	private String message;
	private String dateline;

	public int getTid() {
		return tid;
	}

	public int getAuthorid() {
		return authorid;
	}

	public String getAuthor() {
		return author;
	}

	public String getSubject() {
		return subject;
	}

	public String getMessage() {
		return message;
	}

	public String getDateline() {
		return dateline;
	}
}
