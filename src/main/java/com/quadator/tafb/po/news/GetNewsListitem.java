/*
 * Maps a data array to a list of NewsListitem entries, null when absent.
 */
package com.quadator.tafb.po.news;

import java.util.List;

public class GetNewsListitem {

	private List<NewsListitem> data;

	public List<NewsListitem> getData() {
		return data;
	}
}
