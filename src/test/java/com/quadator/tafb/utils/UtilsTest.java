/*
 * Plain JUnit tests of three utilities: RelativeDateFormat's wording of past times, MD5Encoder's
 * hashing, and how QuadatorConstant builds its urls from the tafb.server system property.
 */
package com.quadator.tafb.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;

import org.junit.Test;

public class UtilsTest {

	/**
	 * Formats a moment millis before now. The cases add one second past each boundary, so the gap
	 * between the two clock reads cannot drop a case below it.
	 */
	private static String ago(long millis) {
		return RelativeDateFormat.format(new Date(System.currentTimeMillis() - millis));
	}

	@Test
	public void relativeDatesAreWordedByTheirDistance() {
		long minute = 60 * 1000L, hour = 60 * minute, day = 24 * hour;
		assertEquals("刚刚", ago(30 * 1000L));
		assertEquals("5分钟前", ago(5 * minute + 1000));
		assertEquals("3小时前", ago(3 * hour + 1000));
		// Thirty hours, between one and two days, is worded "昨天" rather than as a count of days.
		assertEquals("昨天", ago(30 * hour));
		assertEquals("3天前", ago(3 * day + 1000));
		assertEquals("2月前", ago(61 * day));
		assertEquals("2年前", ago(800 * day));
	}

	@Test
	public void passwordIsSentAsLowercaseHexMd5() {
		// The expected value is the MD5 digest of "123456" written as 32 lowercase hex digits.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Encoder.ecode("123456"));
	}

	@Test
	public void everyUrlFollowsTheServerSetting() throws Exception {
		String before = System.getProperty("tafb.server");
		System.setProperty("tafb.server", "http://127.0.0.1:9123/");
		// A class loader of its own, so QuadatorConstant reads the setting afresh.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }, null)) {
			Class<?> c = loader.loadClass(QuadatorConstant.class.getName());
			assertEquals("http://127.0.0.1:9123/loginuser", c.getField("loginuser").get(null));
			assertEquals("http://127.0.0.1:9123/photo", c.getField("photo").get(null));
			// url has no trailing slash, while the endpoint fields keep the slash of the property
			// before their path.
			assertEquals("http://127.0.0.1:9123", c.getField("url").get(null));
		} finally {
			// Restores the earlier value, or clears the property if there was none, so other tests
			// are not affected.
			if (before == null) System.clearProperty("tafb.server"); else System.setProperty("tafb.server", before);
		}
	}
}
