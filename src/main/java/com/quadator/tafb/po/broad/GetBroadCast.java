/*
 * Maps a data array to a list of BroadItem entries, null when absent.
 */
package com.quadator.tafb.po.broad;

import java.util.List;

public class GetBroadCast {

	private List<BroadItem> data;

	public List<BroadItem> getData() {
		return data;
	}
}
