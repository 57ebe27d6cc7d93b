// Stand-in for xUtils 2's RequestParams: written from this app's calls (string form fields; a repeated key is kept as often as added).
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds string fields only, unlike xUtils's RequestParams, which also takes files, headers and a
 * charset.
 */
public class RequestParams {

	private final List<String[]> bodyParams = new ArrayList<String[]>();
	private final List<String[]> queryParams = new ArrayList<String[]>();

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	public void addQueryStringParameter(String name, String value) {
		queryParams.add(new String[] { name, value });
	}

	/** The body fields, application/x-www-form-urlencoded in UTF-8, in the order added. */
	public String bodyToString() {
		// xUtils's RequestParams has no bodyToString or queryToString.
		return encode(bodyParams);
	}

	/** The query fields, encoded the same way. */
	public String queryToString() {
		return encode(queryParams);
	}

	private static String encode(List<String[]> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (String[] p : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=');
				if (p[1] != null) {
					sb.append(URLEncoder.encode(p[1], "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
