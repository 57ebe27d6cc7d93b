/*
 * Groups one BroadTitle with one BroadMain, and both stay null until their setters run.
 */
package com.quadator.tafb.po.broad;

public class BroadItem {
	
	private BroadTitle title;
	private BroadMain main;
	public BroadTitle getTitle() {
		return title;
	}
	public void setTitle(BroadTitle title) {
		this.title = title;
	}
	public BroadMain getMain() {
		return main;
	}
	public void setMain(BroadMain main) {
		this.main = main;
	}
	
	

}
