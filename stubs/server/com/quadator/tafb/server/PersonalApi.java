package com.quadator.tafb.server;

import static com.quadator.tafb.server.Req.blank;
import static com.quadator.tafb.server.TafbServer.failed;
import static com.quadator.tafb.server.TafbServer.ok;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Accounts and the personal centre: login, register, password mail, profile and avatar, sign-in
 * history, saved items, a user's threads, feedback, and answering notifications.
 */
class PersonalApi {
	/** Sign-in history rows per page. */
	static final int TIMELINE_PAGE = 10;

	static void register(Map<String, TafbServer.Endpoint> routes) {
		routes.put("loginuser", PersonalApi::loginuser);
		routes.put("registeruser", PersonalApi::registeruser);
		routes.put("findPasswd", PersonalApi::findPasswd);
		routes.put("changeInf", PersonalApi::changeInf);
		routes.put("changeImg", PersonalApi::changeImg);
		routes.put("timeline", PersonalApi::timeline);
		routes.put("getCollectRecord", PersonalApi::getCollectRecord);
		routes.put("deleteCollect", PersonalApi::deleteCollect);
		routes.put("getThreadByUid", PersonalApi::getThreadByUid);
		routes.put("mobileFeedback", PersonalApi::mobileFeedback);
		routes.put("searchUMessage", PersonalApi::searchUMessage);
		routes.put("setMarkNotification", PersonalApi::setMarkNotification);
		routes.put("dealNotification", PersonalApi::dealNotification);
		routes.put("dealInvite", PersonalApi::dealInvite);
		routes.put("agreeRequest", PersonalApi::agreeRequest);
	}

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** username, password = MD5 hex; data: the user as po.news.User, state 1 when signed in today. */
	static JsonObject loginuser(Req req, Store store) {
		JsonObject user = store.find("users", "username", req.str("username"));
		if (user == null || !Store.is(user, "password", req.str("password")))
			return failed("wrong username or password");
		JsonObject data = Store.pick(user, "ctuserid", "dzuserid", "username", "phone", "realname", "gender");
		data.addProperty("state", UserApi.signedToday(store, user) ? 1 : 0);
		return ok(data);
	}

	/** username, password (plain), email, regip; failed with errcode m1002 (name taken), m1003 (email taken), m1001. */
	static JsonObject registeruser(Req req, Store store) {
		String username = req.str("username"), password = req.str("password"), email = req.str("email");
		String errcode = blank(username) || blank(password) || blank(email) ? "m1001"
				: store.find("users", "username", username) != null ? "m1002"
				: store.find("users", "email", email) != null ? "m1003" : null;
		if (errcode != null) {
			JsonObject o = failed("register failed");
			o.addProperty("errcode", errcode);
			return o;
		}
		int ctuserid = 0;
		for (JsonObject u : store.all("users"))
			ctuserid = Math.max(ctuserid, Store.num(u, "ctuserid"));
		JsonObject user = new JsonObject();
		user.addProperty("ctuserid", ctuserid + 1);
		user.addProperty("username", username);
		user.addProperty("password", md5(password));
		user.addProperty("email", email);
		user.addProperty("regip", req.str("regip"));
		user.addProperty("gender", 0);
		user.addProperty("credits", 0);
		store.insert("users", "dzuserid", user);
		return ok("successful");
	}

	/** username; a reset mail to the user's address goes into "mails"; data "successful", or "no such user". */
	static JsonObject findPasswd(Req req, Store store) {
		JsonObject user = store.find("users", "username", req.str("username"));
		if (user == null)
			return ok("no such user");
		JsonObject mail = new JsonObject();
		mail.addProperty("to", Store.str(user, "email"));
		mail.addProperty("username", Store.str(user, "username"));
		mail.addProperty("subject", "reset password");
		mail.addProperty("dateline", CommonApi.now());
		store.insert("mails", "id", mail);
		return ok("successful");
	}

	/** dzuserid, telephone, realname, gender; newpwd (plain) with password (old, MD5) changes the password. */
	static JsonObject changeInf(Req req, Store store) {
		JsonObject user = store.find("users", "dzuserid", req.str("dzuserid"));
		if (user == null)
			return failed("no such user");
		String newpwd = req.str("newpwd");
		if (newpwd != null && !Store.is(user, "password", req.str("password")))
			return failed("wrong password");
		user.addProperty("phone", req.str("telephone"));
		user.addProperty("realname", req.str("realname"));
		user.addProperty("gender", req.num("gender", 0));
		if (newpwd != null)
			user.addProperty("password", md5(newpwd));
		return ok("successful");
	}

	/** uid, img = a Base64 image: becomes the user's avatar, served under photo?uid=. */
	static JsonObject changeImg(Req req, Store store) {
		JsonObject user = UserApi.user(store, req);
		if (user == null)
			return failed("no such user");
		JsonObject up = CommonApi.uploadImg(req, store);
		if (!"successful".equals(Store.str(up, "result")))
			return up;
		user.addProperty("avatar", Store.str(up, "data"));
		return ok("successful");
	}

	/** userid, currentPage: the user's sign-ins newest first, {data: [{datetime, totalScore}], currentPage, totalPage}. */
	static JsonObject timeline(Req req, Store store) {
		List<JsonObject> signs = Store.newestFirst(store.where("signs", "uid", req.str("userid")), "date");
		int page = req.num("currentPage", 1);
		JsonArray data = new JsonArray();
		for (JsonObject s : Store.page(signs, page, TIMELINE_PAGE)) {
			JsonObject row = new JsonObject();
			row.addProperty("datetime", Store.str(s, "date"));
			row.addProperty("totalScore", Store.num(s, "credits"));
			data.add(row);
		}
		JsonObject o = ok(data);
		o.addProperty("currentPage", page);
		o.addProperty("totalPage", Math.max(1, (signs.size() + TIMELINE_PAGE - 1) / TIMELINE_PAGE));
		return o;
	}

	/** uid, type: the user's saved items of that type, newest first: news rows (type 0) or thread rows (type 1). */
	static JsonObject getCollectRecord(Req req, Store store) {
		String uid = req.str("uid"), type = req.str("type");
		if (blank(uid) || blank(type))
			return failed("missing field");
		return ok(collected(store, uid, type));
	}

	static JsonArray collected(Store store, String uid, String type) {
		List<JsonObject> had = Store.newestFirst(
				store.filter("collects", c -> Store.is(c, "uid", uid) && Store.is(c, "type", type)), "dateline");
		JsonArray items = new JsonArray();
		List<JsonObject> news = new ArrayList<>();
		for (JsonObject c : had) {
			String id = Store.str(c, "collectid");
			if ("0".equals(type)) {
				JsonObject n = store.find("news", "contentid", id);
				if (n != null)
					news.add(n);
			} else {
				JsonObject t = store.find("mthreads", "mtid", id);
				if (t == null)
					continue;
				JsonObject item = Store.pick(t, "mtid", "subject", "author", "dateline", "replies", "img");
				item.addProperty("collectid", Store.num(c, "collectid"));
				item.addProperty("type", Store.num(c, "type"));
				items.add(item);
			}
		}
		return "0".equals(type) ? NewsApi.listItems(store, news) : items;
	}

	/** uid, collectid, type: removes the saved item; data: the items left, as getCollectRecord gives them. */
	static JsonObject deleteCollect(Req req, Store store) {
		String uid = req.str("uid"), collectid = req.str("collectid"), type = req.str("type");
		List<JsonObject> had = store.filter("collects",
				c -> Store.is(c, "uid", uid) && Store.is(c, "collectid", collectid) && Store.is(c, "type", type));
		if (had.isEmpty())
			return failed("not collected");
		for (JsonObject c : had)
			store.delete("collects", c);
		return ok(collected(store, uid, type));
	}

	/** uid, currPage, pageSize: that page of the user's forum threads, newest first. */
	static JsonObject getThreadByUid(Req req, Store store) {
		List<JsonObject> threads = Store.newestFirst(store.where("mthreads", "authorid", req.str("uid")), "dateline");
		return ok(Store.pickEach(Store.page(threads, req.num("currPage", 1), req.num("pageSize", 20)),
				"mtid", "mfid", "subject", "author", "dateline", "replies", "img"));
	}

	/** uid, message, email: stores the feedback. */
	static JsonObject mobileFeedback(Req req, Store store) {
		if (blank(req.str("message")))
			return failed("empty message");
		JsonObject f = new JsonObject();
		f.addProperty("uid", req.num("uid", 0));
		f.addProperty("message", req.str("message"));
		f.addProperty("email", req.str("email"));
		f.addProperty("dateline", CommonApi.now());
		store.insert("feedbacks", "id", f);
		return ok("successful");
	}

	/** What the user's notifications are now: ids with their unread chat counts. */
	static String noticeState(Store store, String uid) {
		StringBuilder s = new StringBuilder();
		for (JsonObject n : store.where("notifications", "touid", uid))
			s.append(Store.str(n, "id")).append(':').append(Store.num(n, "msgsize")).append(',');
		return s.toString();
	}

	/** uid: data "have new message" when the user's notifications changed since the last check (or at the first one). */
	static JsonObject searchUMessage(Req req, Store store) {
		JsonObject user = UserApi.user(store, req);
		if (user == null)
			return failed("no such user");
		String now = noticeState(store, req.str("uid"));
		boolean changed = !now.equals(Store.str(user, "noticeseen"));
		user.addProperty("noticeseen", now);
		return ok(changed ? "have new message" : "no new message");
	}

	static JsonObject notification(Store store, Req req) {
		return store.find("notifications", "id", req.str("id"));
	}

	/** id: deletes the notice. */
	static JsonObject setMarkNotification(Req req, Store store) {
		JsonObject n = notification(store, req);
		if (n == null)
			return failed("no such notification");
		store.delete("notifications", n);
		return ok("successful");
	}

	static void addFriend(Store store, int uid, int fuid) {
		JsonObject other = store.find("users", "dzuserid", fuid);
		if (other == null || CommonApi.friends(store, String.valueOf(uid), String.valueOf(fuid)))
			return;
		JsonObject f = new JsonObject();
		f.addProperty("uid", uid);
		f.addProperty("fuid", fuid);
		f.addProperty("fusername", Store.str(other, "username"));
		store.insert("friends", "id", f);
	}

	/** id = a friend request, agree 1/0: 1 makes both users friends; the request is removed either way. */
	static JsonObject agreeRequest(Req req, Store store) {
		JsonObject n = notification(store, req);
		if (n == null || !Store.is(n, "type", "friend"))
			return failed("no such request");
		if ("1".equals(req.str("agree"))) {
			addFriend(store, Store.num(n, "touid"), Store.num(n, "authorid"));
			addFriend(store, Store.num(n, "authorid"), Store.num(n, "touid"));
		}
		store.delete("notifications", n);
		return ok("successful");
	}

	/** Adds the user to the group's members once. */
	static boolean join(Store store, String fid, int uid) {
		JsonObject user = store.find("users", "dzuserid", uid);
		if (user == null || store.find("groups", "fid", fid) == null)
			return false;
		if (store.filter("groupmembers", m -> Store.is(m, "fid", fid) && Store.is(m, "uid", uid)).isEmpty()) {
			JsonObject m = new JsonObject();
			m.addProperty("fid", Integer.parseInt(fid));
			m.addProperty("uid", uid);
			m.addProperty("username", Store.str(user, "username"));
			store.insert("groupmembers", "id", m);
		}
		return true;
	}

	/** id = a group invite (type group_join, fid) to the user, agree=1: the invited user joins the group. */
	static JsonObject dealInvite(Req req, Store store) {
		JsonObject n = notification(store, req);
		if (n == null || !Store.is(n, "type", "group_join"))
			return failed("no such invite");
		if ("1".equals(req.str("agree")) && !join(store, Store.str(n, "fid"), Store.num(n, "touid")))
			return failed("no such group");
		store.delete("notifications", n);
		return ok("successful");
	}

	/** id = a join request (type group_manage, fid, authorid) to the group's owner, agree=1: the asker joins. */
	static JsonObject dealNotification(Req req, Store store) {
		JsonObject n = notification(store, req);
		if (n == null || !Store.is(n, "type", "group_manage"))
			return failed("no such request");
		if ("1".equals(req.str("agree")) && !join(store, Store.str(n, "fid"), Store.num(n, "authorid")))
			return failed("no such group");
		store.delete("notifications", n);
		return ok("successful");
	}
}
