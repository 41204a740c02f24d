/*
 * Part of the backend stand-in: publishing, editing and deleting the user's goods.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

class MyGoodsApi {

	static void register(Backend b) {
		Store s = b.store;
		b.route("cargo/addCargo.shtml", r -> {
			String userId = Store.text(r.requireUser(), "id");
			JsonObject goods = whole(r.json.getAsJsonObject().deepCopy());
			goods.addProperty("userID", userId);
			goods.addProperty("cgUserID", userId);
			goods.addProperty("cgCompany", Store.text(r.user, "userRealName"));
			goods.addProperty("cgPubTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			goods.addProperty("cgIsPublish", 1);
			goods.addProperty("cgIsDeal", 1);
			goods.addProperty("delFlag", 1);
			Map<String, Object> reply = Backend.ok("货源发布成功");
			reply.put("rows", List.of(s.insert("goods", "cgID", goods)));
			return reply;
		});
		b.route("cargo/updateCargo.shtml", r -> {
			JsonObject goods = own(s, r, r.param("cgID"));
			if (goods == null) {
				return Backend.fail("货源不存在");
			}
			whole(r.json.getAsJsonObject()).entrySet().forEach(e -> goods.add(e.getKey(), e.getValue()));
			Map<String, Object> reply = Backend.ok("货源修改成功");
			reply.put("rows", List.of(goods));
			return reply;
		});
		b.route("cargo/delCargo.shtml", r -> {
			JsonObject goods = own(s, r, r.param("cgid"));
			if (goods == null) {
				return Backend.fail("货源不存在");
			}
			s.table("goods").remove(goods);
			return Backend.ok("货源已删除");
		});
		b.route("cargoQuery/cargocuilist.shtml", r -> {
			List<JsonObject> mine = new ArrayList<>(s.where("goods", "cgUserID", Store.text(r.requireUser(), "id")));
			Collections.reverse(mine); // newest first
			return Backend.page(mine, Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10")));
		});
	}

	/** The members that the forms send as floats and model/Goods reads as int. */
	private static final List<String> INT_FIELDS = List.of("cgWeight", "cgVolume", "cgCarLength", "cgTransCost");

	/** The goods with each of those members that is a number kept as a whole one (12.5 becomes 13). */
	private static JsonObject whole(JsonObject goods) {
		for (String field : INT_FIELDS) {
			JsonElement e = goods.get(field);
			if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
				goods.addProperty(field, Math.round(e.getAsDouble()));
			}
		}
		return goods;
	}

	/** The user's own goods of that id, or null. */
	private static JsonObject own(Store s, Backend.Request r, String cgId) {
		JsonObject goods = s.find("goods", "cgID", cgId);
		return goods != null && Store.text(goods, "cgUserID").equals(Store.text(r.requireUser(), "id")) ? goods : null;
	}
}
