package com.quadator.tafb.server;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The server's data in memory: named tables of JSON rows, loaded from the seed file. Rows are live
 * objects, so changing a found row updates the store. Field values compare as strings, as form
 * fields arrive.
 */
public class Store {
	private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();

	/** Loads seed.json, then each seed-*.json of the folder in name order; a table named twice gets both files' rows. */
	static Store load(File dir) throws IOException {
		Store store = new Store();
		File[] seeds = dir.listFiles((d, name) -> name.matches("seed(-.*)?\\.json"));
		Arrays.sort(seeds);
		for (File seed : seeds) {
			try (Reader in = Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8)) {
				for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
					List<JsonObject> rows = store.table(e.getKey());
					for (JsonElement row : e.getValue().getAsJsonArray())
						rows.add(row.getAsJsonObject());
				}
			}
		}
		return store;
	}

	private List<JsonObject> table(String name) {
		List<JsonObject> rows = tables.get(name);
		if (rows == null)
			tables.put(name, rows = new ArrayList<>());
		return rows;
	}

	/** A copy of the table's row list (the rows themselves are live). */
	public synchronized List<JsonObject> all(String table) {
		return new ArrayList<>(table(table));
	}

	public synchronized List<JsonObject> filter(String table, Predicate<JsonObject> test) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject row : table(table))
			if (test.test(row))
				found.add(row);
		return found;
	}

	public synchronized List<JsonObject> where(String table, String field, Object value) {
		return filter(table, row -> is(row, field, value));
	}

	public synchronized JsonObject find(String table, String field, Object value) {
		List<JsonObject> found = where(table, field, value);
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized int count(String table, String field, Object value) {
		return where(table, field, value).size();
	}

	/** Adds the row; gives it idField = highest id + 1 unless it has one. */
	public synchronized JsonObject insert(String table, String idField, JsonObject row) {
		if (!row.has(idField)) {
			int max = 0;
			for (JsonObject r : table(table))
				max = Math.max(max, num(r, idField));
			row.addProperty(idField, max + 1);
		}
		table(table).add(row);
		return row;
	}

	public synchronized boolean delete(String table, JsonObject row) {
		return table(table).remove(row);
	}

	static boolean is(JsonObject row, String field, Object value) {
		return value != null && String.valueOf(value).equals(str(row, field));
	}

	/** The field as a string, or null when missing or null. */
	public static String str(JsonObject row, String field) {
		JsonElement e = row.get(field);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** The field as an int, 0 when missing or not a number. */
	public static int num(JsonObject row, String field) {
		try {
			return Integer.parseInt(str(row, field));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Sorts by a string field, newest (largest) first. */
	static List<JsonObject> newestFirst(List<JsonObject> rows, String field) {
		rows.sort(Comparator.comparing((JsonObject r) -> String.valueOf(str(r, field))).reversed());
		return rows;
	}

	/** Page currPage (from 1) of pageSize rows; past the end an empty list. */
	static <T> List<T> page(List<T> rows, int currPage, int pageSize) {
		int from = Math.max(currPage - 1, 0) * Math.max(pageSize, 0);
		return from >= rows.size() ? new ArrayList<T>() : new ArrayList<T>(rows.subList(from, Math.min(from + pageSize, rows.size())));
	}

	/** A new object holding only the given fields of row (those it has). */
	static JsonObject pick(JsonObject row, String... fields) {
		JsonObject o = new JsonObject();
		for (String f : fields)
			if (row.has(f))
				o.add(f, row.get(f));
		return o;
	}

	/** The given fields of each row, in order, as a JSON array. */
	static JsonArray pickEach(List<JsonObject> rows, String... fields) {
		JsonArray a = new JsonArray();
		for (JsonObject row : rows)
			a.add(pick(row, fields));
		return a;
	}
}
