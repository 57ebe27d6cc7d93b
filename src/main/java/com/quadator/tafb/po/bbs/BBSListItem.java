/*
 * One entry of a BBS thread list: author, subject, dateline and image text, plus numeric ids, a
 * reply count, and attachment and type values, with plain accessors.
 */
package com.quadator.tafb.po.bbs;

public class BBSListItem {
	/**
	 * Stored as an int rather than a boolean, so the meaning of its values is set by whatever
	 * fills it.
	 */
	private int attachment;
	private String img;
	/**
	 * The dateline is kept as raw text, and this class does no parsing or formatting of it.
	 */
	private String dateline;
	private String author;
	private String subject;
	private int mtid;
	/**
	 * Numeric fields default to 0 when never set, which reads the same as a real zero.
	 */
	private int replies;
	private int tid;
	private int collectid;
	private int type;

	public int getAttachment() {
		return attachment;
	}

	public void setAttachment(int attachment) {
		this.attachment = attachment;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getMtid() {
		return mtid;
	}

	public void setMtid(int mtid) {
		this.mtid = mtid;
	}

	public int getReplies() {
		return replies;
	}

	public void setReplies(int replies) {
		this.replies = replies;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getCollectid() {
		return collectid;
	}

	public void setCollectid(int collectid) {
		this.collectid = collectid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	

}
