/*
 * Read-only profile record, used as the element of both GetSearchFriends and GetFriendInof. Only
 * uid and status are ints; gender is a String here, unlike the int gender in User, so comparisons
 * must use string values. Every other profile field is a string that stays null when the JSON
 * omits it.
 */
package com.quadator.tafb.po.slider;

public class SearchFriend {

	private int uid;
	private String username;
	private String gender;
	private int status;
	private String zodiac;
	private String constellation;
	private String residecity;
	private String email;
	private String occupation;
	private String lookingfor;
	private String qq;
	private String bio;

	public int getUid() {
		return uid;
	}

	public String getUsername() {
		return username;
	}

	public String getGender() {
		return gender;
	}

	public int getStatus() {
		return status;
	}

	public String getZodiac() {
		return zodiac;
	}

	public String getConstellation() {
		return constellation;
	}

	public String getResidecity() {
		return residecity;
	}

	public String getEmail() {
		return email;
	}

	public String getOccupation() {
		return occupation;
	}

	public String getLookingfor() {
		return lookingfor;
	}

	public String getQq() {
		return qq;
	}

	public String getBio() {
		return bio;
	}
}
