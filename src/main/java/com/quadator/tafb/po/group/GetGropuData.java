/*
 * Maps a data array straight to GroupData entries, unlike the nested object in GetJoinGroup.
 */
package com.quadator.tafb.po.group;

import java.util.List;

public class GetGropuData {

	private List<GroupData> data;

	public List<GroupData> getData() {
		return data;
	}
}
