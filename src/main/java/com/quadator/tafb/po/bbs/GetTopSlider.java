/*
 * Maps a data array to a list of TopSlider entries, null when absent.
 */
package com.quadator.tafb.po.bbs;

import java.util.List;

public class GetTopSlider {

	private List<TopSlider> data;

	public List<TopSlider> getData() {
		return data;
	}
}
