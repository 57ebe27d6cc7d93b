/*
 * Group record read by Group2Activity: name fills the list rows, fid is passed on as an extra, and
 * founderuid is compared as a string with the user's uid.
 */
package com.quadator.tafb.po.group;

public class GroupData {

	private String fid;
	private String name;
	private String description;
	private String banner;
	private int visible;
	private String founderuid;

	public String getFid() {
		return fid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getBanner() {
		return banner;
	}

	public int getVisible() {
		return visible;
	}

	public String getFounderuid() {
		return founderuid;
	}
}
