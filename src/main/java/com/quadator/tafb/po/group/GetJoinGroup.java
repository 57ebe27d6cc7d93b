/*
 * Wraps one data object; Group2Activity reads its save list to get the user's groups.
 */
package com.quadator.tafb.po.group;

public class GetJoinGroup {

	private JoinGroupData data;

	public JoinGroupData getData() {
		return data;
	}
}
