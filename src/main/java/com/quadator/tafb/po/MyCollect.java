/*
 * Record for a saved item holding a news name, thumbnail, topic and content ids, topic class,
 * description and title, all set and read through plain accessors.
 */
package com.quadator.tafb.po;

import com.lidroid.xutils.db.annotation.Id;

public class MyCollect {
	
	@Id
	private int id;
	private String newsname;
	private String thumb;
	/**
	 * topicid and contentid are ints, so an unset value reads as 0.
	 */
	private int topicid;
	private int contentid;
	private String topicclass;
	private String description;
	private String title;
	
	
	public String getNewsname() {
		return newsname;
	}
	public void setNewsname(String newsname) {
		this.newsname = newsname;
	}
	
	public String getThumb() {
		return thumb;
	}
	public void setThumb(String thumb) {
		this.thumb = thumb;
	}
	
	public int getTopicid() {
		return topicid;
	}
	public void setTopicid(int topicid) {
		this.topicid = topicid;
	}
	
	public int getContentid() {
		return contentid;
	}
	public void setContentid(int contentid) {
		this.contentid = contentid;
	}
	
	public String getTopicclass() {
		return topicclass;
	}
	public void setTopicclass(String topicclass) {
		this.topicclass = topicclass;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	

}
