/*
 * Part of the backend stand-in: orders: lists, cancel, status, dispatch, track, receipt.
 * Tables: "orders" (OrderInfo/Order names; userId is the carrier, ownerId the shipper), "orderCars"
 * (one record per car dispatched to an order, OrderCarRel names: relPK, orderId, seqNumber,
 * carPlate, carTel, driverName, carStatus 1 已指派 / 2 已发货 / 5 审核通过, orderCode, carDeliveNum,
 * carCost, carPayNum, carShipment, auditDate) and "orderStatus" (the history: orderId, orderDate,
 * orderComment). Cars come from "cars", track points from "tracks", receipt photos go to "images".
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

class OrderApi {

	private static final String[] STATUS = {"", "待执行", "执行中", "已完成", "已取消", "已结算", "已支付"};

	static void register(Backend b) {
		Store s = b.store;
		b.route("orderInfo/cgUserOrders.shtml", r -> page(s, r, o -> id(r).equals(shipper(s, o))));
		b.route("orderInfo/carUserOrders.shtml", r -> page(s, r, o -> id(r).equals(Store.text(o, "userId"))));
		b.route("orderInfo/findByUserIDList.shtml", r -> page(s, r, o -> involved(s, o, id(r)) && status(o) <= 2));
		b.route("orderInfo/findbyUserIdHisList.shtml", r -> page(s, r, o -> involved(s, o, id(r)) && status(o) > 2));
		b.route("orderInfo/orderCancel.shtml", r -> {
			JsonObject order = s.find("orders", "orderId", r.param("orderid"));
			if (order == null || !involved(s, order, id(r))) {
				return Backend.fail("订单不存在");
			}
			if (status(order) != 1 && status(order) != 2) {
				return Backend.fail("订单" + STATUS[status(order)] + "，不能取消");
			}
			order.addProperty("orderStatus", 4);
			for (JsonObject rel : s.where("orderCars", "orderId", r.param("orderid"))) {
				free(s, rel);
			}
			log(s, order, "订单取消：" + r.param("reason", "无"));
			return Backend.ok("订单已取消");
		});
		b.route("orderInfo/getorderstatus.shtml", r -> {
			JsonObject order = s.find("orders", "orderId", r.param("orderid"));
			if (order == null || !involved(s, order, id(r))) {
				return Backend.fail("订单不存在");
			}
			List<JsonObject> rows = new ArrayList<>();
			JsonObject made = new JsonObject();
			made.addProperty("orderId", Store.text(order, "orderId"));
			made.addProperty("orderDate", Store.text(order, "orderDate"));
			made.addProperty("orderComment", "订单生成");
			rows.add(made);
			rows.addAll(s.where("orderStatus", "orderId", Store.text(order, "orderId")));
			Collections.reverse(rows);
			return Backend.rows(rows);
		});
		b.route("carInfoQuery/findSendCarList.shtml", r ->
				Backend.page(sendable(s, id(r)), Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10"))));
		b.route("orderInfo/getordercarrel.shtml", r -> Backend.rows(s.where("orderCars", "orderId", r.param("orderid"))));
		b.route("orderInfo/orderrelcar.shtml", r -> dispatch(s, r));
		b.route("member/getcartrack.shtml", r -> {
			r.requireUser();
			JsonObject car = s.find("cars", "carPlate", r.param("plate"));
			JsonObject rel = s.find("orderCars", "carPlate", r.param("plate"));
			String tel = car != null ? Store.text(car, "carTelNo") : rel != null ? Store.text(rel, "carTel") : null;
			JsonObject driver = s.find("users", "mobile", tel);
			List<JsonObject> points = driver == null ? new ArrayList<>() : s.where("tracks", "userId", Store.text(driver, "id"));
			if (points.isEmpty()) {
				return Backend.fail("暂无该车辆的位置信息");
			}
			Collections.reverse(points);
			return Backend.rows(points);
		});
		b.route("orderInfo/uploadpic.shtml", r -> {
			r.requireUser();
			JsonObject rel = s.find("orderCars", "relPK", r.param("relpk"));
			byte[] pic = r.files.get("pic");
			if (rel == null || !Store.text(rel, "orderId").equals(r.param("oid"))) {
				return Backend.fail("派车记录不存在");
			}
			if (pic == null || pic.length == 0) {
				return Backend.fail("请选择回单图片");
			}
			JsonObject order = s.find("orders", "orderId", r.param("oid"));
			JsonObject image = ImageApi.add(s, Store.text(order, "userId"), "7", Store.text(rel, "carPlate"),
					r.param("oid"), r.param("relpk"), pic);
			image.addProperty("x", r.param("x"));
			image.addProperty("y", r.param("y"));
			JsonObject shown = image.deepCopy();
			shown.remove("file");
			Map<String, Object> reply = Backend.row(shown);
			reply.put("info", "回单上传成功");
			return reply;
		});
		b.route("orderInfo/auditordercar.shtml", r -> {
			JsonObject rel = s.find("orderCars", "relPK", r.param("relPK"));
			JsonObject order = rel == null ? null : s.find("orders", "orderId", Store.text(rel, "orderId"));
			if (order == null || !id(r).equals(shipper(s, order))) {
				return Backend.fail("只有货主可以确认回单");
			}
			if (status(order) != 2 || Store.text(rel, "carStatus").equals("5")) {
				return Backend.fail("该车辆的回单不能再确认");
			}
			double pay, ship;
			try {
				pay = Double.parseDouble(r.param("carPayNum", ""));
				ship = Double.parseDouble(r.param("carShipment", ""));
			} catch (NumberFormatException e) {
				return Backend.fail("实际交付量和实际发货量必须为数字");
			}
			rel.addProperty("carPayNum", pay);
			rel.addProperty("carShipment", ship);
			rel.addProperty("carStatus", 5);
			rel.addProperty("auditDate", now().substring(0, 10));
			free(s, rel);
			log(s, order, "回单确认：" + Store.text(rel, "carPlate") + "，实际交付量" + pay + "，实际发货量" + ship);
			if (s.where("orderCars", "orderId", Store.text(order, "orderId")).stream().allMatch(c -> Store.text(c, "carStatus").equals("5"))) {
				order.addProperty("orderStatus", 3);
				order.addProperty("orderFinish", now().substring(0, 10));
				log(s, order, "订单已完成");
			}
			Map<String, Object> reply = Backend.row(order);
			reply.put("info", "回单确认成功");
			return reply;
		});
	}

	/**
	 * A JSON array of {orderId, carPlate[, carTel, driverName]}: from the order's carrier it ties
	 * the cars to the order (each must be one the carrier can send); from the shipper it confirms
	 * cars already tied.
	 */
	private static Object dispatch(Store s, Backend.Request r) {
		String uid = id(r);
		JsonArray cars = r.json != null && r.json.isJsonArray() ? r.json.getAsJsonArray() : new JsonArray();
		if (cars.isEmpty()) {
			return Backend.fail("请选择要派的车辆");
		}
		JsonObject order = s.find("orders", "orderId", Store.text(cars.get(0).getAsJsonObject(), "orderId"));
		if (order == null) {
			return Backend.fail("订单不存在");
		}
		if (status(order) != 1 && status(order) != 2) {
			return Backend.fail("订单" + STATUS[status(order)] + "，不能派车");
		}
		boolean carrier = uid.equals(Store.text(order, "userId"));
		if (!carrier && !uid.equals(shipper(s, order))) {
			return Backend.fail("无权为该订单派车");
		}
		List<JsonObject> found = new ArrayList<>();
		List<String> plates = new ArrayList<>();
		for (JsonElement e : cars) {
			String plate = Store.text(e.getAsJsonObject(), "carPlate");
			JsonObject match = null;
			for (JsonObject c : carrier ? sendable(s, uid) : s.where("orderCars", "orderId", Store.text(order, "orderId"))) {
				if (plate.equals(Store.text(c, "carPlate")) && (carrier || Store.text(c, "carStatus").equals("1"))) {
					match = c;
				}
			}
			if (match == null) {
				return Backend.fail(carrier ? "车辆" + plate + "不能派车" : "车辆" + plate + "不在待确认的派车中");
			}
			found.add(match);
			plates.add(plate);
		}
		for (int i = 0; i < found.size(); i++) {
			if (carrier) {
				tie(s, order, found.get(i), cars.get(i).getAsJsonObject());
			} else {
				found.get(i).addProperty("carStatus", 2);
			}
		}
		order.addProperty("orderStatus", 2);
		log(s, order, (carrier ? "承运方派车：" : "货主确认派车：") + String.join("，", plates));
		return Backend.ok(carrier ? "派车成功" : "确认派车成功");
	}

	/** A dispatch record for the car: its share of the weight left and of the price, and a sign-off code. */
	private static void tie(Store s, JsonObject order, JsonObject car, JsonObject sent) {
		List<JsonObject> tied = s.where("orderCars", "orderId", Store.text(order, "orderId"));
		double weight = order.get("cgWeight").getAsDouble(), left = weight;
		for (JsonObject c : tied) {
			left -= c.get("carDeliveNum").getAsDouble();
		}
		long load = Math.round(Math.max(0, Math.min(left, car.get("carWeight").getAsDouble())));
		JsonObject rel = new JsonObject();
		rel.addProperty("orderId", Store.text(order, "orderId"));
		rel.addProperty("seqNumber", String.valueOf(tied.size() + 1));
		rel.addProperty("carPlate", Store.text(car, "carPlate"));
		rel.addProperty("carTel", Store.text(sent, "carTel").isEmpty() ? Store.text(car, "carTelNo") : Store.text(sent, "carTel"));
		rel.addProperty("driverName", Store.text(sent, "driverName").isEmpty() ? Store.text(car, "driverName") : Store.text(sent, "driverName"));
		rel.addProperty("carDeliveNum", load);
		rel.addProperty("carCost", weight > 0 ? Math.round(order.get("orderQuote").getAsDouble() * load / weight) : 0);
		rel.addProperty("carPayNum", 0);
		rel.addProperty("carShipment", 0);
		rel.addProperty("carStatus", 1);
		rel.addProperty("orderCode", String.format("%06d", new Random().nextInt(1000000)));
		rel.addProperty("superCargo", "");
		rel.addProperty("cgDamage", 0);
		rel.addProperty("auditDate", "");
		s.insert("orderCars", "relPK", rel);
		car.addProperty("carStatus", 2);
	}

	/** The user's cars (own or attached to the user's company) that are audited and idle. */
	private static List<JsonObject> sendable(Store s, String uid) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject c : s.table("cars")) {
			if ((uid.equals(Store.text(c, "userID")) || uid.equals(Store.text(c, "compId")))
					&& Store.text(c, "carCheck").equals("2") && Store.text(c, "carStatus").equals("1")) {
				out.add(c);
			}
		}
		return out;
	}

	/** The car of a dispatch record goes back to idle. */
	private static void free(Store s, JsonObject rel) {
		JsonObject car = s.find("cars", "carPlate", Store.text(rel, "carPlate"));
		if (car != null) {
			car.addProperty("carStatus", 1);
		}
	}

	/** The user's orders, newest first. */
	private static Object page(Store s, Backend.Request r, Predicate<JsonObject> mine) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject o : s.table("orders")) {
			if (mine.test(o)) {
				rows.add(0, o);
			}
		}
		rows.sort(Comparator.comparing((JsonObject o) -> Store.text(o, "orderDate")).reversed());
		return Backend.page(rows, Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10")));
	}

	/** The shipper: the order's ownerId, else the owner of its goods. */
	static String shipper(Store s, JsonObject order) {
		JsonObject goods = s.find("goods", "cgID", Store.text(order, "cgId"));
		return !Store.text(order, "ownerId").isEmpty() || goods == null ? Store.text(order, "ownerId") : Store.text(goods, "userID");
	}

	private static boolean involved(Store s, JsonObject order, String uid) {
		return uid.equals(Store.text(order, "userId")) || uid.equals(shipper(s, order));
	}

	private static String id(Backend.Request r) {
		return Store.text(r.requireUser(), "id");
	}

	private static int status(JsonObject order) {
		return order.get("orderStatus").getAsInt();
	}

	private static void log(Store s, JsonObject order, String comment) {
		JsonObject entry = new JsonObject();
		entry.addProperty("orderId", Store.text(order, "orderId"));
		entry.addProperty("orderDate", now());
		entry.addProperty("orderComment", comment);
		s.table("orderStatus").add(entry);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
