/*
 * Part of the backend stand-in: its records, in memory. Each table is a list of JSON objects whose
 * members carry the field names of the app's model classes; a table starts from the data file
 * seed/<table>.json when there is one.
 */
package com.rennotia.jingbo.transport.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

	private final Map<String, List<JsonObject>> tables = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	/** Above the seeded ids (runs of "N01".."N99"), so a new record never takes one of them. */
	private int lastId = 10000;

	public synchronized List<JsonObject> table(String name) {
		return tables.computeIfAbsent(name, n -> {
			List<JsonObject> rows = new ArrayList<>();
			JsonElement seed = seed(n + ".json");
			if (seed != null) {
				for (JsonElement record : seed.getAsJsonArray()) {
					rows.add(record.getAsJsonObject());
				}
			}
			return rows;
		});
	}

	/** A data file under seed/, parsed; null when there is none. */
	public static JsonElement seed(String file) {
		try (InputStream in = Store.class.getResourceAsStream("/seed/" + file)) {
			if (in == null) {
				return null;
			}
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				return JsonParser.parseReader(reader);
			}
		} catch (IOException e) {
			throw new IllegalStateException(file, e);
		}
	}

	/** The first record whose field has the value, or null. */
	public JsonObject find(String table, String field, String value) {
		for (JsonObject record : table(table)) {
			if (value != null && value.equals(text(record, field))) {
				return record;
			}
		}
		return null;
	}

	public List<JsonObject> where(String table, String field, String value) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject record : table(table)) {
			if (value != null && value.equals(text(record, field))) {
				out.add(record);
			}
		}
		return out;
	}

	/** Adds the record under a new id in the given field and returns it. */
	public synchronized JsonObject insert(String table, String idField, JsonObject record) {
		record.addProperty(idField, nextId());
		table(table).add(record);
		return record;
	}

	public synchronized String nextId() {
		return String.valueOf(++lastId);
	}

	/** A member as text: "" when absent or null. */
	public static String text(JsonObject record, String field) {
		JsonElement member = record.get(field);
		return member == null || member.isJsonNull() ? "" : member.getAsString();
	}

	public synchronized String openSession(JsonObject user) {
		String id = UUID.randomUUID().toString().replace("-", "");
		sessions.put(id, text(user, "id"));
		return id;
	}

	public synchronized JsonObject userOfSession(String session) {
		String userId = sessions.get(session);
		return userId == null ? null : find("users", "id", userId);
	}

	/** The record without the members the app must not see (the password). */
	public static JsonObject visible(JsonObject user) {
		JsonObject copy = user.deepCopy();
		copy.remove("password");
		return copy;
	}

	public static JsonArray array(List<String> values) {
		JsonArray array = new JsonArray();
		values.forEach(array::add);
		return array;
	}
}
