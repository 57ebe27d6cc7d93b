/*
 * Read-only user record with two int ids, ctuserid and dzuserid; the latter has the same name as
 * the SharedPreferences key Group2Activity reads, and gender and state are ints.
 */
package com.quadator.tafb.po.news;

public class User {

	private int ctuserid;
	private int dzuserid;
	private String username;
	private String phone;
	private String realname;
	private int gender;
	private int state;

	public int getCtuserid() {
		return ctuserid;
	}

	public int getDzuserid() {
		return dzuserid;
	}

	public String getUsername() {
		return username;
	}

	public String getPhone() {
		return phone;
	}

	public String getRealname() {
		return realname;
	}

	public int getGender() {
		return gender;
	}

	public int getState() {
		return state;
	}
}
