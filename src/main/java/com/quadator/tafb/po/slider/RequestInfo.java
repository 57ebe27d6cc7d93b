/*
 * Read-only request record that names two users, uid with username and authorid with author, plus
 * type and note strings, an int category, a dateline string and an int msgsize. Missing ints read
 * as 0 and missing strings as null.
 */
package com.quadator.tafb.po.slider;

public class RequestInfo {

	private int id;
	private String type;
	private int category;
	private int uid;
	private String username;
	private String author;
	private int authorid;
	private String note;
	private String dateline;
	private int msgsize;

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public int getCategory() {
		return category;
	}

	public int getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getAuthor() {
		return author;
	}

	public int getAuthorid() {
		return authorid;
	}

	public String getNote() {
		return note;
	}

	public String getDateline() {
		return dateline;
	}

	public int getMsgsize() {
		return msgsize;
	}
}
