/*
 * Pairs a datetime string with an int totalScore, which is 0 when absent.
 */
package com.quadator.tafb.po.personal;

public class TimeLineData {

	private String datetime;
	private int totalScore;

	public String getDatetime() {
		return datetime;
	}

	public int getTotalScore() {
		return totalScore;
	}
}
