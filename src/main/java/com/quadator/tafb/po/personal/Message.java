/*
 * Read-only record of gtitle, gurl and content strings, each null when missing.
 */
package com.quadator.tafb.po.personal;

public class Message {

	private String gtitle;
	private String gurl;
	private String content;

	public String getGtitle() {
		return gtitle;
	}

	public String getGurl() {
		return gurl;
	}

	public String getContent() {
		return content;
	}
}
