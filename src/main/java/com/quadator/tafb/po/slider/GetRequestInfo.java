/*
 * Maps a data array to a list of RequestInfo entries, null when absent.
 */
package com.quadator.tafb.po.slider;

import java.util.List;

public class GetRequestInfo {

	private List<RequestInfo> data;

	public List<RequestInfo> getData() {
		return data;
	}
}
