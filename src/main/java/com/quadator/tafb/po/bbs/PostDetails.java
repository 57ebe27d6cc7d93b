/*
 * Read-only post record with author and numeric authorid; dateline and message are strings, and
 * the int first defaults to 0 when missing.
 */
package com.quadator.tafb.po.bbs;

public class PostDetails {

	private String author;
	private int authorid;
	private String dateline;
	private String message;
	private int first;

	public String getAuthor() {
		return author;
	}

	public int getAuthorid() {
		return authorid;
	}

	public String getDateline() {
		return dateline;
	}

	public String getMessage() {
		return message;
	}

	public int getFirst() {
		return first;
	}
}
