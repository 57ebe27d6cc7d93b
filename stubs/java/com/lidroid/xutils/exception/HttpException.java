// Stand-in for xUtils 2's HttpException: written from this app's calls.
package com.lidroid.xutils.exception;

/**
 * No exception code, unlike xUtils's HttpException, which has getExceptionCode().
 */
public class HttpException extends Exception {

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause.toString(), cause);
	}
}
