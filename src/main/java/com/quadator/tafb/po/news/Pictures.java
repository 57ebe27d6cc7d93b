/*
 * One picture entry: an image string and its note, both null when absent.
 */
package com.quadator.tafb.po.news;

public class Pictures {

	private String image;
	private String note;

	public String getImage() {
		return image;
	}

	public String getNote() {
		return note;
	}
}
