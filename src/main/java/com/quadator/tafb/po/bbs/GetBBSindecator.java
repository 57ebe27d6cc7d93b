/*
 * Maps a JSON data array to BBSindecator entries; null when the key is absent.
 */
package com.quadator.tafb.po.bbs;

import java.util.List;

public class GetBBSindecator {

	private List<BBSindecator> data;

	public List<BBSindecator> getData() {
		return data;
	}
}
