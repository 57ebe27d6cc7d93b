package com.quadator.tafb.server;

import static com.quadator.tafb.server.Req.blank;
import static com.quadator.tafb.server.TafbServer.failed;
import static com.quadator.tafb.server.TafbServer.ok;

import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Groups: groups {fid, name, description, banner, visible (1 public, 2 private), fup, founderuid},
 * their members groupmembers {id, fid, uid}, parent categories upgroups {fid, name}, the group tab's
 * adverts groupads {id, gimage, gcontent}; a group's threads are pcthreads of its fid (see PcApi).
 */
class GroupApi {
	static void register(Map<String, TafbServer.Endpoint> routes) {
		routes.put("getGroupByUid", GroupApi::getGroupByUid);
		routes.put("getPic/", GroupApi::getPic); // QuadatorConstant.getPic, also the adverts' image prefix
		routes.put("getPcThreadByFid", GroupApi::getPcThreadByFid);
		routes.put("getThreadByTid_group", GroupApi::getThreadByTid_group);
		routes.put("getMembersGroup", GroupApi::members);
		routes.put("membersGroup", GroupApi::members);
		routes.put("deleteGroupMemberString", GroupApi::deleteGroupMemberString);
		routes.put("publishThread_group", GroupApi::publishThread_group);
		routes.put("inviteJoin", GroupApi::inviteJoin);
		routes.put("exitGroup", GroupApi::exitGroup);
		routes.put("changeGroup", GroupApi::changeGroup);
		routes.put("createGroup", GroupApi::createGroup);
		routes.put("getAllUpGroup", GroupApi::getAllUpGroup);
		routes.put("joinGroup", GroupApi::joinGroup);
		routes.put("uploadIcon", CommonApi::uploadImg);
	}

	static JsonObject member(Store store, String fid, String uid) {
		List<JsonObject> m = store.filter("groupmembers", r -> Store.is(r, "fid", fid) && Store.is(r, "uid", uid));
		return m.isEmpty() ? null : m.get(0);
	}

	static JsonObject group(JsonObject g) {
		return Store.pick(g, "fid", "name", "description", "banner", "visible", "founderuid");
	}

	/** uid; data: {save: the groups the user belongs to, other: the public groups to join}. */
	static JsonObject getGroupByUid(Req req, Store store) {
		JsonArray save = new JsonArray(), other = new JsonArray();
		for (JsonObject g : store.all("groups")) {
			if (member(store, Store.str(g, "fid"), req.str("uid")) != null)
				save.add(group(g));
			else if (Store.num(g, "visible") == 1)
				other.add(group(g));
		}
		JsonObject data = new JsonObject();
		data.add("save", save);
		data.add("other", other);
		return ok(data);
	}

	/** data: the group tab's adverts [{gimage, gcontent}]. */
	static JsonObject getPic(Req req, Store store) {
		return ok(Store.pickEach(store.all("groupads"), "gimage", "gcontent"));
	}

	/** fid, currPage, pageSize: the group's threads, newest first [{tid, subject, dateline, author, replies}]. */
	static JsonObject getPcThreadByFid(Req req, Store store) {
		if (store.find("groups", "fid", req.str("fid")) == null)
			return failed("no such group");
		JsonArray data = new JsonArray();
		for (JsonObject t : Store.page(PcApi.newest(store.where("pcthreads", "fid", req.str("fid"))),
				req.num("currPage", 1), req.num("pageSize", 20))) {
			JsonObject row = new JsonObject();
			for (String f : new String[] {"tid", "subject", "dateline", "author", "replies"})
				row.addProperty(f, Store.str(t, f));
			data.add(row);
		}
		return ok(data);
	}

	/** tid: data {subject, replies, dateline} of a group thread. */
	static JsonObject getThreadByTid_group(Req req, Store store) {
		JsonObject t = store.find("pcthreads", "tid", req.str("tid"));
		return t == null || Store.num(t, "fid") == PcApi.BROAD_FID ? failed("no such thread")
				: ok(Store.pick(t, "subject", "replies", "dateline"));
	}

	/** fid, uid (the viewer), currPage, pageSize: members [{uid, username, status "1" when a friend of uid}]. */
	static JsonObject members(Req req, Store store) {
		if (store.find("groups", "fid", req.str("fid")) == null)
			return failed("no such group");
		JsonArray data = new JsonArray();
		for (JsonObject m : Store.page(store.where("groupmembers", "fid", req.str("fid")), req.num("currPage", 1), req.num("pageSize", 20))) {
			JsonObject user = store.find("users", "dzuserid", Store.str(m, "uid"));
			JsonObject row = new JsonObject();
			row.addProperty("uid", Store.num(m, "uid"));
			row.addProperty("username", user == null ? "" : Store.str(user, "username"));
			row.addProperty("status", CommonApi.friends(store, req.str("uid"), Store.str(m, "uid")) ? "1" : "0");
			data.add(row);
		}
		return ok(data);
	}

	/** uid (the founder), fid, guid: removes the member guid. */
	static JsonObject deleteGroupMemberString(Req req, Store store) {
		JsonObject g = store.find("groups", "fid", req.str("fid"));
		JsonObject m = member(store, req.str("fid"), req.str("guid"));
		if (g == null || m == null || !Store.is(g, "founderuid", req.str("uid")) || Store.is(g, "founderuid", req.str("guid")))
			return failed("not allowed");
		store.delete("groupmembers", m);
		return ok("deleted");
	}

	/** fid, authorid, subject, message (with the photo's img tag), useip, img: a member's new thread. */
	static JsonObject publishThread_group(Req req, Store store) {
		String subject = req.str("subject"), message = req.str("message");
		if (blank(subject) || blank(message)
				|| member(store, req.str("fid"), req.str("authorid")) == null)
			return failed("empty field or not a member");
		JsonObject t = PcApi.thread(store, req.num("fid", 0), req.str("authorid"), subject, message);
		return t == null ? failed("no such user") : ok(String.valueOf(Store.num(t, "tid")));
	}

	/** uid, iuids ("3,7"), fid: a group_join invitation in each invited user's messages. */
	static JsonObject inviteJoin(Req req, Store store) {
		JsonObject g = store.find("groups", "fid", req.str("fid"));
		JsonObject from = store.find("users", "dzuserid", req.str("uid"));
		if (g == null || from == null || member(store, req.str("fid"), req.str("uid")) == null || req.str("iuids") == null)
			return failed("not allowed");
		int sent = 0;
		for (String to : req.str("iuids").split(",")) {
			if (to.isEmpty() || store.find("users", "dzuserid", to) == null || member(store, req.str("fid"), to) != null)
				continue;
			JsonObject n = new JsonObject();
			n.addProperty("touid", Integer.parseInt(to));
			n.addProperty("category", 1); // a notice row: AllMessageActivity opens its group_join dialog (dealInvite)
			n.addProperty("type", "group_join");
			n.addProperty("uid", Store.num(from, "dzuserid"));
			n.addProperty("authorid", Store.num(from, "dzuserid"));
			n.addProperty("author", Store.str(from, "username"));
			n.addProperty("fid", Store.num(g, "fid"));
			n.addProperty("note", Store.str(from, "username") + "邀请你加入圈子" + Store.str(g, "name"));
			n.addProperty("dateline", CommonApi.now());
			store.insert("notifications", "id", n);
			sent++;
		}
		return sent == 0 ? failed("nobody to invite") : ok(String.valueOf(sent));
	}

	/** uid, fid: the member leaves; data "exit successful". */
	static JsonObject exitGroup(Req req, Store store) {
		JsonObject m = member(store, req.str("fid"), req.str("uid"));
		if (m == null)
			return failed("not a member");
		store.delete("groupmembers", m);
		return ok("exit successful");
	}

	/** uid (the founder), fid, name, description, visible ("0" public, "1" private), img: edits the group. */
	static JsonObject changeGroup(Req req, Store store) {
		JsonObject g = store.find("groups", "fid", req.str("fid"));
		if (g == null || !Store.is(g, "founderuid", req.str("uid")) || blank(req.str("name")) || blank(req.str("description")))
			return failed("not allowed");
		g.addProperty("name", req.str("name"));
		g.addProperty("description", req.str("description"));
		g.addProperty("visible", "1".equals(req.str("visible")) ? 2 : 1);
		if (!blank(req.str("img")))
			g.addProperty("banner", req.str("img"));
		return ok("changed");
	}

	/** uid, name, description, visible ("1" public, "2" private), fup, img: a new group, its founder its first member. */
	static JsonObject createGroup(Req req, Store store) {
		if (store.find("users", "dzuserid", req.str("uid")) == null || blank(req.str("name")) || blank(req.str("description")))
			return failed("missing field");
		JsonObject g = new JsonObject();
		g.addProperty("name", req.str("name"));
		g.addProperty("description", req.str("description"));
		g.addProperty("visible", "2".equals(req.str("visible")) ? 2 : 1);
		g.addProperty("fup", req.num("fup", 0));
		g.addProperty("banner", blank(req.str("img")) || "null".equals(req.str("img")) ? "" : req.str("img"));
		g.addProperty("founderuid", req.num("uid", 0));
		store.insert("groups", "fid", g);
		join(store, Store.str(g, "fid"), req.str("uid"));
		return ok(Store.str(g, "fid"));
	}

	static void join(Store store, String fid, String uid) {
		JsonObject m = new JsonObject();
		m.addProperty("fid", Integer.parseInt(fid));
		m.addProperty("uid", Integer.parseInt(uid));
		store.insert("groupmembers", "id", m);
	}

	/** data: the parent categories a new group goes under [{fid, name}]. */
	static JsonObject getAllUpGroup(Req req, Store store) {
		return ok(Store.pickEach(store.all("upgroups"), "fid", "name"));
	}

	/** uid, fid: joins a public group; data "join successful", or "join failed" (private, unknown, or already in). */
	static JsonObject joinGroup(Req req, Store store) {
		JsonObject g = store.find("groups", "fid", req.str("fid"));
		if (store.find("users", "dzuserid", req.str("uid")) == null || g == null || Store.num(g, "visible") != 1
				|| member(store, req.str("fid"), req.str("uid")) != null)
			return ok("join failed");
		join(store, req.str("fid"), req.str("uid"));
		return ok("join successful");
	}
}
