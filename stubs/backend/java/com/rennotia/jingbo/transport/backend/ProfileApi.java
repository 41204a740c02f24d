/*
 * Part of the backend stand-in: the user's profile and password.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class ProfileApi {

	/** What a user may change in the profile; name, user name, type and dates stay. */
	private static final String[] EDITABLE = {"mobile", "province", "city", "county", "userAddr", "bank",
			"account", "taxRegist", "instiFrame", "busiLicense", "dangerous"};

	static void register(Backend b) {
		b.route("user/uinfo.shtml", r -> Backend.row(Store.visible(r.requireUser())));
		b.route("user/updateuser.shtml", r -> {
			JsonObject user = r.requireUser();
			if (r.json == null || !r.json.isJsonObject()) {
				return Backend.fail("没有要修改的内容");
			}
			for (String field : EDITABLE) {
				JsonElement value = r.json.getAsJsonObject().get(field);
				if (value != null && !value.isJsonNull()) {
					user.add(field, value);
				}
			}
			return Backend.ok("修改成功");
		});
		b.route("user/changepwd.shtml", r -> {
			JsonObject user = r.requireUser();
			if (!Store.text(user, "password").equals(r.param("oldpass"))) {
				return Backend.fail("原密码不正确");
			}
			String password = r.param("newpass", "");
			if (password.isEmpty()) {
				return Backend.fail("新密码不能为空");
			}
			user.addProperty("password", password);
			return Backend.ok("密码修改成功");
		});
	}
}
