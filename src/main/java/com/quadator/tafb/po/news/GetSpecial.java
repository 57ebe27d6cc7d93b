/*
 * Maps a data array to SpecialItem groups, each of which carries its own list.
 */
package com.quadator.tafb.po.news;

import java.util.List;

public class GetSpecial {

	private List<SpecialItem> data;

	public List<SpecialItem> getData() {
		return data;
	}
}
