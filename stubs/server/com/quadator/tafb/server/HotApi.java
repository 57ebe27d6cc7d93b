package com.quadator.tafb.server;

import static com.quadator.tafb.server.TafbServer.failed;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** The square (FindActivity): its link entries. The hot list itself reads NewsApi's getContent and getSlider. */
class HotApi {
	static void register(Map<String, TafbServer.Endpoint> routes) {
		routes.put("getPlaza", HotApi::getPlaza);
	}

	/** currPage (from 1), pageSize: data = that page of the square's entries [{title, img, link}], img a full address. */
	static JsonObject getPlaza(Req req, Store store) {
		int page = req.num("currPage", 0), size = req.num("pageSize", 0);
		if (page < 1 || size < 1) {
			JsonObject o = failed("currPage and pageSize are needed");
			o.addProperty("errcode", "p1001");
			return o;
		}
		JsonArray data = new JsonArray();
		for (JsonObject p : Store.page(store.all("plaza"), page, size)) {
			JsonObject item = Store.pick(p, "title", "img", "link");
			String img = Store.str(p, "img");
			if (img != null && !img.startsWith("http"))
				item.addProperty("img", System.getProperty("tafb.server") + "img/" + img);
			data.add(item);
		}
		return TafbServer.ok(data);
	}
}
