/*
 * Read-only record with int contentid and topicid and string name, title, description and thumb:
 * the leading fields of NewsListitem, without created, responses or layer.
 */
package com.quadator.tafb.po.news;

public class MainSlider {

	private int contentid;
	private int topicid;
	private String name;
	private String title;
	private String description;
	private String thumb;

	public int getContentid() {
		return contentid;
	}

	public int getTopicid() {
		return topicid;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getThumb() {
		return thumb;
	}
}
