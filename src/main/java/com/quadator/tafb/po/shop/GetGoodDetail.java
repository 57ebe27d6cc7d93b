/*
 * Wraps a single data object as one GetGood, null when absent.
 */
package com.quadator.tafb.po.shop;

public class GetGoodDetail {

	private GetGood data;

	public GetGood getData() {
		return data;
	}
}
