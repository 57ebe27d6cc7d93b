/*
 * One order row: order id, count and state, together with the ordered goods' id, name, image id,
 * first image, recommend flag and both prices.
 */
package com.quadator.tafb.po.shop;

public class OrderData {

	private String goods_ifrecommend;
	private String order_id;
	/**
	 * order_count is a String, so totals such as count times price need parsing: "2" and "9.5"
	 * give 19.0 only after Double.parseDouble on both.
	 */
	private String order_count;
	/**
	 * order_state is free text, and this class defines no state values or transitions.
	 */
	private String order_state;
	private String goods_name;
	private String goods_newprice;
	private String goods_oldprice;
	private String img_image1;
	private String goods_imageid;
	private String goods_id;

	/**
	 * The accessors are not in field order: the goods_id getter and setter sit between the
	 * goods_name getter and setter.
	 */
	public String getGoods_name() {
		return goods_name;
	}

	public String getGoods_id() {
		return goods_id;
	}

	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}

	public void setGoods_name(String goods_name) {
		this.goods_name = goods_name;
	}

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

	public String getOrder_state() {
		return order_state;
	}

	public void setOrder_state(String order_state) {
		this.order_state = order_state;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public String getGoods_ifrecommend() {
		return goods_ifrecommend;
	}

	public void setGoods_ifrecommend(String goods_ifrecommend) {
		this.goods_ifrecommend = goods_ifrecommend;
	}

	public String getOrder_count() {
		return order_count;
	}

	public void setOrder_count(String order_count) {
		this.order_count = order_count;
	}
}
