/*
 * One ad entry: gimage is appended to getPic to form the image address, and gcontent holds text.
 */
package com.quadator.tafb.po.group;

public class TopViewPagerData {

	private String gimage;
	private String gcontent;

	public String getGimage() {
		return gimage;
	}

	public String getGcontent() {
		return gcontent;
	}
}
