/*
 * Holds one version record, pairing an add time string with an integer version number and a URL,
 * through plain getters and setters.
 */
package com.quadator.tafb.po.slider;

public class VersionMessage {
	private String addtime;

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	/**
	 * Reads as 0 until set, since it is a primitive int.
	 */
	private int versionnum;
	private String url;

	public int getVersionnum() {
		return versionnum;
	}

	public void setVersionnum(int versionnum) {
		this.versionnum = versionnum;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
