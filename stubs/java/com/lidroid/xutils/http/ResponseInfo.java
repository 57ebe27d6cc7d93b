// Stand-in for xUtils 2's ResponseInfo: written from this app's calls (only the result field is read).
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	/**
	 * Only the result; xUtils's ResponseInfo also carries the status code.
	 */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
