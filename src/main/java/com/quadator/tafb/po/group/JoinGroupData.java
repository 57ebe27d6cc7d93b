/*
 * Holds two GroupData lists, other and save. The setters keep the passed list itself, so later
 * changes to that list show through.
 */
package com.quadator.tafb.po.group;

import java.util.List;

public class JoinGroupData {
	private List<GroupData> other;
	private List<GroupData> save;
	public List<GroupData> getOther() {
		return other;
	}
	public void setOther(List<GroupData> other) {
		this.other = other;
	}
	public List<GroupData> getSave() {
		return save;
	}
	public void setSave(List<GroupData> save) {
		this.save = save;
	}
	
	

}
