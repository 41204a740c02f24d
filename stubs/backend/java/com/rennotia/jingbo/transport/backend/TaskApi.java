/*
 * Part of the backend stand-in: driver tasks. A driver's task is a car dispatched to an order
 * ("orderCars") whose phone is the driver's; its record in "tasks" (MyTask names, missionId = the
 * dispatch's relPK) is made the first time the driver's list is read and keeps what the driver
 * submits. Status: 1 待执行 → (start mileage) 2 执行中 → (loaded weight) 4 已装车 → (finish
 * figures) 3 已完成; 5 已取消 when the order is cancelled. Receipt photos go to "taskPics".
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class TaskApi {

	static void register(Backend b) {
		Store s = b.store;
		b.route("driver/milist.shtml", r -> page(r, tasks(s, r.requireUser(), false)));
		b.route("driver/hismilist.shtml", r -> page(r, tasks(s, r.requireUser(), true)));
		b.route("driver/getmissiondata.shtml", r -> {
			JsonObject task = own(s, r, r.param("mid"));
			return task == null ? Backend.fail("任务不存在") : Backend.row(task);
		});
		b.route("driver/updatemisdata.shtml", r -> {
			JsonObject task = null;
			for (JsonElement e : r.json.getAsJsonArray()) {
				JsonObject item = e.getAsJsonObject();
				task = own(s, r, Store.text(item, "misId"));
				if (task == null) {
					return Backend.fail("任务不存在");
				}
				String key = Store.text(item, "key");
				double value = item.get("value").getAsDouble();
				if (key.equals("begin") || key.equals("end")) {
					task.addProperty(key, (int) value);
				} else {
					task.addProperty(key, value);
				}
			}
			if (task == null) {
				return Backend.fail("没有要提交的数据");
			}
			int next = new int[] {0, 2, 4, 0, 3, 0}[task.get("mStatus").getAsInt()];
			if (next > 0) {
				task.addProperty("mStatus", next);
			}
			return Backend.ok("任务信息已提交");
		});
		b.route("driver/getpicnum.shtml", r -> {
			Map<String, Object> reply = Backend.ok("");
			reply.put("total", s.where("taskPics", "misId", r.param("misid")).size());
			return reply;
		});
		b.route("driver/uploadpic.shtml", r -> {
			JsonObject task = own(s, r, r.param("oid"));
			if (task == null) {
				return Backend.fail("任务不存在");
			}
			JsonObject rel = s.find("orderCars", "relPK", r.param("oid"));
			if (!Store.text(rel, "orderCode").equals(r.param("code"))) {
				return Backend.fail("验证码错误");
			}
			if (r.files.get("pic") == null || r.files.get("pic").length == 0) {
				return Backend.fail("请选择回单照片");
			}
			JsonObject pic = new JsonObject();
			pic.addProperty("misId", r.param("oid"));
			pic.addProperty("x", r.param("x"));
			pic.addProperty("y", r.param("y"));
			pic.addProperty("size", r.files.get("pic").length);
			s.table("taskPics").add(pic);
			return Backend.ok("回单已上传");
		});
	}

	/** The user's task with the mission id, or null. */
	private static JsonObject own(Store s, Backend.Request r, String missionId) {
		for (JsonObject t : tasks(s, r.requireUser(), null)) {
			if (Store.text(t, "missionId").equals(missionId)) {
				return t;
			}
		}
		return null;
	}

	/** The driver's tasks, newest dispatch first: current ones, finished ones, or (null) all. */
	private static List<JsonObject> tasks(Store s, JsonObject driver, Boolean history) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject rel : s.where("orderCars", "carTel", Store.text(driver, "mobile"))) {
			JsonObject order = s.find("orders", "orderId", Store.text(rel, "orderId"));
			if (order == null) {
				continue;
			}
			JsonObject task = s.find("tasks", "missionId", Store.text(rel, "relPK"));
			if (task == null) {
				task = new JsonObject();
				task.addProperty("missionId", Store.text(rel, "relPK"));
				task.addProperty("orderId", Store.text(order, "orderId"));
				task.addProperty("cgName", Store.text(order, "cgName"));
				task.addProperty("cgFLocation", Store.text(order, "cgFProv") + Store.text(order, "cgFCity") + Store.text(order, "cgFCounty"));
				task.addProperty("cgTLocation", Store.text(order, "cgTProv") + Store.text(order, "cgTCity") + Store.text(order, "cgTCounty"));
				// The order's cgType is its trade mode; the goods type (1 普货, 2 危化品) is the goods' own.
				JsonObject goods = s.find("goods", "cgID", Store.text(order, "cgId"));
				task.addProperty("cgType", goods != null && Store.text(goods, "cgType").equals("2") ? "危化品" : "普货");
				task.addProperty("cgTime", Store.text(order, "cgDate"));
				task.addProperty("cgDriver", Store.text(rel, "driverName"));
				task.addProperty("cgWeight", rel.get("carDeliveNum").getAsDouble());
				task.addProperty("cgVoloume", order.has("cgVol") ? order.get("cgVol").getAsDouble() : 0);
				String carStatus = Store.text(rel, "carStatus");
				task.addProperty("mStatus", carStatus.equals("5") ? 3 : carStatus.equals("2") ? 2 : 1);
				s.table("tasks").add(task);
			}
			if (Store.text(order, "orderStatus").equals("4")) {
				task.addProperty("mStatus", 5);
			}
			int status = task.get("mStatus").getAsInt();
			if (history == null || history == (status == 3 || status == 5)) {
				out.add(0, task);
			}
		}
		return out;
	}

	private static Object page(Backend.Request r, List<JsonObject> tasks) {
		return Backend.page(tasks, Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10")));
	}
}
