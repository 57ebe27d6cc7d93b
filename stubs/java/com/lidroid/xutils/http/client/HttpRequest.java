// Stand-in for xUtils 2's HttpRequest: written from this app's calls (only its HttpMethod enum is used).
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		/**
		 * Only GET and POST; xUtils's HttpMethod has more, such as PUT and DELETE.
		 */
		GET, POST
	}
}
