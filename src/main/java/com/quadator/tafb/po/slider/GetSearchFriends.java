/*
 * Maps a data array to SearchFriend profiles; it is the list form of GetFriendInof.
 */
package com.quadator.tafb.po.slider;

import java.util.List;

public class GetSearchFriends {

	private List<SearchFriend> data;

	public List<SearchFriend> getData() {
		return data;
	}
}
