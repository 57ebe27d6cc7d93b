package com.quadator.tafb.server;

import static com.quadator.tafb.server.Req.blank;
import static com.quadator.tafb.server.TafbServer.failed;
import static com.quadator.tafb.server.TafbServer.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The shop: categories, goods near the user, details, reviews, coupons ("collect" a goods item,
 * goodscollects) and orders. Most replies are {"type":"result","data":{...}}; anything else has
 * type "error". user_id/userid = the user's dzuserid.
 */
class ShopApi {
	/** Rows per page of goods, coupons and reviews. */
	static final int PAGE_SIZE = 5;
	/** The distance popup's codes (sort): row 全部 = 2, 1千米内 = 0, 3千米内 = 3, 5千米内 = 4; km, 0 = no limit. */
	private static final double[] RADIUS = {1, 0, 0, 3, 5};

	static void register(Map<String, TafbServer.Endpoint> routes) {
		routes.put("parentCategoryGet", ShopApi::parentCategoryGet);
		routes.put("getChildByParent", ShopApi::getChildByParent);
		routes.put("getAllGooods", ShopApi::getAllGooods);
		routes.put("getAllShowGooods", ShopApi::getAllShowGooods);
		routes.put("goodsDetailGet", ShopApi::goodsDetailGet);
		routes.put("getCommentsList", ShopApi::getCommentsList);
		routes.put("insertAppraise", ShopApi::insertAppraise);
		routes.put("insertCollectGoods", ShopApi::insertCollectGoods);
		routes.put("selectGoodsByUserId", ShopApi::selectGoodsByUserId);
		routes.put("deleteCollectGoods", ShopApi::deleteCollectGoods);
		routes.put("insertOrder", ShopApi::insertOrder);
		routes.put("getUserAllOrderByUserId", ShopApi::getUserAllOrderByUserId);
	}

	static JsonObject result(JsonObject data) {
		JsonObject o = new JsonObject();
		o.addProperty("type", "result");
		o.add("data", data);
		return o;
	}

	static JsonObject error(String reason) {
		JsonObject o = new JsonObject();
		o.addProperty("type", "error");
		o.addProperty("data", reason);
		return o;
	}

	static JsonObject cateList(List<JsonObject> cates) {
		JsonObject data = new JsonObject();
		data.add("cateList", Store.pickEach(cates, "cate_id", "cate_name"));
		return result(data);
	}

	/** The top categories. */
	static JsonObject parentCategoryGet(Req req, Store store) {
		return cateList(store.where("shopcategories", "parent_id", "0"));
	}

	/** parentid; the category's children. */
	static JsonObject getChildByParent(Req req, Store store) {
		return cateList(store.where("shopcategories", "parent_id", req.str("parentid")));
	}

	/** data: {currentPage, totalPage, key: page currentPage of rows}. */
	static JsonObject paged(List<JsonObject> rows, int currentPage, String key) {
		JsonArray list = new JsonArray();
		for (JsonObject r : Store.page(rows, currentPage, PAGE_SIZE))
			list.add(r);
		JsonObject data = new JsonObject();
		data.addProperty("currentPage", currentPage);
		data.addProperty("totalPage", (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		data.add(key, list);
		return result(data);
	}

	/** Kilometres from "lng,lat" to the goods' business, or -1 when either place is unknown. */
	static double distance(String userlocation, JsonObject business) {
		try {
			String[] p = userlocation.split(",");
			double lng1 = Math.toRadians(Double.parseDouble(p[0])), lat1 = Math.toRadians(Double.parseDouble(p[1]));
			double lng2 = Math.toRadians(Double.parseDouble(Store.str(business, "busi_lon")));
			double lat2 = Math.toRadians(Double.parseDouble(Store.str(business, "busi_lat")));
			double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin((lng2 - lng1) / 2), 2);
			return 2 * 6371 * Math.asin(Math.sqrt(h));
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Whether the goods belongs to the category or to one of its children. */
	static boolean inCategory(Store store, JsonObject goods, JsonObject cate) {
		if (Store.is(cate, "cate_all", "1"))
			return true;
		JsonObject own = store.find("shopcategories", "cate_id", Store.str(goods, "goods_type"));
		String id = Store.str(cate, "cate_id");
		return own != null && (id.equals(Store.str(own, "cate_id")) || id.equals(Store.str(own, "parent_id")));
	}

	/**
	 * type = a category id (an unknown one filters nothing), gname = part of the name, userlocation
	 * = "lng,lat", sort = distance code (see RADIUS), sale = order (0 as stored, 1 newest, 2
	 * cheapest, 3 most coupons), currentPage (from 1).
	 */
	static JsonObject getAllGooods(Req req, Store store) {
		JsonObject cate = store.find("shopcategories", "cate_id", req.str("type"));
		String gname = req.str("gname");
		int sort = req.num("sort", 2);
		double radius = sort >= 0 && sort < RADIUS.length ? RADIUS[sort] : 0;
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject g : store.all("goods")) {
			if (cate != null && !inCategory(store, g, cate) || gname != null && !Store.str(g, "goods_name").contains(gname))
				continue;
			JsonObject business = store.find("businesses", "busi_id", Store.str(g, "goods_businessid"));
			double km = business == null ? -1 : distance(req.str("userlocation"), business);
			if (radius > 0 && km > radius)
				continue;
			JsonObject row = Store.pick(g, "goods_id", "goods_ifrecommend", "img_image1", "goods_name", "goods_introduct",
					"goods_datetime", "goods_newprice", "goods_oldprice");
			if (business != null)
				row.add("busi_lon", business.get("busi_lon"));
			if (business != null)
				row.add("busi_lat", business.get("busi_lat"));
			row.addProperty("distance", String.format("%.3f", Math.max(km, 0)));
			row.addProperty("collnum", String.valueOf(store.count("goodscollects", "goods_id", Store.str(g, "goods_id"))));
			rows.add(row);
		}
		int sale = req.num("sale", 0);
		if (sale == 1)
			Store.newestFirst(rows, "goods_datetime");
		else if (sale == 2)
			rows.sort(Comparator.comparingDouble((JsonObject r) -> Double.parseDouble(Store.str(r, "goods_newprice"))));
		else if (sale == 3)
			rows.sort(Comparator.comparingInt((JsonObject r) -> -Store.num(r, "collnum")));
		return paged(rows, req.num("currentPage", 1), "goodsList");
	}

	/** The goods marked for the top pager: goodsList [{goods_id, img_image2}]. */
	static JsonObject getAllShowGooods(Req req, Store store) {
		JsonObject data = new JsonObject();
		data.add("goodsList", Store.pickEach(store.where("goods", "goods_show", "1"), "goods_id", "img_image2"));
		return result(data);
	}

	static JsonObject collect(Store store, String goodsId, String userId) {
		for (JsonObject c : store.where("goodscollects", "goods_id", goodsId))
			if (Store.is(c, "user_id", userId))
				return c;
		return null;
	}

	/** goods_id, user_id; data.goods: the goods with its business, images, rating and the user's collect_state. */
	static JsonObject goodsDetailGet(Req req, Store store) {
		JsonObject g = store.find("goods", "goods_id", req.str("goods_id"));
		if (g == null)
			return error("no such goods");
		JsonObject goods = g.deepCopy();
		for (int k = 1; k <= 5; k++)
			goods.remove("img_image" + k);
		JsonObject images = Store.pick(g, "img_image1", "img_image2", "img_image3", "img_image4", "img_image5");
		images.add("img_id", g.get("goods_imageid"));
		goods.add("images", images);
		JsonObject business = store.find("businesses", "busi_id", Store.str(g, "goods_businessid"));
		goods.add("business", business == null ? new JsonObject() : business);
		List<JsonObject> appraises = store.where("appraises", "goods_id", req.str("goods_id"));
		double stars = 0;
		for (JsonObject a : appraises)
			stars += Store.num(a, "appraise_star");
		JsonObject appraise = new JsonObject();
		appraise.addProperty("star", String.valueOf(appraises.isEmpty() ? 0 : stars / appraises.size()));
		appraise.addProperty("size", appraises.size());
		goods.add("appraise", appraise);
		goods.addProperty("collect_state", collect(store, req.str("goods_id"), req.str("user_id")) == null ? "0" : "1");
		JsonObject data = new JsonObject();
		data.add("goods", goods);
		return result(data);
	}

	/** goods_id, currPage: {"result":"successful","data":[review], currentPage, totalPage}, newest first. */
	static JsonObject getCommentsList(Req req, Store store) {
		if (store.find("goods", "goods_id", req.str("goods_id")) == null)
			return failed("no such goods");
		List<JsonObject> all = Store.newestFirst(store.where("appraises", "goods_id", req.str("goods_id")), "appraise_datetime");
		int page = req.num("currPage", 1);
		JsonArray list = new JsonArray();
		for (JsonObject a : Store.page(all, page, PAGE_SIZE)) {
			JsonObject c = Store.pick(a, "appraise_content", "appraise_datetime");
			JsonObject user = store.find("users", "dzuserid", Store.str(a, "user_id"));
			c.addProperty("username", user == null ? "" : Store.str(user, "username"));
			list.add(c);
		}
		JsonObject o = ok(list);
		o.addProperty("currentPage", page);
		o.addProperty("totalPage", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		return o;
	}

	/** goodsid, userid, content, star: saves a review of the goods by a known user. */
	static JsonObject insertAppraise(Req req, Store store) {
		String content = req.str("content");
		if (store.find("goods", "goods_id", req.str("goodsid")) == null || store.find("users", "dzuserid", req.str("userid")) == null
				|| blank(content))
			return error("missing field");
		JsonObject a = new JsonObject();
		a.addProperty("goods_id", req.str("goodsid"));
		a.addProperty("user_id", Integer.parseInt(req.str("userid")));
		a.addProperty("appraise_content", content);
		a.addProperty("appraise_star", req.num("star", 0));
		a.addProperty("appraise_datetime", CommonApi.now());
		store.insert("appraises", "appraise_id", a);
		return result(new JsonObject());
	}

	/** goods_id, user_id, count: the user's coupon for the goods, its count raised when they had one. */
	static JsonObject insertCollectGoods(Req req, Store store) {
		String goodsId = req.str("goods_id"), userId = req.str("user_id");
		int count = req.num("count", 0);
		if (store.find("goods", "goods_id", goodsId) == null || store.find("users", "dzuserid", userId) == null || count < 1)
			return error("missing field");
		JsonObject c = collect(store, goodsId, userId);
		if (c != null) {
			c.addProperty("collect_count", Store.num(c, "collect_count") + count);
		} else {
			c = new JsonObject();
			c.addProperty("goods_id", goodsId);
			c.addProperty("user_id", Integer.parseInt(userId));
			c.addProperty("collect_count", count);
			c.addProperty("collect_datetime", CommonApi.now());
			store.insert("goodscollects", "collect_id", c);
		}
		return result(Store.pick(c, "collect_id"));
	}

	/** The goods' fields that the coupon and order rows show, joined to row. */
	static JsonObject withGoods(Store store, JsonObject row, String... fields) {
		JsonObject out = Store.pick(row, fields);
		JsonObject g = store.find("goods", "goods_id", Store.str(row, "goods_id"));
		if (g != null)
			for (String f : new String[] {"goods_name", "goods_newprice", "goods_oldprice", "goods_ifrecommend", "img_image1", "goods_imageid"})
				out.add(f, g.get(f));
		return out;
	}

	/** user_id, currentPage: the user's coupons, newest first, under orderList. */
	static JsonObject selectGoodsByUserId(Req req, Store store) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject c : Store.newestFirst(store.where("goodscollects", "user_id", req.str("user_id")), "collect_datetime"))
			rows.add(withGoods(store, c, "collect_id", "goods_id", "collect_count"));
		return paged(rows, req.num("currentPage", 1), "orderList");
	}

	/** collect_id: removes that coupon. */
	static JsonObject deleteCollectGoods(Req req, Store store) {
		JsonObject c = store.find("goodscollects", "collect_id", req.str("collect_id"));
		if (c == null)
			return error("no such coupon");
		store.delete("goodscollects", c);
		return result(new JsonObject());
	}

	/** goods_id, user_id, count: a new unpaid order (order_state "0"). */
	static JsonObject insertOrder(Req req, Store store) {
		String goodsId = req.str("goods_id"), userId = req.str("user_id");
		int count = req.num("count", 0);
		if (store.find("goods", "goods_id", goodsId) == null || store.find("users", "dzuserid", userId) == null || count < 1)
			return error("missing field");
		JsonObject o = new JsonObject();
		o.addProperty("goods_id", goodsId);
		o.addProperty("user_id", Integer.parseInt(userId));
		o.addProperty("order_count", count);
		o.addProperty("order_state", "0");
		o.addProperty("order_datetime", CommonApi.now());
		store.insert("orders", "order_id", o);
		return result(Store.pick(o, "order_id"));
	}

	/** user_id: all the user's orders, newest first, under orderList. */
	static JsonObject getUserAllOrderByUserId(Req req, Store store) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject o : Store.newestFirst(store.where("orders", "user_id", req.str("user_id")), "order_datetime"))
			rows.add(withGoods(store, o, "order_id", "goods_id", "order_count", "order_state"));
		JsonObject data = new JsonObject();
		data.addProperty("currentPage", 1);
		data.addProperty("totalPage", 1);
		JsonArray list = new JsonArray();
		for (JsonObject r : rows)
			list.add(r);
		data.add("orderList", list);
		return result(data);
	}
}
