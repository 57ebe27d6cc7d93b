package com.quadator.tafb.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request's fields: the query string, then a form body (UTF-8); a repeated field keeps its last value. */
public class Req {
	public final String path;
	public final Map<String, String> fields = new LinkedHashMap<>();

	Req(String path, String query, String body) {
		this.path = path;
		add(query);
		add(body);
	}

	private void add(String form) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** The field, or null when not sent. */
	public String str(String key) {
		return fields.get(key);
	}

	/** The text is missing or only spaces. */
	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** The field as an int, or def when not sent or not a number. */
	public int num(String key, int def) {
		try {
			return Integer.parseInt(fields.get(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
}
