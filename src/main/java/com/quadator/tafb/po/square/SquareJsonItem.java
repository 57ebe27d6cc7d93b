package com.quadator.tafb.po.square;

import java.util.List;

public class SquareJsonItem {

	private String result;
	private String errcode;
	private List<SquareItem> data;

	public String getResult() {
		return result;
	}

	public String getErrcode() {
		return errcode;
	}

	public List<SquareItem> getData() {
		return data;
	}
}
