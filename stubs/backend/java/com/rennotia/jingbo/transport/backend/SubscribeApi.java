/*
 * Part of the backend stand-in: route subscriptions and the goods on them. A route
 * matches goods from its province, and from its city and county when it names them, to the same
 * for the target.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class SubscribeApi {

	static final String[] ROUTE = {"fromProv", "fromCity", "fromCounty", "toProv", "toCity", "toCounty"};
	static final String[] GOODS = {"cgFprovince", "cgFcity", "cgFcountry", "cgTprovince", "cgTcity", "cgTcountry"};

	static void register(Backend b) {
		Store s = b.store;
		b.route("usersc/getsclist.shtml", r -> Backend.page(s.where("subscriptions", "userID", Store.text(r.requireUser(), "id")),
				Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10"))));
		b.route("usersc/addus.shtml", r -> {
			JsonObject route = new JsonObject();
			route.addProperty("userID", Store.text(r.requireUser(), "id"));
			for (String f : ROUTE) {
				route.addProperty(f, r.param(f, ""));
			}
			s.insert("subscriptions", "subID", route);
			return Backend.ok("添加订阅成功");
		});
		b.route("usersc/del.shtml", r -> {
			JsonObject route = s.find("subscriptions", "subID", r.param("subid"));
			if (route == null || !Store.text(route, "userID").equals(Store.text(r.requireUser(), "id"))) {
				return Backend.fail("订阅路线不存在");
			}
			s.table("subscriptions").remove(route);
			return Backend.ok("删除订阅路线成功");
		});
		b.route("cargoQuery/cargonuslist.shtml", r -> {
			List<JsonObject> routes = s.where("subscriptions", "userID", Store.text(r.requireUser(), "id"));
			List<JsonObject> goods = new ArrayList<>();
			for (JsonObject g : s.table("goods")) {
				if (!Store.text(g, "delFlag").equals("0") && routes.stream().anyMatch(route -> on(route, g))) {
					goods.add(g);
				}
			}
			goods.sort(Comparator.comparing((JsonObject g) -> Store.text(g, "cgPubTime")).reversed());
			return Backend.page(goods, Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10")));
		});
	}

	/** Whether the goods run on the route: each part the route names is the goods' own. */
	private static boolean on(JsonObject route, JsonObject goods) {
		for (int i = 0; i < ROUTE.length; i++) {
			String want = Store.text(route, ROUTE[i]);
			if (!want.isEmpty() && !want.equals(Store.text(goods, GOODS[i]))) {
				return false;
			}
		}
		return true;
	}
}
