package com.quadator.tafb.server;

import static com.quadator.tafb.server.TafbServer.failed;
import static com.quadator.tafb.server.TafbServer.ok;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** The personal panel: credits, daily sign-in, notification count, ads. uid = the user's dzuserid. */
class UserApi {
	/** Credits that one daily sign-in earns. */
	static final int SIGN_CREDITS = 5;

	static void register(Map<String, TafbServer.Endpoint> routes) {
		routes.put("getCredits", UserApi::getCredits);
		routes.put("ifsign", UserApi::ifsign);
		routes.put("sign", UserApi::sign);
		routes.put("getNotification", UserApi::getNotification);
		routes.put("getAllAd", UserApi::getAllAd);
	}

	static JsonObject user(Store store, Req req) {
		return store.find("users", "dzuserid", req.str("uid"));
	}

	/** data: the user's credits as text. */
	static JsonObject getCredits(Req req, Store store) {
		JsonObject user = user(store, req);
		return user == null ? failed("no such user") : ok(String.valueOf(Store.num(user, "credits")));
	}

	/** data: "0" when the user has not signed in today, else "1". */
	static JsonObject ifsign(Req req, Store store) {
		JsonObject user = user(store, req);
		return user == null ? failed("no such user") : ok(signedToday(store, user) ? "1" : "0");
	}

	/** Signs the user in for today and adds the credits; data: "0" when already signed today, else the credits earned. */
	static JsonObject sign(Req req, Store store) {
		JsonObject user = user(store, req);
		if (user == null)
			return failed("no such user");
		if (signedToday(store, user))
			return ok("0");
		JsonObject sign = new JsonObject();
		sign.addProperty("uid", Store.num(user, "dzuserid"));
		sign.addProperty("date", LocalDate.now().toString());
		sign.addProperty("credits", SIGN_CREDITS);
		store.insert("signs", "id", sign);
		user.addProperty("credits", Store.num(user, "credits") + SIGN_CREDITS);
		return ok(String.valueOf(SIGN_CREDITS));
	}

	static boolean signedToday(Store store, JsonObject user) {
		String today = LocalDate.now().toString();
		return !store.filter("signs", s -> Store.is(s, "uid", Store.str(user, "dzuserid")) && Store.is(s, "date", today)).isEmpty();
	}

	/** uid, currPage, pageSize: data = that page of the user's notifications, newest first (RequestInfo rows). */
	static JsonObject getNotification(Req req, Store store) {
		JsonObject user = user(store, req);
		if (user == null)
			return failed("no such user");
		user.addProperty("noticeseen", PersonalApi.noticeState(store, req.str("uid")));
		List<JsonObject> rows = Store.newestFirst(store.where("notifications", "touid", req.str("uid")), "dateline");
		JsonArray data = new JsonArray();
		for (JsonObject n : Store.page(rows, req.num("currPage", 1), req.num("pageSize", 100)))
			data.add(n);
		return ok(data);
	}

	/** data: {message: [{id, gtitle, gurl, content}]}, every ad. */
	static JsonObject getAllAd(Req req, Store store) {
		JsonArray message = new JsonArray();
		for (JsonObject ad : store.all("ads"))
			message.add(ad);
		JsonObject data = new JsonObject();
		data.add("message", message);
		return ok(data);
	}
}
