package com.quadator.tafb.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/** Parses "yyyy-MM-dd HH:mm:ss" (or a bare "yyyy-MM-dd"); null when it is neither. */
	public static Date StringToDate(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(date);
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date);
			} catch (ParseException e2) {
				e2.printStackTrace();
				return null;
			}
		}
	}
}
