/*
 * Part of the backend stand-in: the user's messages, newest first; messageStatus 1 is
 * unread, 2 read.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

class MessageApi {

	static void register(Backend b) {
		Store s = b.store;
		b.route("user/usermessage.shtml", r -> {
			List<JsonObject> mine = s.where("messages", "userID", Store.text(r.requireUser(), "id"));
			mine.sort(Comparator.comparing((JsonObject m) -> Store.text(m, "messageTime")).reversed());
			return Backend.page(mine, Integer.parseInt(r.param("page", "1")), Integer.parseInt(r.param("limit", "10")));
		});
		b.route("user/updatemsgstatus.shtml", r -> {
			JsonObject m = s.find("messages", "messageID", r.param("msgid"));
			if (m == null || !Store.text(m, "userID").equals(Store.text(r.requireUser(), "id"))) {
				return Backend.fail("消息不存在");
			}
			m.addProperty("messageStatus", 2);
			return Backend.ok("消息已读");
		});
	}
}
