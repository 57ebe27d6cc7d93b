/*
 * A titled group that holds its own NewsListitem list, null when absent.
 */
package com.quadator.tafb.po.news;

import java.util.List;

public class SpecialItem {

	private String title;
	private List<NewsListitem> list;

	public String getTitle() {
		return title;
	}

	public List<NewsListitem> getList() {
		return list;
	}
}
