/*
 * Part of the backend stand-in: payable and receivable accounts, computed from the
 * orders. Each finished order (status 3 已完成, 5 已结算, 6 已支付) is one settlement: payable to the
 * owner of its goods (ownerId), receivable by its carrier (userId); it is paid when isPayed is 1 or
 * its status is 6. The reply's row holds the totals of all matching settlements.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class BalanceApi {

	static void register(Backend b) {
		b.route("banlance/payble.shtml", r -> accounts(b.store, r, "ownerId"));
		b.route("banlance/recive.shtml", r -> accounts(b.store, r, "userId"));
	}

	/** side: the order's field that holds the user's id. */
	private static Object accounts(Store s, Backend.Request r, String side) throws ParseException {
		String me = Store.text(r.requireUser(), "id");
		String begin = r.param("begin", ""), end = r.param("end", ""), name = r.param("uname", "");
		String status = r.param("status", "");
		List<JsonObject> rows = new ArrayList<>();
		float sum = 0, settled = 0;
		for (JsonObject o : s.table("orders")) {
			int state = o.get("orderStatus").getAsInt();
			if (!me.equals(Store.text(o, side)) || !(state == 3 || state == 5 || state == 6)) {
				continue;
			}
			JsonObject row = balance(o, state);
			String day = Store.text(row, "settleTime");
			if (!begin.isEmpty() && day(day) < day(begin) || !end.isEmpty() && day(day) > day(end)
					|| !Store.text(row, "cgUserName").contains(name) && !Store.text(row, "carUserName").contains(name)
					|| !status.isEmpty() && !status.equals(Store.text(row, "settleStatus"))) {
				continue;
			}
			rows.add(row);
			sum += row.get("amount").getAsFloat();
			settled += row.get("settleStatus").getAsInt() == 1 ? row.get("amount").getAsFloat() : 0;
		}
		rows.sort(Comparator.comparing((JsonObject o) -> Store.text(o, "settleTime")).reversed());
		JsonObject amount = new JsonObject();
		amount.addProperty("beginAt", !begin.isEmpty() || rows.isEmpty() ? begin : date(rows.get(rows.size() - 1)));
		amount.addProperty("endAt", !end.isEmpty() || rows.isEmpty() ? end : date(rows.get(0)));
		amount.addProperty("sumAcount", sum);
		amount.addProperty("settled", settled);
		amount.addProperty("unSettled", sum - settled);
		Map<String, Object> reply = Backend.page(rows, Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10")));
		reply.put("row", amount);
		return reply;
	}

	/** The order as a settlement record (model.BalanceInfo). */
	private static JsonObject balance(JsonObject o, int state) {
		boolean paid = state == 6 || Store.text(o, "isPayed").equals("1");
		JsonObject b = new JsonObject();
		b.addProperty("banlanceId", Store.text(o, "orderId"));
		b.addProperty("cgUserId", Store.text(o, "ownerId"));
		b.addProperty("cgUserName", Store.text(o, "ownerName"));
		b.addProperty("carUserId", Store.text(o, "userId"));
		b.addProperty("carUserName", Store.text(o, "userName"));
		b.addProperty("orderId", Store.text(o, "orderId"));
		b.addProperty("orderDate", Store.text(o, "orderDate"));
		b.addProperty("cgId", Store.text(o, "cgId"));
		b.addProperty("cgName", Store.text(o, "cgName"));
		b.addProperty("flocation", place(o, "cgFProv", "cgFCity", "cgFCounty"));
		b.addProperty("tlocation", place(o, "cgTProv", "cgTCity", "cgTCounty"));
		b.addProperty("cgTradeType", o.has("cgType") ? o.get("cgType").getAsInt() : 0);
		b.addProperty("cgWeight", o.has("cgWeight") ? o.get("cgWeight").getAsDouble() : 0);
		b.addProperty("cgVol", o.has("cgVol") ? o.get("cgVol").getAsDouble() : 0);
		b.addProperty("cgTransCost", o.get("orderQuote").getAsDouble());
		b.addProperty("amount", o.get("orderQuote").getAsDouble());
		b.addProperty("settleStatus", paid ? 1 : 0);
		b.addProperty("settleTime", Store.text(o, "orderFinish"));
		b.addProperty("patyTime", paid ? Store.text(o, "orderFinish") : "");
		b.addProperty("carPlate", Store.text(o, "carPlate"));
		return b;
	}

	private static String place(JsonObject o, String... fields) {
		StringBuilder p = new StringBuilder();
		for (String f : fields) {
			p.append(Store.text(o, f));
		}
		return p.toString();
	}

	/** A day as the app's date fields write it (yyyy-M-d), or the start of a date-time text. */
	private static long day(String text) throws ParseException {
		return new SimpleDateFormat("yyyy-M-d").parse(text).getTime();
	}

	private static String date(JsonObject row) {
		return Store.text(row, "settleTime").split(" ")[0];
	}
}
