/*
 * One goods row as shown in a list: ids, name, introduction, datetime, recommend flag, first
 * image, collect number, distance, business coordinates and both prices, all as strings.
 */
package com.quadator.tafb.po.shop;

public class GoodData {

	private String goods_id;
	private String goods_ifrecommend;
	/**
	 * collnum is text, so it must be parsed to an int before adding or comparing.
	 */
	private String collnum;
	/**
	 * distance is text held beside busi_lat and busi_lon. This class computes nothing from the
	 * coordinates, so the three are independent values.
	 */
	private String distance;
	private String busi_lon;
	private String busi_lat;
	private String img_image1;
	private String goods_name;
	private String goods_introduct;
	private String goods_datetime;
	/**
	 * Prices are strings here while Good stores doubles, so moving a price between the two classes
	 * needs an explicit conversion such as Double.parseDouble or String.valueOf.
	 */
	private String goods_newprice;
	private String goods_oldprice;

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

	public String getCollnum() {
		return collnum;
	}

	public void setCollnum(String collnum) {
		this.collnum = collnum;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getImg_image1() {
		return img_image1;
	}

	public void setImg_image1(String img_image1) {
		this.img_image1 = img_image1;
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

	public String getBusi_lat() {
		return busi_lat;
	}

	public void setBusi_lat(String busi_lat) {
		this.busi_lat = busi_lat;
	}

	public String getGoods_name() {
		return goods_name;
	}

	public void setGoods_name(String goods_name) {
		this.goods_name = goods_name;
	}

	public String getGoods_introduct() {
		return goods_introduct;
	}

	public void setGoods_introduct(String goods_introduct) {
		this.goods_introduct = goods_introduct;
	}

	public String getBusi_lon() {
		return busi_lon;
	}

	public void setBusi_lon(String busi_lon) {
		this.busi_lon = busi_lon;
	}

	public String getGoods_datetime() {
		return goods_datetime;
	}

	public void setGoods_datetime(String goods_datetime) {
		this.goods_datetime = goods_datetime;
	}
}
