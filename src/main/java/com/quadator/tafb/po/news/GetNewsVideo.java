/*
 * Wraps one data object of url, title, responses and allowcomment: the GetNewsDetails shape
 * without source or content.
 */
package com.quadator.tafb.po.news;

public class GetNewsVideo {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {

		private String url;
		private int responses;
		private String title;
		private int allowcomment;

		public String getUrl() {
			return url;
		}

		public int getResponses() {
			return responses;
		}

		public String getTitle() {
			return title;
		}

		public int getAllowcomment() {
			return allowcomment;
		}
	}
}
