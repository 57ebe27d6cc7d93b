/*
 * Maps a data array to a list of MessageItem entries, null when absent.
 */
package com.quadator.tafb.po.slider;

import java.util.List;

public class GetChatList {

	private List<MessageItem> data;

	public List<MessageItem> getData() {
		return data;
	}
}
