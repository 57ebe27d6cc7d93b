/*
 * Read-only record in which every field is a String, including tid and replies, so callers must
 * parse them before any numeric use.
 */
package com.quadator.tafb.po.group;

public class GroupInfo {

	private String tid;
	private String subject;
	private String dateline;
	private String author;
	private String replies;

	public String getTid() {
		return tid;
	}

	public String getSubject() {
		return subject;
	}

	public String getDateline() {
		return dateline;
	}

	public String getAuthor() {
		return author;
	}

	public String getReplies() {
		return replies;
	}
}
