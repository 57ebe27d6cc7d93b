/*
 * Maps a data array to nested Data records that hold uid, username and status as strings; uid is a
 * String here, not an int as in GroupMember.
 */
package com.quadator.tafb.po.group;

import java.util.List;

public class JoinedGroupMemberData {

	private List<Data> data;

	public List<Data> getData() {
		return data;
	}

	public static class Data {

		private String uid;
		private String username;
		private String status;

		public String getUid() {
			return uid;
		}

		public String getUsername() {
			return username;
		}

		public String getStatus() {
			return status;
		}
	}
}
