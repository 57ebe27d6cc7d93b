/*
 * Square entry of title, img and link strings, each null when missing.
 */
package com.quadator.tafb.po.square;

public class SquareItem {

	private String title;
	private String img;
	private String link;

	public String getTitle() {
		return title;
	}

	public String getImg() {
		return img;
	}

	public String getLink() {
		return link;
	}
}
