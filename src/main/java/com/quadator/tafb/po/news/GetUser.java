/*
 * Wraps a single data object as one User, null when absent.
 */
package com.quadator.tafb.po.news;

public class GetUser {

	private User data;

	public User getData() {
		return data;
	}
}
