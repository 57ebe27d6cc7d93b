/*
 * Wraps a single data object as one BBSindecatorLogin, not a list.
 */
package com.quadator.tafb.po.bbs;

public class GetBBSindecatorLogin {

	private BBSindecatorLogin data;

	public BBSindecatorLogin getData() {
		return data;
	}
}
