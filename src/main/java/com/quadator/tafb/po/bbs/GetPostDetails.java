/*
 * Maps a data array to a list of PostDetails, null when absent.
 */
package com.quadator.tafb.po.bbs;

import java.util.List;

public class GetPostDetails {

	private List<PostDetails> data;

	public List<PostDetails> getData() {
		return data;
	}
}
