/*
 * Stand-in for the app's backend (the server ServerAddress.HOST names): a small working replacement
 * on the JDK's HttpServer, listening on 127.0.0.1. It keeps its records in memory (Store, seeded
 * from the seed/ data files) and answers only the paths the app calls, each from the request and
 * the records, in the JSON shape the app parses (JsonResult: success, info, rows, row, total,
 * attributes). It stands in for the SMS gateway too: codes it makes are printed on its console.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend {

	/** One request: its path, form (or multipart text) fields, JSON body, uploaded files and user. */
	public static class Request {
		public final String path;
		public final Map<String, List<String>> form = new HashMap<>();
		public JsonElement json;
		public final Map<String, byte[]> files = new HashMap<>();
		/** The logged-in user's record, or null. */
		public JsonObject user;
		public String session;

		Request(String path) {
			this.path = path;
		}

		/** A form field's first value, or a JSON member as text; null when absent. */
		public String param(String name) {
			List<String> values = form.get(name);
			if (values != null && !values.isEmpty()) {
				return values.get(0);
			}
			if (json != null && json.isJsonObject()) {
				JsonElement member = json.getAsJsonObject().get(name);
				if (member != null && !member.isJsonNull()) {
					return member.isJsonPrimitive() ? member.getAsString() : member.toString();
				}
			}
			return null;
		}

		public String param(String name, String fallback) {
			String value = param(name);
			return value == null || value.isEmpty() ? fallback : value;
		}

		public JsonObject requireUser() {
			if (user == null) {
				throw new IllegalStateException("未登录");
			}
			return user;
		}
	}

	/** A reply written as it is: status, content type, headers and bytes. */
	public static class Raw {
		public int status = 200;
		public String contentType = "application/octet-stream";
		public final Map<String, String> headers = new HashMap<>();
		public byte[] body = new byte[0];
	}

	public interface Route {
		/** A Raw is written as it is, a String as text, anything else as JSON. */
		Object handle(Request request) throws Exception;
	}

	public static final Gson GSON = new GsonBuilder().serializeNulls().create();

	public final Store store = new Store();
	private final Map<String, Route> routes = new HashMap<>();
	private HttpServer server;

	public Backend() {
		UserApi.register(this);
		RegisterApi.register(this);
		ProfileApi.register(this);
		GoodsApi.register(this);
		MyGoodsApi.register(this);
		CarSourceApi.register(this);
		CarApi.register(this);
		ImageApi.register(this);
		AuditApi.register(this);
		OrderApi.register(this);
		BalanceApi.register(this);
		SubscribeApi.register(this);
		MessageApi.register(this);
		TaskApi.register(this);
	}

	/** path is as the app appends it to HOST, e.g. "applogin.shtml". */
	public void route(String path, Route route) {
		routes.put("/" + path, route);
	}

	/** Starts on 127.0.0.1; port 0 takes a free one. */
	public Backend start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		server.start();
		return this;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The value the app's ServerAddress.HOST takes to talk to this server. */
	public String host() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		Object reply;
		int status = 200;
		Request req = new Request(ex.getRequestURI().getPath());
		try {
			parse(ex, req);
			Route route = routes.get(req.path);
			if (route == null) {
				status = 404;
				reply = "exception: no such path " + req.path;
			} else {
				reply = route.handle(req);
			}
		} catch (Exception e) {
			status = 500;
			reply = "exception" + e.getMessage();
		}
		Raw raw;
		if (reply instanceof Raw) {
			raw = (Raw) reply;
		} else {
			raw = new Raw();
			raw.status = status;
			raw.contentType = reply instanceof String ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8";
			raw.body = (reply instanceof String ? (String) reply : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", raw.contentType);
		raw.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		ex.sendResponseHeaders(raw.status, raw.body.length == 0 ? -1 : raw.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(raw.body);
		}
	}

	private void parse(HttpExchange ex, Request req) throws IOException {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("JSESSIONID")) {
					req.session = kv[1];
					req.user = store.userOfSession(kv[1]);
				}
			}
		}
		if (ex.getRequestURI().getRawQuery() != null) {
			parseForm(ex.getRequestURI().getRawQuery(), req.form);
		}
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length == 0 || type == null) {
			return;
		}
		if (type.startsWith("application/json")) {
			req.json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
		} else if (type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim(), req);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), req.form);
		}
	}

	private static void parseForm(String text, Map<String, List<String>> form) {
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			String[] kv = pair.split("=", 2);
			String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
			String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
			form.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
	}

	/** Text parts go to form, parts with a file name to files. */
	private static void parseMultipart(byte[] body, String boundary, Request req) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			String name = attribute(head, "name");
			if (name == null) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (attribute(head, "filename") != null) {
				req.files.put(name, bytes);
			} else {
				req.form.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static String attribute(String head, String name) {
		int i = head.indexOf(" " + name + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + name + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int start = i + name.length() + 3;
		return head.substring(start, head.indexOf('"', start));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) != -1;) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	// ---- reply shapes ----

	public static Map<String, Object> ok(String info) {
		Map<String, Object> reply = new LinkedHashMap<>();
		reply.put("success", true);
		reply.put("info", info);
		return reply;
	}

	public static Map<String, Object> fail(String info) {
		Map<String, Object> reply = ok(info);
		reply.put("success", false);
		return reply;
	}

	public static Map<String, Object> rows(List<?> rows) {
		Map<String, Object> reply = ok("");
		reply.put("rows", rows);
		reply.put("total", rows.size());
		return reply;
	}

	public static Map<String, Object> row(Object row) {
		Map<String, Object> reply = ok("");
		reply.put("row", row);
		return reply;
	}

	/** Page number from 1; the total is that of the whole list. */
	public static Map<String, Object> page(List<?> all, int page, int size) {
		int from = Math.min(all.size(), Math.max(0, (page - 1) * size));
		Map<String, Object> reply = rows(new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
		reply.put("total", all.size());
		return reply;
	}

	/** Runs the stand-in on its own: java ... Backend [port] (default 8080). */
	public static void main(String[] args) throws IOException {
		Backend backend = new Backend().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend stand-in on " + backend.host());
	}
}
