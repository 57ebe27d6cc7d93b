/*
 * Maps a JSON data array to BBSListItem entries; null when the key is absent.
 */
package com.quadator.tafb.po.bbs;

import java.util.List;

public class GetBBSList {

	private List<BBSListItem> data;

	public List<BBSListItem> getData() {
		return data;
	}
}
