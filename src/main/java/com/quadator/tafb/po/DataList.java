/*
 * Holds two lists of DataItem, named other and save, behind plain getters and setters that do no
 * copying or null checks.
 */
package com.quadator.tafb.po;

import java.util.ArrayList;

public class DataList {
	private ArrayList<DataItem> other;
	private ArrayList<DataItem> save;

	public ArrayList<DataItem> getOther() {
		return other;
	}

	public void setOther(ArrayList<DataItem> other) {
		this.other = other;
	}

	public ArrayList<DataItem> getSave() {
		return save;
	}

	public void setSave(ArrayList<DataItem> save) {
		this.save = save;
	}

}
