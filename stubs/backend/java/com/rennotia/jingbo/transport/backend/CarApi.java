/*
 * Part of the backend stand-in: the user's vehicles, logistics companies and the sign-off code check.
 * A record of the "cars" table carries the fields of the app's TruckInfo; carCheck 1 未审核, 2 已审核,
 * 3 审核未通过 (a new vehicle waits with 1).
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class CarApi {

	/** What the owner's forms may set on a vehicle; the rest (owner, audit, state) is the server's. */
	private static final String[] FIELDS = {"carPlate", "carOwner", "carOwnerTel", "carOwnerNo", "carNo",
			"carVerifyDate", "carFprovince", "carFcity", "carFcounty", "carTprovince", "carTcity", "carTcounty",
			"carType", "carLength", "carWidth", "carHeight", "carWeight", "carTelNo", "driverName", "transType",
			"compName", "compId"};

	static void register(Backend b) {
		Store s = b.store;
		b.route("carInfoQuery/findByUserIDList.shtml", r -> Backend.page(
				s.where("cars", "userID", Store.text(r.requireUser(), "id")),
				Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10"))));
		b.route("carInfo/addCarInfo.shtml", r -> {
			JsonObject user = r.requireUser();
			JsonObject car = new JsonObject();
			String refused = copy(s, r, car);
			if (refused != null) {
				return Backend.fail(refused);
			}
			car.addProperty("userID", Store.text(user, "id"));
			car.addProperty("userName", Store.text(user, "userName"));
			car.addProperty("userRealName", Store.text(user, "userRealName"));
			car.addProperty("carRegDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			car.addProperty("carCheck", 1);
			car.addProperty("carStatus", 1);
			car.addProperty("delFlag", 0);
			s.insert("cars", "carID", car);
			return Backend.ok("车辆添加成功，请等待审核");
		});
		b.route("carInfo/updateCarInfo.shtml", r -> {
			JsonObject car = s.find("cars", "carID", r.param("carID"));
			if (car == null) {
				return Backend.fail("车辆不存在");
			}
			if (!Store.text(car, "userID").equals(Store.text(r.requireUser(), "id"))) {
				return Backend.fail("只能修改自己的车辆");
			}
			String refused = copy(s, r, car);
			return refused != null ? Backend.fail(refused) : Backend.ok("车辆信息已保存");
		});
		b.route("member/getmemlist.shtml", r -> {
			List<JsonObject> members = new ArrayList<>();
			for (JsonObject u : s.where("users", "memberType", r.param("memtype"))) {
				members.add(Store.visible(u));
			}
			int limit = Integer.parseInt(r.param("limit", "0"));
			return limit <= 0 ? Backend.rows(members) : Backend.page(members, Integer.parseInt(r.param("page", "1")), limit);
		});
		// the sign-off code of a car on an order (table "orderCars", records of the app's OrderCarRel)
		b.route("orderInfo/validatecode.shtml", r -> {
			r.requireUser();
			for (JsonObject rel : s.where("orderCars", "carPlate", r.param("plate"))) {
				if (Store.text(rel, "orderCode").equals(r.param("code"))) {
					return Backend.ok("签收码正确：车辆" + r.param("plate") + "，订单" + Store.text(rel, "orderId"));
				}
			}
			return Backend.fail("车牌号码与签收码不符");
		});
	}

	/** Copies the form's fields onto the car; the reason when the plate belongs to another car. */
	private static String copy(Store s, Backend.Request r, JsonObject car) {
		JsonObject other = s.find("cars", "carPlate", r.param("carPlate"));
		if (other != null && other != car) {
			return "车牌号" + r.param("carPlate") + "已登记";
		}
		for (String f : FIELDS) {
			JsonElement v = r.json.getAsJsonObject().get(f);
			if (v != null) {
				car.add(f, v);
			}
		}
		return null;
	}
}
