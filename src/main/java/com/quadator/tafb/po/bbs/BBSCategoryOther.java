/*
 * Forum category record of mfid and name, with setters on every field so rows can be built in code
 * as well as loaded from storage.
 */
package com.quadator.tafb.po.bbs;

// Stored through the xUtils database layer: id is the autoincrement key, the other fields are columns.
public class BBSCategoryOther {

	private int id;
	private int mfid;
	private String name;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public int getMfid() {
		return mfid;
	}
	public void setMfid(int mfid) {
		this.mfid = mfid;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
