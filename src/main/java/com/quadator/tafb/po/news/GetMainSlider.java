/*
 * Maps a data array to a list of MainSlider entries, null when absent.
 */
package com.quadator.tafb.po.news;

import java.util.List;

public class GetMainSlider {

	private List<MainSlider> data;

	public List<MainSlider> getData() {
		return data;
	}
}
