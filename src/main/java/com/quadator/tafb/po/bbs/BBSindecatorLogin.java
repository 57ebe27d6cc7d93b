/*
 * Pairs two BBSindecator lists, other and save, in the same shape as DataList, and stores and
 * returns the given list references as they are.
 */
package com.quadator.tafb.po.bbs;

import java.util.List;

public class BBSindecatorLogin {
	private List<BBSindecator> other;
	private List<BBSindecator> save;

	public List<BBSindecator> getOther() {
		return other;
	}

	public void setOther(List<BBSindecator> other) {
		this.other = other;
	}

	public List<BBSindecator> getSave() {
		return save;
	}

	public void setSave(List<BBSindecator> save) {
		this.save = save;
	}

}
