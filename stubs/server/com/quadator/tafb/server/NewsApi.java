package com.quadator.tafb.server;

import static com.quadator.tafb.server.TafbServer.failed;
import static com.quadator.tafb.server.TafbServer.ok;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * News: categories, a category's news pages and slider, the four kinds of news item, a topic's
 * comments, a user's chosen categories, tip-offs. News users are keyed by ctuserid.
 */
class NewsApi {
	static void register(Map<String, TafbServer.Endpoint> routes) {
		routes.put("getAllCategory", NewsApi::getAllCategory);
		routes.put("getCategory", NewsApi::getCategory);
		routes.put("getContent", NewsApi::getContent);
		routes.put("getSlider", NewsApi::getSlider);
		routes.put("getArticle", NewsApi::getArticle);
		routes.put("getPicture", NewsApi::getPicture);
		routes.put("getVideo", NewsApi::getVideo);
		routes.put("getSpecial", NewsApi::getSpecial);
		routes.put("getByTopicid", NewsApi::getByTopicid);
		routes.put("saveComment", NewsApi::saveComment);
		routes.put("updateByUserid", NewsApi::updateByUserid);
		routes.put("publishNews", NewsApi::publishNews);
	}

	/** data: [{catid, catname}] of every category. */
	static JsonObject getAllCategory(Req req, Store store) {
		return ok(Store.pickEach(store.all("categories"), "catid", "catname"));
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

	/** contentid of a news item of the given kind (name), or null. */
	static JsonObject item(Req req, Store store, String kind) {
		JsonObject n = store.find("news", "contentid", req.str("contentid"));
		return n != null && kind.equals(Store.str(n, "name")) ? n : null;
	}

	/** The fields a detail screen reads, with responses = the topic's comment count; url (shared) defaults to the item's address here. */
	static JsonObject details(Store store, JsonObject n, String... fields) {
		JsonObject data = Store.pick(n, fields);
		if (!data.has("url"))
			data.addProperty("url", System.getProperty("tafb.server") + "news/" + Store.str(n, "contentid"));
		data.addProperty("responses", store.count("comments", "topicid", Store.str(n, "topicid")));
		data.addProperty("allowcomment", Store.num(n, "allowcomment"));
		return data;
	}

	/** contentid; data: {url, source, title, content, responses, allowcomment} of an article. */
	static JsonObject getArticle(Req req, Store store) {
		JsonObject n = item(req, store, "文章");
		return n == null ? failed("no such article") : ok(details(store, n, "url", "source", "title", "content"));
	}

	/** contentid; data: {url, title, picture: [{image, note}], total, responses, allowcomment} of a picture set. */
	static JsonObject getPicture(Req req, Store store) {
		JsonObject n = item(req, store, "图集");
		if (n == null)
			return failed("no such picture set");
		JsonObject data = details(store, n, "url", "title", "picture");
		data.addProperty("total", n.has("picture") ? n.getAsJsonArray("picture").size() : 0);
		return ok(data);
	}

	/** contentid; data: {url (the video's name), title, responses, allowcomment} of a video. */
	static JsonObject getVideo(Req req, Store store) {
		JsonObject n = item(req, store, "视频");
		return n == null ? failed("no such video") : ok(details(store, n, "url", "title"));
	}

	/** contentid; data: the special topic's sections [{title, list: news rows}]. */
	static JsonObject getSpecial(Req req, Store store) {
		JsonObject n = item(req, store, "专题");
		if (n == null)
			return failed("no such special");
		JsonArray data = new JsonArray();
		if (n.has("sections"))
			for (JsonElement e : n.getAsJsonArray("sections")) {
				JsonObject section = e.getAsJsonObject();
				List<JsonObject> news = new ArrayList<>();
				for (JsonElement id : section.getAsJsonArray("contentids")) {
					JsonObject row = store.find("news", "contentid", id.getAsString());
					if (row != null)
						news.add(row);
				}
				JsonObject s = Store.pick(section, "title");
				s.add("list", listItems(store, news));
				data.add(s);
			}
		return ok(data);
	}

	/** topicid, currPage (from 1), pageSize: data = that page of the topic's comments, newest first. */
	static JsonObject getByTopicid(Req req, Store store) {
		List<JsonObject> all = Store.newestFirst(store.where("comments", "topicid", req.str("topicid")), "created");
		int size = req.num("pageSize", 20), page = req.num("currPage", 1);
		JsonObject o = ok(Store.pickEach(Store.page(all, page, size), "content", "username", "created"));
		o.addProperty("totalPage", (all.size() + size - 1) / Math.max(size, 1));
		o.addProperty("currentPage", page);
		return o;
	}

	/** topicid, content, ip, userid = ctuserid: adds the user's comment to the topic. */
	static JsonObject saveComment(Req req, Store store) {
		JsonObject user = store.find("users", "ctuserid", req.str("userid"));
		String content = req.str("content");
		if (user == null || content == null || content.isEmpty() || store.find("news", "topicid", req.str("topicid")) == null)
			return failed("no such user or topic, or no content");
		JsonObject c = new JsonObject();
		c.addProperty("topicid", req.num("topicid", 0));
		c.addProperty("userid", Store.num(user, "ctuserid"));
		c.addProperty("username", Store.str(user, "username"));
		c.addProperty("content", content);
		c.addProperty("ip", req.str("ip"));
		c.addProperty("created", CommonApi.now());
		store.insert("comments", "id", c);
		return ok("saved");
	}

	/** userid = ctuserid, catids = "2,1,4," : the user's chosen categories, in that order. */
	static JsonObject updateByUserid(Req req, Store store) {
		JsonObject user = store.find("users", "ctuserid", req.str("userid"));
		if (user == null || req.str("catids") == null)
			return failed("no such user");
		JsonArray catids = new JsonArray();
		for (String id : req.str("catids").split(","))
			if (store.find("categories", "catid", id.trim()) != null)
				catids.add(Integer.parseInt(id.trim()));
		user.add("catids", catids);
		return ok("updated");
	}

	/** userid = ctuserid, title, content, author, sourcename, img (image tags), sourceurl: stores a tip-off. */
	static JsonObject publishNews(Req req, Store store) {
		JsonObject user = store.find("users", "ctuserid", req.str("userid"));
		String title = req.str("title"), content = req.str("content");
		if (user == null || title == null || title.isEmpty() || content == null || content.isEmpty())
			return failed("no such user, or no title or content");
		JsonObject t = new JsonObject();
		t.addProperty("userid", Store.num(user, "ctuserid"));
		for (String f : new String[] {"title", "content", "author", "sourcename", "img", "sourceurl"})
			t.addProperty(f, req.str(f));
		t.addProperty("created", CommonApi.now());
		store.insert("tipoffs", "id", t);
		return ok("published");
	}
}
