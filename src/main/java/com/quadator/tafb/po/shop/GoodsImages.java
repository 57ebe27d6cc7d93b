/*
 * Holds an image id and up to five image strings, img_image1 to img_image5, each of which can
 * independently be null.
 */
package com.quadator.tafb.po.shop;

public class GoodsImages {

	/**
	 * img_image1 shares its name with fields in CollectData, GoodData and OrderData.
	 */
	private String img_image1;
	private String img_image4;
	private String img_image5;
	private String img_id;
	private String img_image3;
	private String img_image2;

	public String getImg_id() {
		return img_id;
	}

	public void setImg_id(String img_id) {
		this.img_id = img_id;
	}

	public String getImg_image1() {
		return img_image1;
	}

	public void setImg_image1(String img_image1) {
		this.img_image1 = img_image1;
	}

	public String getImg_image2() {
		return img_image2;
	}

	public void setImg_image2(String img_image2) {
		this.img_image2 = img_image2;
	}

	public String getImg_image3() {
		return img_image3;
	}

	public void setImg_image3(String img_image3) {
		this.img_image3 = img_image3;
	}

	public String getImg_image4() {
		return img_image4;
	}

	public void setImg_image4(String img_image4) {
		this.img_image4 = img_image4;
	}

	public String getImg_image5() {
		return img_image5;
	}

	public void setImg_image5(String img_image5) {
		this.img_image5 = img_image5;
	}
}
