/*
 * Read-only comment record in which every field is a String, including the created and
 * appraise_datetime times; the appraise fields are null when the JSON lacks them.
 */
package com.quadator.tafb.po.news;

public class CommentContent {

	private String content;
	private String username;
	private String created;
	private String appraise_content;
	private String appraise_datetime;

	public String getContent() {
		return content;
	}

	public String getUsername() {
		return username;
	}

	public String getCreated() {
		return created;
	}

	public String getAppraise_content() {
		return appraise_content;
	}

	public String getAppraise_datetime() {
		return appraise_datetime;
	}
}
