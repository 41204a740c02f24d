/*
 * Part of the backend stand-in: login, the device token, the user's track points and the app's
 * version with its package to download.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

class UserApi {

	static void register(Backend b) {
		Store s = b.store;
		b.route("applogin.shtml", r -> {
			JsonObject user = s.find("users", "userName", r.param("username"));
			if (user == null || !Store.text(user, "password").equals(r.param("password"))) {
				return Backend.fail("用户名或密码不正确");
			}
			Map<String, Object> reply = Backend.ok("登录成功");
			reply.put("row", s.openSession(user));
			reply.put("rows", keys(s, user));
			reply.put("attributes", attributes(user));
			return reply;
		});
		b.route("updevice.shtml", r -> {
			JsonObject device = new JsonObject();
			device.addProperty("device", r.param("device"));
			device.addProperty("system", r.param("system"));
			device.addProperty("userId", r.user == null ? "" : Store.text(r.user, "id"));
			s.table("devices").add(device);
			return Backend.ok("设备注册成功");
		});
		b.route("user/addusertack.shtml", r -> {
			JsonObject point = new JsonObject();
			point.addProperty("userId", Store.text(r.requireUser(), "id"));
			point.addProperty("username", Store.text(r.user, "userName"));
			point.addProperty("coordx", r.param("coordx"));
			point.addProperty("coordy", r.param("coordy"));
			point.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			s.table("tracks").add(point);
			return Backend.ok("位置已提交");
		});
		b.route("verinfo.shtml", r -> Backend.row(s.table("version").get(0)));
		b.route("download/transport.apk", r -> {
			Backend.Raw raw = new Backend.Raw();
			raw.contentType = "application/vnd.android.package-archive";
			raw.body = new byte[s.table("version").get(0).get("size").getAsInt()];
			return raw;
		});
	}

	/** The permission keys of the user's role (seed/roles.json). */
	static Object keys(Store s, JsonObject user) {
		return s.find("roles", "memberType", Store.text(user, "memberType")).get("keys");
	}

	/** The login's user in the shape of the app's model.User. */
	static JsonObject attributes(JsonObject u) {
		String[] types = {"", "平台内部人员", "车主", "货主", "物流企业"};
		int type = u.get("memberType").getAsInt();
		// the app reads User.type as the kind of user: 2/3/4 the roles, 1 an own-fleet driver
		JsonObject a = new JsonObject();
		a.addProperty("userID", Store.text(u, "id"));
		a.addProperty("username", Store.text(u, "userName"));
		a.addProperty("realname", Store.text(u, "userRealName"));
		a.addProperty("alias", Store.text(u, "useralias"));
		a.addProperty("type", u.get("userType").getAsInt());
		a.addProperty("typestr", type > 0 && type < types.length ? types[type] : "");
		a.addProperty("province", Store.text(u, "province"));
		a.addProperty("city", Store.text(u, "city"));
		a.addProperty("county", Store.text(u, "county"));
		a.addProperty("mobile", Store.text(u, "mobile"));
		a.addProperty("addr", Store.text(u, "userAddr"));
		a.addProperty("bank", Store.text(u, "bank"));
		a.addProperty("account", Store.text(u, "account"));
		return a;
	}
}
