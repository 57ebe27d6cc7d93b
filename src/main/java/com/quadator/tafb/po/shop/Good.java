/*
 * Full detail of one goods item. It holds text fields for name, introduction, notes, package,
 * attention, support and type, two double prices, a collect state, and nested GoodsImages,
 * Business and Appraise objects. The nested objects are held by reference and start null until
 * set, so code reading getBusiness, getImages or getAppraise must allow for null. goods_businessid
 * is a separate string id kept next to the nested Business object.
 */
package com.quadator.tafb.po.shop;

public class Good {

	/**
	 * The recommend flag is a String, so a check must compare text rather than a boolean.
	 */
	private String goods_ifrecommend;
	private GoodsImages images;
	private String goods_introduct;
	private String goods_support;
	/**
	 * collect_state is free text, and this class gives no meaning to its values.
	 */
	private String collect_state;
	/**
	 * Prices are doubles here, unlike the String prices in GoodData, CollectData and OrderData. An
	 * unset price reads 0.0, and binary floating point means values such as 0.1 are not stored
	 * exactly.
	 */
	private double goods_oldprice;
	private Business business;
	private String goods_notes;
	private Appraise appraise;
	private String goods_id;
	private String goods_type;
	private double goods_newprice;
	private String goods_attention;
	private String goods_package;
	/**
	 * goods_datetime is stored as the given text and is never parsed here.
	 */
	private String goods_datetime;
	private String goods_name;
	/**
	 * goods_imageid is a plain string held apart from the nested images object, and nothing here
	 * links the two.
	 */
	private String goods_imageid;
	private String goods_businessid;

	public double getGoods_newprice() {
		return goods_newprice;
	}

	public void setGoods_newprice(double goods_newprice) {
		this.goods_newprice = goods_newprice;
	}

	public String getGoods_imageid() {
		return goods_imageid;
	}

	public void setGoods_imageid(String goods_imageid) {
		this.goods_imageid = goods_imageid;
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

	public String getGoods_introduct() {
		return goods_introduct;
	}

	public void setGoods_introduct(String goods_introduct) {
		this.goods_introduct = goods_introduct;
	}

	public Business getBusiness() {
		return business;
	}

	public void setBusiness(Business business) {
		this.business = business;
	}

	public String getGoods_datetime() {
		return goods_datetime;
	}

	public void setGoods_datetime(String goods_datetime) {
		this.goods_datetime = goods_datetime;
	}

	public String getGoods_support() {
		return goods_support;
	}

	public void setGoods_support(String goods_support) {
		this.goods_support = goods_support;
	}

	public double getGoods_oldprice() {
		return goods_oldprice;
	}

	public void setGoods_oldprice(double goods_oldprice) {
		this.goods_oldprice = goods_oldprice;
	}

	public String getGoods_notes() {
		return goods_notes;
	}

	public void setGoods_notes(String goods_notes) {
		this.goods_notes = goods_notes;
	}

	public String getGoods_id() {
		return goods_id;
	}

	public void setGoods_id(String goods_id) {
		this.goods_id = goods_id;
	}

	public String getGoods_type() {
		return goods_type;
	}

	public void setGoods_type(String goods_type) {
		this.goods_type = goods_type;
	}

	public GoodsImages getImages() {
		return images;
	}

	public void setImages(GoodsImages images) {
		this.images = images;
	}

	public String getGoods_attention() {
		return goods_attention;
	}

	public void setGoods_attention(String goods_attention) {
		this.goods_attention = goods_attention;
	}

	public String getGoods_businessid() {
		return goods_businessid;
	}

	public void setGoods_businessid(String goods_businessid) {
		this.goods_businessid = goods_businessid;
	}

	public String getGoods_package() {
		return goods_package;
	}

	public void setGoods_package(String goods_package) {
		this.goods_package = goods_package;
	}

	public Appraise getAppraise() {
		return appraise;
	}

	public void setAppraise(Appraise appraise) {
		this.appraise = appraise;
	}

	public String getCollect_state() {
		return collect_state;
	}

	public void setCollect_state(String collect_state) {
		this.collect_state = collect_state;
	}
}
