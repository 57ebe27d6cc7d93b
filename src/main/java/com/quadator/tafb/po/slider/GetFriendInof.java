/*
 * Wraps a single SearchFriend object, unlike the list in GetSearchFriends.
 */
package com.quadator.tafb.po.slider;

public class GetFriendInof {

	private SearchFriend data;

	public SearchFriend getData() {
		return data;
	}
}
