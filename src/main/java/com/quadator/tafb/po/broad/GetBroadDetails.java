/*
 * Maps a data array to a list of BroadDetails entries, null when absent.
 */
package com.quadator.tafb.po.broad;

import java.util.List;

public class GetBroadDetails {

	private List<BroadDetails> data;

	public List<BroadDetails> getData() {
		return data;
	}
}
