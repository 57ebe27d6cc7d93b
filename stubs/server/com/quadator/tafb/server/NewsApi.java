package com.quadator.tafb.server;

import static com.quadator.tafb.server.TafbServer.failed;
import static com.quadator.tafb.server.TafbServer.ok;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** News: categories, a category's news pages and slider (NewsMainActivity, NewsItemFragment). */
class NewsApi {
	static void register(Map<String, TafbServer.Endpoint> routes) {
		routes.put("getAllCategory", NewsApi::getAllCategory);
		routes.put("getCategory", NewsApi::getCategory);
		routes.put("getContent", NewsApi::getContent);
		routes.put("getSlider", NewsApi::getSlider);
	}

	/** data: [{catid, catname}] of every category. */
	static JsonObject getAllCategory(Req req, Store store) {
		JsonArray data = new JsonArray();
		for (JsonObject c : store.all("categories"))
			data.add(Store.pick(c, "catid", "catname"));
		return ok(data);
	}

	/** userid = ctuserid; data: {save: the user's chosen categories in order, other: the rest}. */
	static JsonObject getCategory(Req req, Store store) {
		JsonObject user = store.find("users", "ctuserid", req.str("userid"));
		if (user == null)
			return failed("no such user");
		JsonArray save = new JsonArray();
		JsonArray other = new JsonArray();
		Set<String> chosen = new HashSet<>();
		if (user.has("catids"))
			for (JsonElement catid : user.getAsJsonArray("catids")) {
				JsonObject c = store.find("categories", "catid", catid.getAsString());
				if (c != null && chosen.add(catid.getAsString()))
					save.add(Store.pick(c, "catid", "catname"));
			}
		for (JsonObject c : store.all("categories"))
			if (!chosen.contains(Store.str(c, "catid")))
				other.add(Store.pick(c, "catid", "catname"));
		JsonObject data = new JsonObject();
		data.add("save", save);
		data.add("other", other);
		return ok(data);
	}

	/** catid, currPage (from 1), pageSize: data = that page of the category's news, newest first; [] past the end. */
	static JsonObject getContent(Req req, Store store) {
		List<JsonObject> news = Store.newestFirst(store.where("news", "catid", req.str("catid")), "created");
		return ok(listItems(store, Store.page(news, req.num("currPage", 1), req.num("pageSize", 10))));
	}

	/** catid: data = the category's slider news, newest first. */
	static JsonObject getSlider(Req req, Store store) {
		List<JsonObject> news = store.filter("news", n -> Store.is(n, "catid", req.str("catid")) && Store.is(n, "slider", true));
		return ok(listItems(store, Store.newestFirst(news, "created")));
	}

	/** News rows as lists show them (NewsListitem / MainSlider); responses = the topic's comment count. */
	static JsonArray listItems(Store store, List<JsonObject> news) {
		JsonArray items = new JsonArray();
		for (JsonObject n : news) {
			JsonObject item = Store.pick(n, "contentid", "topicid", "catid", "name", "title", "description", "thumb", "created");
			item.addProperty("responses", store.count("comments", "topicid", Store.str(n, "topicid")));
			items.add(item);
		}
		return items;
	}
}
