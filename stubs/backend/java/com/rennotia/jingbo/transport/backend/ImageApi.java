/*
 * Part of the backend stand-in: credential and receipt images: list, upload, delete, download.
 * A record of the "images" table: imgId, imgUrl, imgIncUrl, userId, type, plate, orderid, relpk, and
 * the picture's bytes in "file" (Base64, never sent in a list). imgUrl is the path the app asks
 * with its session cookie; the answer redirects (Location) to the picture itself.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

class ImageApi {

	/** Fields an image list can be narrowed by: request parameter, then record member. */
	private static final String[][] FILTERS = {{"userid", "userId"}, {"type", "type"}, {"plate", "plate"},
			{"orderid", "orderid"}, {"relpk", "relpk"}};

	static void register(Backend b) {
		Store s = b.store;
		b.route("img/detail.shtml", r -> {
			r.requireUser();
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject image : s.table("images")) {
				boolean match = true;
				for (String[] f : FILTERS) {
					String value = r.param(f[0], "");
					match &= value.isEmpty() || value.equals(Store.text(image, f[1]));
				}
				if (match) {
					rows.add(shown(image));
				}
			}
			return Backend.rows(rows);
		});
		// a new picture replaces the one the user has for the same type and plate
		b.route("img/newupload.shtml", r -> {
			r.requireUser();
			byte[] file = r.files.get("file");
			if (file == null || file.length == 0) {
				return Backend.fail("请选择要上传的图片");
			}
			String userId = r.param("id", ""), type = r.param("type", ""), plate = r.param("carPlate", "");
			s.table("images").removeIf(i -> Store.text(i, "userId").equals(userId)
					&& Store.text(i, "type").equals(type) && Store.text(i, "plate").equals(plate));
			Map<String, Object> reply = Backend.row(shown(add(s, userId, type, plate, "", "", file)));
			reply.put("info", "上传成功");
			return reply;
		});
		b.route("img/delimg.shtml", r -> {
			r.requireUser();
			JsonObject image = s.find("images", "imgId", r.param("imgid"));
			if (image == null) {
				return Backend.fail("图片不存在或已删除");
			}
			s.table("images").remove(image);
			return Backend.ok("删除成功");
		});
		b.route("img/show.shtml", r -> {
			Backend.Raw raw = new Backend.Raw();
			if (r.user == null || s.find("images", "imgId", r.param("imgid")) == null) {
				raw.status = 404;
				return raw;
			}
			raw.status = 302;
			raw.headers.put("Location", b.host() + "img/file.shtml?imgid=" + r.param("imgid"));
			return raw;
		});
		b.route("img/file.shtml", r -> {
			JsonObject image = s.find("images", "imgId", r.param("imgid"));
			Backend.Raw raw = new Backend.Raw();
			if (image == null) {
				raw.status = 404;
				return raw;
			}
			raw.contentType = "image/jpeg";
			raw.body = Base64.getDecoder().decode(Store.text(image, "file"));
			return raw;
		});
	}

	/** Stores a picture and returns its record; also for the other areas' uploads (receipts). */
	static JsonObject add(Store s, String userId, String type, String plate, String orderid, String relpk, byte[] file) {
		JsonObject image = new JsonObject();
		image.addProperty("userId", userId);
		image.addProperty("type", type);
		image.addProperty("plate", plate);
		image.addProperty("orderid", orderid);
		image.addProperty("relpk", relpk);
		image.addProperty("file", Base64.getEncoder().encodeToString(file));
		s.insert("images", "imgId", image);
		String id = Store.text(image, "imgId");
		image.addProperty("imgUrl", "img/show.shtml?imgid=" + id);
		image.addProperty("imgIncUrl", "img/file.shtml?imgid=" + id);
		return image;
	}

	/** The record as the app sees it: without the picture's bytes. */
	private static JsonObject shown(JsonObject image) {
		JsonObject copy = image.deepCopy();
		copy.remove("file");
		return copy;
	}
}
