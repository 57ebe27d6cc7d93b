/*
 * Member record with an int uid, unlike the string uid in JoinedGroupMemberData.
 */
package com.quadator.tafb.po.group;

public class GroupMember {

	private int uid;
	private String username;

	public int getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}
}
