/*
 * Maps a data array to GroupMember entries, whose uids are ints.
 */
package com.quadator.tafb.po.group;

import java.util.List;

public class GetGroupMember {

	private List<GroupMember> data;

	public List<GroupMember> getData() {
		return data;
	}
}
