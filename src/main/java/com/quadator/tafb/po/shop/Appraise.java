/*
 * Pairs a star string with an int size, which is 0 when absent.
 */
package com.quadator.tafb.po.shop;

public class Appraise {

	private String star;
	private int size;

	public String getStar() {
		return star;
	}

	public int getSize() {
		return size;
	}
}
