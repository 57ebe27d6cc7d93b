/*
 * Wraps a single data object of the nested Data type, not a list.
 */
package com.quadator.tafb.po.news;

public class GetNewsDetails {

	private Data data;

	public Data getData() {
		return data;
	}

	/**
	 * Holds url, source, title and content as strings, and responses and allowcomment as ints that
	 * read as 0 when missing.
	 */
	public static class Data {

		private String url;
		private String source;
		private int responses;
		private String title;
		private String content;
		private int allowcomment;

		public String getUrl() {
			return url;
		}

		public String getSource() {
			return source;
		}

		public int getResponses() {
			return responses;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}

		public int getAllowcomment() {
			return allowcomment;
		}
	}
}
