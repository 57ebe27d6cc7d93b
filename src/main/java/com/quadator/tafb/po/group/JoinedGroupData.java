/*
 * Maps a data array to a list of GroupInfo records, null when absent.
 */
package com.quadator.tafb.po.group;

import java.util.List;

public class JoinedGroupData {

	private List<GroupInfo> data;

	public List<GroupInfo> getData() {
		return data;
	}
}
