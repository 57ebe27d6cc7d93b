/*
 * Pairs a goods id with the img_image2 image string, holding only those two text fields.
 */
package com.quadator.tafb.po.shop;

public class TopImgData {

	private String img_image2;
	private String goods_id;

	public String getImg_image2() {
		return img_image2;
	}

	public void setImg_image2(String img_image2) {
		this.img_image2 = img_image2;
	}

	public String getGoods_id() {
		return goods_id;
	}

	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}
}
