/*
 * Describes one business by name, address, phone, id and map coordinates, all as strings with
 * plain accessors.
 */
package com.quadator.tafb.po.shop;

public class Business {

	private String busi_address;
	private String busi_phone;
	private String busi_name;
	/**
	 * Latitude and longitude are text, so callers must parse them before any map or distance math,
	 * because no parsing or range check happens here.
	 */
	private String busi_lat;
	private String busi_lon;
	/**
	 * The id is a string as well, so comparisons need equals rather than ==.
	 */
	private String busi_id;

	public String getBusi_address() {
		return busi_address;
	}

	public void setBusi_address(String busi_address) {
		this.busi_address = busi_address;
	}

	public String getBusi_phone() {
		return busi_phone;
	}

	public void setBusi_phone(String busi_phone) {
		this.busi_phone = busi_phone;
	}

	public String getBusi_name() {
		return busi_name;
	}

	public void setBusi_name(String busi_name) {
		this.busi_name = busi_name;
	}

	public String getBusi_lat() {
		return busi_lat;
	}

	public void setBusi_lat(String busi_lat) {
		this.busi_lat = busi_lat;
	}

	public String getBusi_lon() {
		return busi_lon;
	}

	public void setBusi_lon(String busi_lon) {
		this.busi_lon = busi_lon;
	}

	public String getBusi_id() {
		return busi_id;
	}

	public void setBusi_id(String busi_id) {
		this.busi_id = busi_id;
	}
}
