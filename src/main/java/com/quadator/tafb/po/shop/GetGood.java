/*
 * Wraps a single Good under the property name goods.
 */
package com.quadator.tafb.po.shop;

public class GetGood {
	private Good goods;

	public Good getGoods() {
		return goods;
	}

	public void setGoods(Good goods) {
		this.goods = goods;
	}
}
