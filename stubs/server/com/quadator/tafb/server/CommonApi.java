package com.quadator.tafb.server;

import static com.quadator.tafb.server.TafbServer.failed;
import static com.quadator.tafb.server.TafbServer.ok;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonObject;

/**
 * Calls that several parts of the app make: the version record, image upload, a user's profile,
 * friends and friend requests, collecting an item. Users are keyed by dzuserid.
 */
class CommonApi {
	/** Uploaded images by file name, served under the image prefixes like the files in images/. */
	static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();

	static void register(Map<String, TafbServer.Endpoint> routes) {
		routes.put("getVersion", CommonApi::getVersion);
		routes.put("uploadImg", CommonApi::uploadImg);
		routes.put("getUserByUserid", CommonApi::getUserByUserid);
		routes.put("getFriendByUid", CommonApi::getFriendByUid);
		routes.put("applyFriend", CommonApi::applyFriend);
		routes.put("collectRecord", CommonApi::collectRecord);
	}

	/** The time as the app shows it, e.g. "2015-03-18 10:05:00". */
	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** data: the newest version record {versionnum, url, addtime}. */
	static JsonObject getVersion(Req req, Store store) {
		JsonObject newest = null;
		for (JsonObject v : store.all("versions"))
			if (newest == null || Store.num(v, "versionnum") > Store.num(newest, "versionnum"))
				newest = v;
		return newest == null ? failed("no version") : ok(newest);
	}

	/** img = a Base64 image; data: the stored file's name, to be joined to an image prefix. */
	static JsonObject uploadImg(Req req, Store store) {
		byte[] image;
		try {
			image = Base64.getDecoder().decode(req.str("img"));
		} catch (RuntimeException e) {
			return failed("no image");
		}
		if (image.length == 0)
			return failed("no image");
		String name = "upload" + (UPLOADS.size() + 1) + ".jpg";
		UPLOADS.put(name, image);
		return ok(name);
	}

	static boolean friends(Store store, String uid, String fuid) {
		return !store.filter("friends", f -> Store.is(f, "uid", uid) && Store.is(f, "fuid", fuid)).isEmpty();
	}

	/** uid = the user shown, id = the viewer; data: the user's profile with status 1 when they are friends. */
	static JsonObject getUserByUserid(Req req, Store store) {
		JsonObject user = store.find("users", "dzuserid", req.str("uid"));
		if (user == null)
			return failed("no such user");
		JsonObject data = Store.pick(user, "username", "gender", "zodiac", "constellation", "residecity", "email",
				"occupation", "lookingfor", "qq", "bio");
		data.addProperty("uid", Store.num(user, "dzuserid"));
		data.addProperty("status", friends(store, req.str("id"), req.str("uid")) ? 1 : 0);
		return ok(data);
	}

	/** uid; data: the user's friends [{id, fuid, fusername}]. */
	static JsonObject getFriendByUid(Req req, Store store) {
		return ok(Store.pickEach(store.where("friends", "uid", req.str("uid")), "id", "fuid", "fusername"));
	}

	/** uid = the user who asks, username = the user asked, note: a friend request in the asked user's messages. */
	static JsonObject applyFriend(Req req, Store store) {
		JsonObject from = store.find("users", "dzuserid", req.str("uid"));
		JsonObject to = store.find("users", "username", req.str("username"));
		if (from == null || to == null)
			return failed("no such user");
		String toUid = Store.str(to, "dzuserid");
		if (from == to || friends(store, req.str("uid"), toUid))
			return failed("已是好友");
		JsonObject n = new JsonObject();
		n.addProperty("touid", Store.num(to, "dzuserid"));
		n.addProperty("category", 2);
		n.addProperty("type", "friend");
		n.addProperty("uid", Store.num(from, "dzuserid"));
		n.addProperty("authorid", Store.num(from, "dzuserid"));
		n.addProperty("author", Store.str(from, "username"));
		n.addProperty("note", req.str("note"));
		n.addProperty("dateline", now());
		store.insert("notifications", "id", n);
		return ok("发送成功");
	}

	/** uid, collectid, type ("0" news by ctuserid, "1" forum thread, "2" group thread): saves it once. */
	static JsonObject collectRecord(Req req, Store store) {
		String uid = req.str("uid"), collectid = req.str("collectid"), type = req.str("type");
		if (uid == null || collectid == null || type == null || "0".equals(uid))
			return failed("missing field");
		List<JsonObject> had = store.filter("collects",
				c -> Store.is(c, "uid", uid) && Store.is(c, "collectid", collectid) && Store.is(c, "type", type));
		if (had.isEmpty()) {
			JsonObject c = new JsonObject();
			c.addProperty("uid", Integer.parseInt(uid));
			c.addProperty("collectid", Integer.parseInt(collectid));
			c.addProperty("type", type);
			c.addProperty("dateline", now());
			store.insert("collects", "id", c);
		}
		return ok("collected");
	}
}
