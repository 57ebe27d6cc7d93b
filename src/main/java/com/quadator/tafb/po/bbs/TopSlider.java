/*
 * Read-only record with attachment, subject, dateline and author as strings; mtid is the only
 * numeric field and defaults to 0 when absent.
 */
package com.quadator.tafb.po.bbs;

public class TopSlider {

	private String attachment;
	private String subject;
	private int mtid;
	private String dateline;
	private String author;

	public String getAttachment() {
		return attachment;
	}

	public String getSubject() {
		return subject;
	}

	public int getMtid() {
		return mtid;
	}

	public String getDateline() {
		return dateline;
	}

	public String getAuthor() {
		return author;
	}
}
