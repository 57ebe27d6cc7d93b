package com.quadator.tafb.server;

import static com.quadator.tafb.server.Req.blank;
import static com.quadator.tafb.server.TafbServer.failed;
import static com.quadator.tafb.server.TafbServer.ok;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The friend circle (broadcasts) and the posts that broadcasts and group threads share. A thread is a
 * pcthreads row (a broadcast has fid 0, a group thread its group's fid); its posts are pcposts rows, the
 * opening one with first 1 and position 1, each reply at the next position. uid = a dzuserid.
 */
class PcApi {
	/** The fid of a broadcast: it belongs to no group. */
	static final int BROAD_FID = 0;

	static void register(Map<String, TafbServer.Endpoint> routes) {
		routes.put("allPreview", PcApi::allPreview);
		routes.put("myselfPreview", PcApi::myselfPreview);
		routes.put("publishPreview", PcApi::publishPreview);
		routes.put("getPcPostByTid", PcApi::getPcPostByTid);
		routes.put("getpublishPost", PcApi::getpublishPost);
	}

	/** Threads newest first: by dateline, then by tid. */
	static List<JsonObject> newest(List<JsonObject> threads) {
		threads.sort(Comparator.comparing((JsonObject t) -> String.valueOf(Store.str(t, "dateline")))
				.thenComparingInt(t -> Store.num(t, "tid")).reversed());
		return threads;
	}

	/** A page of broadcasts as the feed reads them: [{main: {tid, authorid, author, subject, message, dateline}}]. */
	static JsonObject broadcasts(Req req, List<JsonObject> threads) {
		JsonArray data = new JsonArray();
		for (JsonObject t : Store.page(newest(threads), req.num("currPage", 1), req.num("pageSize", 10))) {
			JsonObject item = new JsonObject();
			item.add("main", Store.pick(t, "tid", "authorid", "author", "subject", "message", "dateline"));
			data.add(item);
		}
		return ok(data);
	}

	/** currPage, pageSize: everyone's broadcasts. */
	static JsonObject allPreview(Req req, Store store) {
		return broadcasts(req, store.where("pcthreads", "fid", BROAD_FID));
	}

	/** uid, currPage, pageSize: the user's own broadcasts. */
	static JsonObject myselfPreview(Req req, Store store) {
		if (store.find("users", "dzuserid", req.str("uid")) == null)
			return failed("no such user");
		return broadcasts(req, store.filter("pcthreads",
				t -> Store.is(t, "fid", BROAD_FID) && Store.is(t, "authorid", req.str("uid"))));
	}

	/** Adds a thread of the group fid by the user with its opening post; null when the user is unknown. */
	static JsonObject thread(Store store, int fid, String uid, String subject, String message) {
		JsonObject user = store.find("users", "dzuserid", uid);
		if (user == null)
			return null;
		JsonObject t = new JsonObject();
		t.addProperty("fid", fid);
		t.addProperty("authorid", Store.num(user, "dzuserid"));
		t.addProperty("author", Store.str(user, "username"));
		t.addProperty("subject", subject == null ? "" : subject);
		t.addProperty("message", message);
		t.addProperty("dateline", CommonApi.now());
		t.addProperty("replies", 0);
		store.insert("pcthreads", "tid", t);
		post(store, t, user, 1, 1, t.get("subject").getAsString(), message);
		return t;
	}

	static JsonObject post(Store store, JsonObject thread, JsonObject user, int first, int position, String subject, String message) {
		JsonObject p = new JsonObject();
		p.addProperty("tid", Store.num(thread, "tid"));
		p.addProperty("first", first);
		p.addProperty("position", position);
		p.addProperty("authorid", Store.num(user, "dzuserid"));
		p.addProperty("author", Store.str(user, "username"));
		p.addProperty("subject", subject);
		p.addProperty("message", message);
		p.addProperty("dateline", CommonApi.now());
		return store.insert("pcposts", "pid", p);
	}

	/** uid, subject, message, useip: a new broadcast (also a forward, whose message quotes the original). */
	static JsonObject publishPreview(Req req, Store store) {
		String message = req.str("message");
		if (blank(message))
			return failed("empty message");
		JsonObject t = thread(store, BROAD_FID, req.str("uid"), req.str("subject"), message);
		return t == null ? failed("no such user") : ok(String.valueOf(Store.num(t, "tid")));
	}

	/** tid, currPage, pageSize: the thread's posts in floor order [{pid, tid, first, position, authorid, author, subject, message, dateline}]. */
	static JsonObject getPcPostByTid(Req req, Store store) {
		if (store.find("pcthreads", "tid", req.str("tid")) == null)
			return failed("no such thread");
		List<JsonObject> posts = store.where("pcposts", "tid", req.str("tid"));
		posts.sort(Comparator.comparingInt(p -> Store.num(p, "position")));
		JsonArray data = new JsonArray();
		for (JsonObject p : Store.page(posts, req.num("currPage", 1), req.num("pageSize", 20)))
			data.add(p);
		return ok(data);
	}

	/** uid, tid, message, useip: a reply at the thread's next floor; the thread's replies grow by one. */
	static JsonObject getpublishPost(Req req, Store store) {
		JsonObject thread = store.find("pcthreads", "tid", req.str("tid"));
		JsonObject user = store.find("users", "dzuserid", req.str("uid"));
		String message = req.str("message");
		if (thread == null || user == null || blank(message))
			return failed("no such thread or user, or an empty message");
		int position = 0;
		for (JsonObject p : store.where("pcposts", "tid", req.str("tid")))
			position = Math.max(position, Store.num(p, "position"));
		post(store, thread, user, 0, position + 1, "", message);
		thread.addProperty("replies", Store.num(thread, "replies") + 1);
		return ok("replied");
	}
}
