/*
 * One page of comments in data; totalPage and currentPage are ints that read as 0 when omitted.
 */
package com.quadator.tafb.po.news;

import java.util.List;

public class GetCommentsList {

	private List<CommentContent> data;
	private int totalPage;
	private int currentPage;

	public List<CommentContent> getData() {
		return data;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}
}
