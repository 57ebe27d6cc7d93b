// Stand-in for xUtils 2's DbException: written from this app's calls.
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(String message) {
		super(message);
	}

	/**
	 * A null cause throws NullPointerException here, unlike xUtils's DbException, which accepts
	 * it.
	 */
	public DbException(Throwable cause) {
		super(cause.toString(), cause);
	}
}
