/*
 * Category pair in which cate_id is a String, not an int.
 */
package com.quadator.tafb.po.shop;

public class CateListData {

	private String cate_id;
	private String cate_name;

	public String getCate_id() {
		return cate_id;
	}

	public String getCate_name() {
		return cate_name;
	}
}
