/*
 * Holds only the id column, so each stored record carries nothing but its key.
 */
package com.quadator.tafb.po.bbs;

// Stored through the xUtils database layer: id is the autoincrement key, the other fields are columns.
public class UserIndecatorSave {

	private int id;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
}
