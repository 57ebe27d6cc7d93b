/*
 * Wraps a single data object as one VersionMessage, null when absent.
 */
package com.quadator.tafb.po.slider;

public class GetVersionMessage {

	private VersionMessage data;

	public VersionMessage getData() {
		return data;
	}
}
