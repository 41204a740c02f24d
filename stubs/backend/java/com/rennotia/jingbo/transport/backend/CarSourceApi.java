/*
 * Part of the backend stand-in: car sources: lists, publish, search, nearby, and the
 * plates of the user's vehicles for the publish form.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class CarSourceApi {

	/** Route and condition filters: a parameter that is sent and not empty must match. */
	static final String[] FILTERS = {"carFprovince", "carFcity", "carFcounty", "carTprovince", "carTcity",
			"carTcounty", "carSrcType", "carDriveType"};
	static final String[] PUBLISHED = {"carFprovince", "carFcity", "carFcounty", "carTprovince", "carTcity",
			"carTcounty", "carPlate", "carTime", "carComment"};
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("y-M-d");
	/** How far from the given position a car source counts as near, in km. */
	static final double NEAR_KM = 50;

	static void register(Backend b) {
		Store s = b.store;
		b.route("carSourceInfoQuery/getList.shtml", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : newestFirst(s.table("carSources"))) {
				boolean match = true;
				for (String f : FILTERS) {
					String v = r.param(f);
					match &= v == null || v.isEmpty() || v.equals(Store.text(o, f));
				}
				String day = r.param("carTime");
				if (match && (day == null || day.isEmpty() || day(day).equals(day(Store.text(o, "carTime"))))) {
					out.add(shown(o));
				}
			}
			return page(out, r);
		});
		b.route("carSourceInfoQuery/findByUserIDList.shtml", r -> {
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : newestFirst(s.where("carSources", "userID", Store.text(r.requireUser(), "id")))) {
				out.add(shown(o));
			}
			return page(out, r);
		});
		b.route("carSourceInfoQuery/nearcarsource.shtml", r -> {
			double x = Double.parseDouble(r.param("coordx")), y = Double.parseDouble(r.param("coordy"));
			List<JsonObject> out = new ArrayList<>();
			for (JsonObject o : s.table("carSources")) {
				String[] c = Store.text(o, "carCoord").split("\\|");
				if (c.length == 2 && km(x, y, Double.parseDouble(c[0]), Double.parseDouble(c[1])) <= NEAR_KM) {
					out.add(shown(o));
				}
			}
			out.sort(Comparator.comparingDouble(o -> {
				String[] c = Store.text(o, "carCoord").split("\\|");
				return km(x, y, Double.parseDouble(c[0]), Double.parseDouble(c[1]));
			}));
			return page(out, r);
		});
		b.route("carInfoQuery/findusercarplates.shtml", r -> {
			List<String> plates = new ArrayList<>();
			for (JsonObject car : s.where("cars", "userID", Store.text(r.requireUser(), "id"))) {
				plates.add(Store.text(car, "carPlate"));
			}
			return plates;
		});
		b.route("carSourceInfo/addCarSourceInfo.shtml", r -> {
			JsonObject user = r.requireUser();
			String userId = Store.text(user, "id");
			JsonObject car = null;
			for (JsonObject c : s.where("cars", "userID", userId)) {
				if (Store.text(c, "carPlate").equals(r.param("carPlate"))) {
					car = c;
				}
			}
			if (car == null) {
				return Backend.fail("车牌号不是您的车辆");
			}
			day(r.param("carTime"));
			JsonObject o = new JsonObject();
			o.addProperty("userID", userId);
			for (String f : PUBLISHED) {
				o.addProperty(f, r.param(f, ""));
			}
			o.addProperty("carDriveType", Integer.parseInt(r.param("carDriveType", "1")));
			o.addProperty("carSrcType", Integer.parseInt(r.param("carSrcType", "1")));
			o.addProperty("carPubDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			o.addProperty("linkMan", Store.text(user, "userRealName"));
			o.addProperty("phone", Store.text(user, "mobile"));
			for (String f : new String[] {"carType", "carLength", "carWidth", "carHeight", "carWeight"}) {
				o.add(f, car.get(f));
			}
			// the car is where its owner's last reported position is
			List<JsonObject> track = s.where("tracks", "userId", userId);
			o.addProperty("carCoord", track.isEmpty() ? ""
					: Store.text(track.get(track.size() - 1), "coordx") + "|" + Store.text(track.get(track.size() - 1), "coordy"));
			s.insert("carSources", "carID", o);
			return Backend.ok("车源发布成功");
		});
	}

	static List<JsonObject> newestFirst(List<JsonObject> rows) {
		List<JsonObject> sorted = new ArrayList<>(rows);
		sorted.sort(Comparator.comparing((JsonObject o) -> Store.text(o, "carPubDate")).reversed());
		return sorted;
	}

	/** The record as sent: carOutDate is 1 once the departure day has passed. */
	static JsonObject shown(JsonObject o) {
		JsonObject copy = o.deepCopy();
		copy.addProperty("carOutDate", day(Store.text(o, "carTime")).isBefore(LocalDate.now()) ? 1 : 0);
		return copy;
	}

	static LocalDate day(String text) {
		try {
			return LocalDate.parse(text, DAY);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("发车时间格式不正确");
		}
	}

	static Object page(List<JsonObject> rows, Backend.Request r) {
		return Backend.page(rows, Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10")));
	}

	/** Great-circle distance between two longitude/latitude points. */
	static double km(double x1, double y1, double x2, double y2) {
		double dy = Math.toRadians(y2 - y1), dx = Math.toRadians(x2 - x1);
		double a = Math.pow(Math.sin(dy / 2), 2)
				+ Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) * Math.pow(Math.sin(dx / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}
}
