/*
 * Shares the CategoryAll shape; being its own class, its records are stored and queried apart from
 * CategoryLoginOther and the others.
 */
package com.quadator.tafb.po.news;

// Stored through the xUtils database layer: id is the autoincrement key, the other fields are columns.
public class CategoryLoginSave {

	private int id;
	private int catid;
	private String catname;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public int getCatid() {
		return catid;
	}
	public void setCatid(int catid) {
		this.catid = catid;
	}

	public String getCatname() {
		return catname;
	}
	public void setCatname(String catname) {
		this.catname = catname;
	}
}
