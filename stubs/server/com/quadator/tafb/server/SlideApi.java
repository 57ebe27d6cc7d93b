package com.quadator.tafb.server;

import static com.quadator.tafb.server.TafbServer.failed;
import static com.quadator.tafb.server.TafbServer.ok;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Friends, chat and the searches of the side menu (FriendsActivity, ChatActivity, SearchManActivity, SearchActivity). */
class SlideApi {
	static void register(Map<String, TafbServer.Endpoint> routes) {
		routes.put("deleteFriendByUid", SlideApi::deleteFriendByUid);
		routes.put("chatUMessage", SlideApi::chatUMessage);
		routes.put("sendUMessage", SlideApi::sendUMessage);
		routes.put("getUserByUsername", SlideApi::getUserByUsername);
		routes.put("searchByTitleCmsTop", SlideApi::searchByTitleCmsTop);
		routes.put("searchByTitleDiscuz", SlideApi::searchByTitleDiscuz);
	}

	/** uid, fuid: ends the friendship both ways. */
	static JsonObject deleteFriendByUid(Req req, Store store) {
		String uid = req.str("uid"), fuid = req.str("fuid");
		List<JsonObject> rows = store.filter("friends", f -> Store.is(f, "uid", uid) && Store.is(f, "fuid", fuid)
				|| Store.is(f, "uid", fuid) && Store.is(f, "fuid", uid));
		if (rows.isEmpty())
			return failed("not friends");
		for (JsonObject f : rows)
			store.delete("friends", f);
		return ok("deleted");
	}

	/** uid, aimid, currPage, pageSize: data = that page of the two users' messages counted from the newest, shown oldest first. */
	static JsonObject chatUMessage(Req req, Store store) {
		String uid = req.str("uid"), aimid = req.str("aimid");
		if (store.find("users", "dzuserid", uid) == null || store.find("users", "dzuserid", aimid) == null)
			return failed("no such user");
		List<JsonObject> talk = store.filter("umessages", m -> Store.is(m, "uid", uid) && Store.is(m, "touid", aimid)
				|| Store.is(m, "uid", aimid) && Store.is(m, "touid", uid));
		talk.sort((a, b) -> Store.num(b, "id") - Store.num(a, "id"));
		List<JsonObject> page = Store.page(talk, req.num("currPage", 1), req.num("pageSize", 10));
		Collections.reverse(page);
		JsonArray data = new JsonArray();
		for (JsonObject m : page) {
			JsonObject item = Store.pick(m, "message", "dateline");
			item.add("authorid", m.get("uid"));
			data.add(item);
		}
		return ok(data);
	}

	/** uid, aimid, message: stores the message and counts it in the partner's chat notification from uid. */
	static JsonObject sendUMessage(Req req, Store store) {
		JsonObject from = store.find("users", "dzuserid", req.str("uid"));
		JsonObject to = store.find("users", "dzuserid", req.str("aimid"));
		String message = req.str("message");
		if (from == null || to == null || message == null || message.isEmpty())
			return failed("no message");
		JsonObject m = new JsonObject();
		m.addProperty("uid", Store.num(from, "dzuserid"));
		m.addProperty("touid", Store.num(to, "dzuserid"));
		m.addProperty("message", message);
		m.addProperty("dateline", CommonApi.now());
		store.insert("umessages", "id", m);
		List<JsonObject> had = store.filter("notifications", n -> Store.is(n, "touid", Store.str(to, "dzuserid"))
				&& Store.is(n, "uid", Store.str(from, "dzuserid")) && Store.is(n, "category", 1) && Store.str(n, "type") == null);
		JsonObject n = had.isEmpty() ? new JsonObject() : had.get(0);
		n.addProperty("touid", Store.num(to, "dzuserid"));
		n.addProperty("category", 1);
		n.addProperty("uid", Store.num(from, "dzuserid"));
		n.addProperty("username", Store.str(from, "username"));
		n.addProperty("msgsize", Store.num(n, "msgsize") + 1);
		n.addProperty("dateline", m.get("dateline").getAsString());
		if (had.isEmpty())
			store.insert("notifications", "id", n);
		return ok("sent");
	}

	/** username (part of a nickname), currPage, pageSize: data = that page of the matching users' profiles. */
	static JsonObject getUserByUsername(Req req, Store store) {
		String name = req.str("username");
		if (name == null || name.isEmpty())
			return failed("no name");
		List<JsonObject> users = store.filter("users", u -> String.valueOf(Store.str(u, "username")).contains(name));
		JsonArray data = new JsonArray();
		for (JsonObject u : Store.page(users, req.num("currPage", 1), req.num("pageSize", 20))) {
			JsonObject item = Store.pick(u, "username", "gender", "zodiac", "constellation", "residecity", "email",
					"occupation", "lookingfor", "qq", "bio");
			item.addProperty("uid", Store.num(u, "dzuserid"));
			data.add(item);
		}
		return ok(data);
	}

	/** title (part of a title), currPage, pageSize: data = that page of the matching news, newest first. */
	static JsonObject searchByTitleCmsTop(Req req, Store store) {
		List<JsonObject> news = Store.newestFirst(matching(store, "news", "title", req.str("title")), "created");
		return ok(NewsApi.listItems(store, Store.page(news, req.num("currPage", 1), req.num("pageSize", 20))));
	}

	/** title (part of a subject), currPage, pageSize: data = that page of the matching forum threads, newest first. */
	static JsonObject searchByTitleDiscuz(Req req, Store store) {
		List<JsonObject> threads = Store.newestFirst(matching(store, "mthreads", "subject", req.str("title")), "dateline");
		return ok(Store.pickEach(Store.page(threads, req.num("currPage", 1), req.num("pageSize", 20)),
				"mtid", "subject", "author", "dateline", "replies", "img"));
	}

	static List<JsonObject> matching(Store store, String table, String field, String text) {
		return text == null || text.isEmpty() ? new ArrayList<JsonObject>()
				: store.filter(table, r -> String.valueOf(Store.str(r, field)).contains(text));
	}
}
