/*
 * Wraps one data object that describes a picture set with its nested list of Pictures.
 */
package com.quadator.tafb.po.news;

import java.util.List;

public class GetNewsPictures {

	private Data data;

	public Data getData() {
		return data;
	}

	public static class Data {

		private String url;
		private int responses;
		private String title;
		private List<Pictures> picture;
		/**
		 * Read from JSON on its own, so it need not equal picture.size(); a missing picture key
		 * leaves that list null.
		 */
		private int total;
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

		public List<Pictures> getPicture() {
			return picture;
		}

		public int getTotal() {
			return total;
		}

		public int getAllowcomment() {
			return allowcomment;
		}
	}
}
