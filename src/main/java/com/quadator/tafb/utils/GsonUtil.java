package com.quadator.tafb.utils;

import com.google.gson.Gson;

public class GsonUtil {

	public static <T> T GsonToObject(String json, Class<T> cls) {
		return new Gson().fromJson(json, cls);
	}
}
