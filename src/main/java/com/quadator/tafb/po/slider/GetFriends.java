/*
 * Maps a data array to Friend records, the same class that is used for storage.
 */
package com.quadator.tafb.po.slider;

import java.util.List;

public class GetFriends {

	private List<Friend> data;

	public List<Friend> getData() {
		return data;
	}
}
