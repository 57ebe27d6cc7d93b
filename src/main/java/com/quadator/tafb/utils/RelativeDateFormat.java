package com.quadator.tafb.utils;

import java.util.Date;

/** Says how long ago a date was, in Chinese: 刚刚, N分钟前, N小时前, 昨天, N天前, N月前, N年前. */
public class RelativeDateFormat {
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	private static final long MONTH = 30 * DAY;
	private static final long YEAR = 365 * DAY;

	public static String format(Date date) {
		long delta = System.currentTimeMillis() - date.getTime();
		if (delta < MINUTE) {
			return "刚刚";
		}
		if (delta < HOUR) {
			return delta / MINUTE + "分钟前";
		}
		if (delta < DAY) {
			return delta / HOUR + "小时前";
		}
		if (delta < 2 * DAY) {
			return "昨天";
		}
		if (delta < MONTH) {
			return delta / DAY + "天前";
		}
		if (delta < YEAR) {
			return delta / MONTH + "月前";
		}
		return delta / YEAR + "年前";
	}
}
