/*
 * Friend record of fuid and fusername with setters; the same class is the element type of
 * GetFriends, so one shape serves both parsed lists and stored rows.
 */
package com.quadator.tafb.po.slider;

// Stored through the xUtils database layer: id is the autoincrement key, the other fields are columns.
public class Friend {

	private int id;
	private int fuid;
	private String fusername;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public int getFuid() {
		return fuid;
	}
	public void setFuid(int fuid) {
		this.fuid = fuid;
	}

	public String getFusername() {
		return fusername;
	}
	public void setFusername(String fusername) {
		this.fusername = fusername;
	}
}
