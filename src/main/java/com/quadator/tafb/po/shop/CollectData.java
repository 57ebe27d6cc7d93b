/*
 * One entry in a list of collected goods: collect id and count, goods id, name, recommend flag,
 * image id, first image, and old and new prices.
 */
package com.quadator.tafb.po.shop;

public class CollectData {

	/**
	 * Every field is a String, including counts, prices and the recommend flag, so arithmetic or
	 * comparison needs parsing first.
	 */
	private String goods_ifrecommend;
	private String goods_id;
	/**
	 * collect_count is held as text, so it sorts lexically: "10" comes before "9" unless it is
	 * parsed.
	 */
	private String collect_count;
	private String goods_name;
	private String collect_id;
	/**
	 * Prices stay as the text they were set to, and no number conversion happens here, unlike
	 * Good, which keeps them as double.
	 */
	private String goods_newprice;
	private String goods_oldprice;
	private String img_image1;
	private String goods_imageid;

	public String getImg_image1() {
		return img_image1;
	}

	public void setImg_image1(String img_image1) {
		this.img_image1 = img_image1;
	}

	public String getGoods_newprice() {
		return goods_newprice;
	}

	public void setGoods_newprice(String goods_newprice) {
		this.goods_newprice = goods_newprice;
	}

	public String getGoods_oldprice() {
		return goods_oldprice;
	}

	public void setGoods_oldprice(String goods_oldprice) {
		this.goods_oldprice = goods_oldprice;
	}

	public String getGoods_imageid() {
		return goods_imageid;
	}

	public void setGoods_imageid(String goods_imageid) {
		this.goods_imageid = goods_imageid;
	}

	public String getCollect_id() {
		return collect_id;
	}

	public void setCollect_id(String collect_id) {
		this.collect_id = collect_id;
	}

	public String getGoods_id() {
		return goods_id;
	}

	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}

	public String getGoods_ifrecommend() {
		return goods_ifrecommend;
	}

	public void setGoods_ifrecommend(String goods_ifrecommend) {
		this.goods_ifrecommend = goods_ifrecommend;
	}

	public String getGoods_name() {
		return goods_name;
	}

	public void setGoods_name(String goods_name) {
		this.goods_name = goods_name;
	}

	public String getCollect_count() {
		return collect_count;
	}

	public void setCollect_count(String collect_count) {
		this.collect_count = collect_count;
	}

}
