/*
 * Part of the backend stand-in: user and vehicle audits. Users wait for audit while
 * their checkStatus is 1 (UserInfo: 1 must be audited) and vehicles while their carCheck is 1
 * (TruckInfo: 1 未审核, 2 已审核); approving sets 0 and 2.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class AuditApi {

	static void register(Backend b) {
		Store s = b.store;
		b.route("member/memuncheck.shtml", r -> {
			r.requireUser();
			List<JsonObject> waiting = new ArrayList<>();
			for (JsonObject u : s.table("users")) {
				if (Store.text(u, "checkStatus").equals("1") && !Store.text(u, "flag").equals("1")
						&& has(u, r.param("uname"), "userName") && has(u, r.param("phone"), "mobile")
						&& has(u, r.param("realname"), "userRealName")) {
					waiting.add(Store.visible(u));
				}
			}
			return page(waiting, r);
		});
		b.route("member/appmemcheck.shtml", r -> {
			r.requireUser();
			JsonObject u = s.find("users", "id", r.param("uid"));
			if (u == null) {
				return Backend.fail("用户不存在");
			}
			u.addProperty("checkStatus", 0);
			return Backend.ok("审核通过");
		});
		b.route("carInfoQuery/auditCarInfoList.shtml", r -> {
			r.requireUser();
			List<JsonObject> waiting = new ArrayList<>();
			for (JsonObject c : s.table("cars")) {
				if (Store.text(c, "carCheck").equals("1") && has(c, r.param("plate"), "carPlate")
						&& has(c, r.param("identino"), "carOwnerNo")
						&& has(c, r.param("realname"), "carOwner", "userRealName")) {
					waiting.add(c);
				}
			}
			return page(waiting, r);
		});
		b.route("carInfo/auditCarInfo.shtml", r -> {
			JsonObject auditor = r.requireUser();
			JsonObject c = s.find("cars", "carID", r.param("carid"));
			if (c == null) {
				return Backend.fail("车辆不存在");
			}
			c.addProperty("carCheck", 2);
			c.addProperty("checkUser", Store.text(auditor, "id"));
			c.addProperty("checkUserName", Store.text(auditor, "userRealName"));
			return Backend.ok("审核通过");
		});
	}

	/** True when no term is given or one of the fields holds it. */
	private static boolean has(JsonObject o, String term, String... fields) {
		if (term == null || term.isEmpty()) {
			return true;
		}
		for (String f : fields) {
			if (Store.text(o, f).contains(term)) {
				return true;
			}
		}
		return false;
	}

	private static Object page(List<JsonObject> all, Backend.Request r) {
		return Backend.page(all, Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10")));
	}
}
