package com.quadator.tafb.server;

import static com.quadator.tafb.server.Req.blank;
import static com.quadator.tafb.server.TafbServer.failed;
import static com.quadator.tafb.server.TafbServer.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The forum (BBSActivity, BBSItemFragment, BBSDetailsActivity, AddSubjectActivity, EditTabPageActivity,
 * NewsCommentActivity way 2): forums {mfid, name}, mthreads {mtid, mfid, authorid, author, subject, message,
 * dateline, replies, img, top}, mposts {pid, mtid, authorid, author, message, dateline}. A user's chosen
 * forums are kept as users.mfids; users are keyed by dzuserid.
 */
class BbsApi {
	/** Tabs a user has before choosing any, as the guest's first visit has. */
	static final int FIRST_TABS = 6;

	static void register(Map<String, TafbServer.Endpoint> routes) {
		routes.put("getAllForum", BbsApi::getAllForum);
		routes.put("getForumByUid", BbsApi::getForumByUid);
		routes.put("updateForumByUid", BbsApi::updateForumByUid);
		routes.put("getThreadByFid", BbsApi::getThreadByFid);
		routes.put("getTopThread", BbsApi::getTopThread);
		routes.put("getThreadByTid", BbsApi::getThreadByTid);
		routes.put("getPostByTid", BbsApi::getPostByTid);
		routes.put("publishThread", BbsApi::publishThread);
		routes.put("publishPost", BbsApi::publishPost);
	}

	/** data: [{mfid, name}] of every forum. */
	static JsonObject getAllForum(Req req, Store store) {
		return ok(Store.pickEach(store.all("forums"), "mfid", "name"));
	}

	/** uid: data {save: the user's forums in their order (the first six until they choose), other: the rest}. */
	static JsonObject getForumByUid(Req req, Store store) {
		JsonObject user = store.find("users", "dzuserid", req.str("uid"));
		if (user == null)
			return failed("no such user");
		List<JsonObject> forums = store.all("forums");
		List<JsonObject> chosen = new ArrayList<>();
		if (user.has("mfids")) {
			for (JsonElement mfid : user.getAsJsonArray("mfids")) {
				JsonObject f = store.find("forums", "mfid", mfid.getAsString());
				if (f != null && !chosen.contains(f))
					chosen.add(f);
			}
		} else
			chosen.addAll(forums.subList(0, Math.min(FIRST_TABS, forums.size())));
		JsonArray save = Store.pickEach(chosen, "mfid", "name"), other = new JsonArray();
		for (JsonObject f : forums)
			if (!chosen.contains(f))
				other.add(Store.pick(f, "mfid", "name"));
		JsonObject data = new JsonObject();
		data.add("save", save);
		data.add("other", other);
		return ok(data);
	}

	/** uid, forums = mfids joined by commas ("3,7,"): they become the user's forums, in that order. */
	static JsonObject updateForumByUid(Req req, Store store) {
		JsonObject user = store.find("users", "dzuserid", req.str("uid"));
		if (user == null)
			return failed("no such user");
		JsonArray mfids = new JsonArray();
		for (String mfid : String.valueOf(req.str("forums")).split(","))
			if (store.find("forums", "mfid", mfid.trim()) != null)
				mfids.add(Integer.parseInt(mfid.trim()));
		if (mfids.isEmpty())
			return failed("no forum");
		user.add("mfids", mfids);
		return ok("update successful");
	}

	/** The threads, newest first. */
	static List<JsonObject> newestFirst(List<JsonObject> threads) {
		threads.sort(Comparator.comparing((JsonObject t) -> String.valueOf(Store.str(t, "dateline")))
				.thenComparingInt(t -> Store.num(t, "mtid")).reversed());
		return threads;
	}

	/** A stored picture as an address: uploads come as one, seed rows name a file served under bbsUrl. */
	static String address(String img) {
		if (img == null || img.isEmpty() || img.startsWith("http"))
			return img == null ? "" : img;
		return System.getProperty("tafb.server") + "bbsUrl/" + img;
	}

	/** mfid, currPage (from 1), pageSize: data = that page of the forum's threads, newest first; [] past the end. */
	static JsonObject getThreadByFid(Req req, Store store) {
		List<JsonObject> threads = newestFirst(store.where("mthreads", "mfid", req.str("mfid")));
		JsonArray data = new JsonArray();
		for (JsonObject t : Store.page(threads, req.num("currPage", 1), req.num("pageSize", 20))) {
			JsonObject item = Store.pick(t, "mtid", "mfid", "subject", "author", "authorid", "dateline", "replies");
			item.addProperty("img", address(Store.str(t, "img")));
			data.add(item);
		}
		return ok(data);
	}

	/** mfid, currPage, pageSize: data = that page of the forum's top threads [{mtid, subject, dateline, author, attachment}]. */
	static JsonObject getTopThread(Req req, Store store) {
		List<JsonObject> threads = newestFirst(store.filter("mthreads",
				t -> Store.is(t, "mfid", req.str("mfid")) && Store.num(t, "top") == 1));
		JsonArray data = new JsonArray();
		for (JsonObject t : Store.page(threads, req.num("currPage", 1), req.num("pageSize", 20))) {
			JsonObject item = Store.pick(t, "mtid", "subject", "dateline", "author");
			String img = String.valueOf(Store.str(t, "img"));
			// the picture's file name, joined by the app to its img prefix
			item.addProperty("attachment", img.substring(img.lastIndexOf('/') + 1));
			data.add(item);
		}
		return ok(data);
	}

	/** mtid: data = the thread {mtid, mfid, subject, author, authorid, dateline, replies, message}. */
	static JsonObject getThreadByTid(Req req, Store store) {
		JsonObject t = store.find("mthreads", "mtid", req.str("mtid"));
		if (t == null)
			return failed("no such thread");
		return ok(Store.pick(t, "mtid", "mfid", "subject", "author", "authorid", "dateline", "replies", "message"));
	}

	/** mtid, currPage, pageSize: data = that page of the thread's posts, oldest first, the thread's own text first (first 1). */
	static JsonObject getPostByTid(Req req, Store store) {
		JsonObject t = store.find("mthreads", "mtid", req.str("mtid"));
		if (t == null)
			return failed("no such thread");
		List<JsonObject> posts = new ArrayList<>();
		JsonObject first = Store.pick(t, "author", "authorid", "dateline", "message");
		first.addProperty("first", 1);
		posts.add(first);
		List<JsonObject> replies = store.where("mposts", "mtid", req.str("mtid"));
		replies.sort(Comparator.comparing((JsonObject p) -> String.valueOf(Store.str(p, "dateline")))
				.thenComparingInt(p -> Store.num(p, "pid")));
		for (JsonObject p : replies) {
			JsonObject post = Store.pick(p, "pid", "author", "authorid", "dateline", "message");
			post.addProperty("first", 0);
			posts.add(post);
		}
		JsonArray data = new JsonArray();
		for (JsonObject p : Store.page(posts, req.num("currPage", 1), req.num("pageSize", 20)))
			data.add(p);
		return ok(data);
	}

	/** mfid, authorid, subject, message, useip, img (an address, optional): a new thread; data = its mtid. */
	static JsonObject publishThread(Req req, Store store) {
		JsonObject user = store.find("users", "dzuserid", req.str("authorid"));
		if (user == null)
			return failed("no such user");
		if (store.find("forums", "mfid", req.str("mfid")) == null)
			return failed("no such forum");
		if (blank(req.str("subject")) || blank(req.str("message")))
			return failed("empty subject or message");
		JsonObject t = new JsonObject();
		t.addProperty("mfid", req.num("mfid", 0));
		t.addProperty("authorid", Store.num(user, "dzuserid"));
		t.addProperty("author", Store.str(user, "username"));
		t.addProperty("subject", req.str("subject"));
		t.addProperty("message", req.str("message"));
		t.addProperty("dateline", CommonApi.now());
		t.addProperty("replies", 0);
		t.addProperty("img", req.str("img") == null ? "" : req.str("img"));
		t.addProperty("top", 0);
		t.addProperty("useip", req.str("useip"));
		store.insert("mthreads", "mtid", t);
		return ok(Store.str(t, "mtid"));
	}

	/** mtid, uid, message, useip: a reply to the thread, counted in its replies; data = its pid. */
	static JsonObject publishPost(Req req, Store store) {
		JsonObject user = store.find("users", "dzuserid", req.str("uid"));
		JsonObject t = store.find("mthreads", "mtid", req.str("mtid"));
		if (user == null || t == null)
			return failed("no such user or thread");
		if (blank(req.str("message")))
			return failed("empty message");
		JsonObject p = new JsonObject();
		p.addProperty("mtid", Store.num(t, "mtid"));
		p.addProperty("authorid", Store.num(user, "dzuserid"));
		p.addProperty("author", Store.str(user, "username"));
		p.addProperty("message", req.str("message"));
		p.addProperty("dateline", CommonApi.now());
		p.addProperty("useip", req.str("useip"));
		store.insert("mposts", "pid", p);
		t.addProperty("replies", Store.num(t, "replies") + 1);
		return ok(Store.str(p, "pid"));
	}
}
