/*
 * Part of the backend stand-in: registration, the SMS codes it sends (printed on the console, as
 * it stands in for the SMS gateway too) and the password reset.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

class RegisterApi {

	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(Backend b) {
		Store s = b.store;
		b.route("getregcode.shtml", r -> {
			sendCode(s, r.param("phone"));
			return Backend.ok("验证码已发送");
		});
		b.route("user/register.shtml", r -> {
			JsonObject form = r.json.getAsJsonObject();
			String userName = Store.text(form, "userName");
			if (!checkCode(s, Store.text(form, "mobile"), Store.text(form, "regCode"))) {
				return Backend.fail("验证码错误");
			}
			if (userName.isEmpty() || s.find("users", "userName", userName) != null) {
				return Backend.fail("用户名已存在");
			}
			JsonObject user = new JsonObject();
			for (Map.Entry<String, JsonElement> e : form.entrySet()) {
				if (!e.getKey().equals("regCode")) {
					user.add(e.getKey().equals("Dangerous") ? "dangerous" : e.getKey(), e.getValue());
				}
			}
			// numbers come as floats ("3.0"); the records keep them whole
			user.addProperty("memberType", form.get("memberType").getAsInt());
			user.addProperty("userType", form.has("userType") ? form.get("userType").getAsInt() : form.get("memberType").getAsInt());
			if (user.has("dangerous")) {
				user.addProperty("dangerous", user.get("dangerous").getAsInt());
			}
			user.addProperty("checkStatus", 1);
			user.addProperty("flag", 0);
			user.addProperty("regDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			s.insert("users", "id", user);
			return Backend.ok("注册成功，请登录");
		});
		b.route("getcode.shtml", r -> {
			JsonObject user = s.find("users", "userName", r.param("username"));
			if (user == null || !Store.text(user, "mobile").equals(r.param("phone"))) {
				return Backend.fail("用户名与手机号不匹配");
			}
			sendCode(s, r.param("phone"));
			return Backend.ok("验证码已发送，请注意查收");
		});
		b.route("resetpwd.shtml", r -> {
			JsonObject user = s.find("users", "userName", r.param("username"));
			if (user == null || !Store.text(user, "mobile").equals(r.param("phone"))) {
				return Backend.fail("用户名与手机号不匹配");
			}
			if (!checkCode(s, r.param("phone"), r.param("code"))) {
				return Backend.fail("验证码错误");
			}
			user.addProperty("password", r.param("pwd"));
			return Backend.ok("密码已重置，请用新密码登录");
		});
	}

	/** Makes a code for the phone, keeps it and "sends" it by printing it. */
	private static void sendCode(Store s, String phone) {
		if (phone == null || phone.isEmpty()) {
			throw new IllegalArgumentException("手机号不能为空");
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		JsonObject sms = new JsonObject();
		sms.addProperty("phone", phone);
		sms.addProperty("code", code);
		s.table("smsCodes").add(sms);
		System.out.println("SMS to " + phone + ": 验证码 " + code);
	}

	/** True when the code is the last one sent to the phone; a code serves once. */
	private static boolean checkCode(Store s, String phone, String code) {
		JsonObject last = null;
		for (JsonObject sms : s.where("smsCodes", "phone", phone)) {
			last = sms;
		}
		if (last == null || !Store.text(last, "code").equals(code)) {
			return false;
		}
		s.table("smsCodes").remove(last);
		return true;
	}
}
