/*
 * News list record filled from JSON; title and layer are the only fields that also have setters,
 * so callers can relabel an item or change its layer after parsing.
 */
package com.quadator.tafb.po.news;

public class NewsListitem {

	private int contentid;
	private int topicid;
	private String name;
	private String title;
	private String description;
	private String thumb;
	private String created;
	private int responses;
	private int layer;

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
	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public String getThumb() {
		return thumb;
	}

	public String getCreated() {
		return created;
	}

	public int getResponses() {
		return responses;
	}

	public int getLayer() {
		return layer;
	}
	/**
	 * layer is an int and stays 0 until it is parsed or set.
	 */
	public void setLayer(int layer) {
		this.layer = layer;
	}
}
