/*
 * Read-only mfid and name pair, set only by reflective binding such as Gson.
 */
package com.quadator.tafb.po.bbs;

public class BBSindecator {

	private int mfid;
	private String name;

	public int getMfid() {
		return mfid;
	}

	public String getName() {
		return name;
	}
}
