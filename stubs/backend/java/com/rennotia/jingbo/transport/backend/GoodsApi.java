/*
 * Part of the backend stand-in: the goods board: lists, grab, bid and split.
 * Goods are open on the board until dealt (cgIsDeal 2) or deleted (delFlag 0). Bidding on a goods
 * runs BID_HOURS from when the stand-in first serves its bid state (cgBidEnd); once it has ended,
 * the lowest offer becomes an order. Grab, the end of a bid and split each add a record to
 * "orders" with the field names of the app's OrderInfo (which holds those of Order too): userId is
 * the carrier who took the goods, ownerId the goods' owner.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

class GoodsApi {

	static final int BID_HOURS = 72;
	/** The first entries of the app's province, city and county lists: no place, so no filter. */
	private static final List<String> ANY = List.of("", "省份", "市区", "县区");
	private static final String[][] FILTERS = {{"cgfprovince", "cgFprovince"}, {"cgfcity", "cgFcity"},
			{"cgfcountry", "cgFcountry"}, {"cgtprovince", "cgTprovince"}, {"cgtcity", "cgTcity"},
			{"cgtcountry", "cgTcountry"}, {"cgcartype", "cgCarType"}};

	static void register(Backend b) {
		Store s = b.store;
		b.route("cargoQuery/cargoinfolistfp.shtml", r -> {
			closeBids(s);
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject g : s.table("goods")) {
				if (open(g) && num(g, "cgTradeMode") == Double.parseDouble(r.param("cgtrademode", "1")) && matches(g, r)) {
					list.add(g);
				}
			}
			list.sort(Comparator.comparing((JsonObject g) -> Store.text(g, "cgPubTime")).reversed());
			return Backend.page(list, Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10")));
		});
		b.route("cargo/pickCargo.shtml", r -> {
			JsonObject user = r.requireUser();
			JsonObject goods = openGoods(s, r.param("cgid"));
			goods.addProperty("cgIsDeal", 2);
			goods.addProperty("cgDealTime", now(0));
			Map<String, Object> reply = Backend.rows(List.of(order(s, goods, user, num(goods, "cgTransCost"))));
			reply.put("info", "抢单成功");
			return reply;
		});
		b.route("cargoBid/queryBid.shtml", r -> Backend.row(bid(s, goods(s, r.param("cgid")))));
		b.route("cargoBid/addBid.shtml", r -> {
			JsonObject user = r.requireUser();
			JsonObject goods = openGoods(s, r.param("cgID"));
			if (bid(s, goods).get("second").getAsInt() <= 0) {
				return Backend.fail("竞价已结束");
			}
			int quote = Integer.parseInt(r.param("userQuote", "0"));
			if (quote <= 0 || quote > num(goods, "cgTransCost")) {
				return Backend.fail("出价须大于0元且不高于运费");
			}
			JsonObject offer = new JsonObject();
			offer.addProperty("cgID", Store.text(goods, "cgID"));
			offer.addProperty("userID", Store.text(user, "id"));
			offer.addProperty("currentQuote", quote);
			offer.addProperty("bidTime", now(0));
			s.insert("bids", "bidID", offer);
			return Backend.ok("出价成功");
		});
		b.route("minuscg/pickcargo.shtml", r -> {
			JsonObject user = r.requireUser();
			JsonObject goods = openGoods(s, r.param("cgid"));
			String field = num(goods, "cgTradeType") == 2 ? "cgVolume" : "cgWeight";
			double pick = Double.parseDouble(r.param("picknum", "0"));
			int left = (int) num(goods, field);
			if (pick <= 0 || pick > left || pick != Math.floor(pick)) {
				return Backend.fail("抢单量须为不大于" + left + "的整数");
			}
			goods.addProperty(field, left - (int) pick);
			if (left == pick) {
				goods.addProperty("cgIsDeal", 2);
				goods.addProperty("cgDealTime", now(0));
			}
			JsonObject order = order(s, goods, user, num(goods, "cgTransCost"));
			order.addProperty("cgNumber", pick);
			order.addProperty(field.equals("cgVolume") ? "cgVol" : "cgWeight", pick);
			Map<String, Object> reply = Backend.rows(List.of(order));
			reply.put("info", "抢单成功");
			return reply;
		});
	}

	/** A number member; 0 when absent. */
	static double num(JsonObject o, String field) {
		String v = Store.text(o, field);
		return v.isEmpty() ? 0 : Double.parseDouble(v);
	}

	static boolean open(JsonObject g) {
		return !Store.text(g, "delFlag").equals("0") && !Store.text(g, "cgIsDeal").matches("[23]");
	}

	private static boolean matches(JsonObject g, Backend.Request r) {
		for (String[] f : FILTERS) {
			String want = r.param(f[0]);
			if (want != null && !ANY.contains(want) && !want.equals(Store.text(g, f[1]))) {
				return false;
			}
		}
		String type = r.param("cgtype", "");
		String typeName = Store.text(g, "cgType").equals("1") ? "普货" : "危化品";
		return (type.isEmpty() || type.equals(Store.text(g, "cgType")) || type.equals(typeName))
				&& Store.text(g, "cgName").contains(r.param("cgname", ""))
				&& sameDay(r.param("cgdate"), Store.text(g, "cgDate"))
				&& sameDay(r.param("cgpubtime"), Store.text(g, "cgPubTime"));
	}

	/** True when no day is asked for, or both name the same day (yyyy-M-d against yyyy-MM-dd ...). */
	private static boolean sameDay(String want, String have) {
		if (want == null || want.isEmpty()) {
			return true;
		}
		String[] a = want.trim().split("[- ]");
		String[] h = have.trim().split("[- ]");
		for (int i = 0; i < 3; i++) {
			if (h.length <= i || h[i].isEmpty() || Integer.parseInt(a[i]) != Integer.parseInt(h[i])) {
				return false;
			}
		}
		return true;
	}

	private static JsonObject goods(Store s, String id) {
		JsonObject g = s.find("goods", "cgID", id);
		if (g == null) {
			throw new IllegalStateException("货源不存在");
		}
		return g;
	}

	private static JsonObject openGoods(Store s, String id) {
		JsonObject g = goods(s, id);
		if (!open(g)) {
			throw new IllegalStateException("该货源已成交");
		}
		return g;
	}

	/** The bid state of a goods as the app's BidInfo: lowest, second lowest and highest offer, seconds left. */
	static JsonObject bid(Store s, JsonObject goods) throws Exception {
		if (Store.text(goods, "cgBidEnd").isEmpty()) {
			goods.addProperty("cgBidEnd", now(BID_HOURS));
		}
		List<JsonObject> offers = offers(s, goods);
		JsonObject bid = new JsonObject();
		bid.addProperty("cgID", Store.text(goods, "cgID"));
		bid.addProperty("minQuote", offers.isEmpty() ? 0 : quote(offers.get(0)));
		bid.addProperty("secQuote", offers.size() < 2 ? 0 : quote(offers.get(1)));
		bid.addProperty("maxQuote", offers.isEmpty() ? 0 : quote(offers.get(offers.size() - 1)));
		long left = format().parse(Store.text(goods, "cgBidEnd")).getTime() - System.currentTimeMillis();
		bid.addProperty("second", Math.max(0, left / 1000));
		return bid;
	}

	/** The goods' offers, lowest first (the earlier of two equal ones first). */
	private static List<JsonObject> offers(Store s, JsonObject goods) {
		List<JsonObject> offers = s.where("bids", "cgID", Store.text(goods, "cgID"));
		offers.sort(Comparator.comparingInt(GoodsApi::quote));
		return offers;
	}

	private static int quote(JsonObject offer) {
		return offer.get("currentQuote").getAsInt();
	}

	/** Bidding that has ended with offers goes to the lowest one as an order. */
	static void closeBids(Store s) throws Exception {
		for (JsonObject g : s.table("goods")) {
			if (open(g) && num(g, "cgTradeMode") == 2 && !Store.text(g, "cgBidEnd").isEmpty()
					&& bid(s, g).get("second").getAsInt() == 0 && !offers(s, g).isEmpty()) {
				JsonObject best = offers(s, g).get(0);
				g.addProperty("cgIsDeal", 2);
				g.addProperty("cgDealTime", now(0));
				order(s, g, s.find("users", "id", Store.text(best, "userID")), quote(best));
			}
		}
	}

	/** A new order of the goods for the carrier, stored and returned. */
	private static JsonObject order(Store s, JsonObject g, JsonObject carrier, double quote) {
		JsonObject owner = s.find("users", "id", Store.text(g, "cgUserID"));
		JsonObject o = new JsonObject();
		o.addProperty("orderName", Store.text(g, "cgName"));
		o.addProperty("cgId", Store.text(g, "cgID"));
		o.addProperty("cgName", Store.text(g, "cgName"));
		o.addProperty("cgAddr", Store.text(g, "cgAddr"));
		o.addProperty("cgDate", Store.text(g, "cgDate"));
		String[][] places = {{"cgFProv", "cgFprovince"}, {"cgFCity", "cgFcity"}, {"cgFCounty", "cgFcountry"},
				{"cgTProv", "cgTprovince"}, {"cgTCity", "cgTcity"}, {"cgTCounty", "cgTcountry"}};
		for (String[] p : places) {
			o.addProperty(p[0], Store.text(g, p[1]));
		}
		o.addProperty("fromAddress", String.join("-", Store.text(g, "cgFprovince"), Store.text(g, "cgFcity"), Store.text(g, "cgFcountry")));
		o.addProperty("toAddress", String.join("-", Store.text(g, "cgTprovince"), Store.text(g, "cgTcity"), Store.text(g, "cgTcountry")));
		o.addProperty("orderDate", now(0));
		o.addProperty("userId", Store.text(carrier, "id"));
		o.addProperty("userName", Store.text(carrier, "userRealName"));
		o.addProperty("mobile", Store.text(carrier, "mobile"));
		o.addProperty("ownerId", Store.text(g, "cgUserID"));
		o.addProperty("ownerName", owner == null ? "" : Store.text(owner, "userRealName"));
		o.addProperty("orderQuote", quote);
		o.addProperty("orderStatus", 1);
		o.addProperty("orderType", 1);
		o.addProperty("cgType", (int) num(g, "cgTradeMode"));
		o.addProperty("cgWeight", num(g, "cgWeight"));
		o.addProperty("cgVol", num(g, "cgVolume"));
		o.addProperty("orderComment", Store.text(g, "cgComment"));
		return s.insert("orders", "orderId", o);
	}

	/** The time hours from now, as the goods and orders hold times. */
	private static String now(int hours) {
		return format().format(new Date(System.currentTimeMillis() + hours * 3600_000L));
	}

	private static SimpleDateFormat format() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
}
