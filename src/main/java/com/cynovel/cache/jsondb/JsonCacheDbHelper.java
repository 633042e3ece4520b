package com.cynovel.cache.jsondb;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keeps the items of one JSON array as rows of one table: a column per item field, the item id
 * as the primary key. Columns are added as new fields turn up. Nested arrays and objects are
 * stored as their JSON text, booleans as "1"/"0", everything else as the text JSON gives.
 */
public class JsonCacheDbHelper {

	/**
	 * Sees every field of an item before it is stored. Returning true means the interceptor has
	 * read the value itself, and the field is not stored.
	 */
	public interface ReadInterceptor {
		boolean onReadJsonField(String name, JsonReader reader);
	}

	static final String TABLE = "items";

	static void createTable(SQLiteDatabase db, String idKey) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + quote(idKey) + " PRIMARY KEY)");
	}

	/**
	 * Reads one JSON object from the reader and stores it under its idKey value, replacing the row
	 * with the same id. The adapter intercepts fields; the fields of its property object (see
	 * getPropertyNameValueKey) become columns of the row. Returns false, storing nothing, for an
	 * item without an id.
	 */
	public static boolean putItem(SQLiteDatabase db, String idKey, JsonReader reader, AbstractCachedJsonArrayAdapter adapter) throws IOException {
		String propertyKey = adapter == null ? null : adapter.getPropertyNameValueKey();
		Map<String, String> row = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (adapter != null && adapter.onReadJsonField(name, reader)) {
				continue;
			}
			if (name.equals(propertyKey) && reader.peek() == JsonToken.BEGIN_OBJECT) {
				reader.beginObject();
				while (reader.hasNext()) {
					row.put(reader.nextName(), readValue(reader));
				}
				reader.endObject();
			} else {
				row.put(name, readValue(reader));
			}
		}
		reader.endObject();

		String id = row.get(idKey);
		if (id == null || id.isEmpty()) {
			return false;
		}
		addColumns(db, row.keySet());

		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String name : row.keySet()) {
			columns.append(columns.length() == 0 ? "" : ",").append(quote(name));
			marks.append(marks.length() == 0 ? "?" : ",?");
		}
		db.execSQL("INSERT OR REPLACE INTO " + TABLE + " (" + columns + ") VALUES (" + marks + ")", row.values().toArray());
		return true;
	}

	/**
	 * All rows that match where, in the given order (arrival order when orderBy is null), copied
	 * into memory so that the cursor outlives the database. The columns the order names are added
	 * first, so that ordering works before any item has them.
	 */
	static Cursor query(SQLiteDatabase db, String where, String orderBy, String[] orderByFields) {
		if (orderByFields != null) {
			addColumns(db, Arrays.asList(orderByFields));
		}
		Cursor cursor = db.query(TABLE, null, where, null, null, null, orderBy == null ? "rowid" : orderBy);
		try {
			MatrixCursor copy = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
			Object[] values = new Object[cursor.getColumnCount()];
			while (cursor.moveToNext()) {
				for (int i = 0; i < values.length; i++) {
					values[i] = cursor.getString(i);
				}
				copy.addRow(values);
			}
			return copy;
		} finally {
			cursor.close();
		}
	}

	private static void addColumns(SQLiteDatabase db, Collection<String> names) {
		TreeSet<String> present = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + TABLE + ")", null);
		try {
			while (cursor.moveToNext()) {
				present.add(cursor.getString(cursor.getColumnIndex("name")));
			}
		} finally {
			cursor.close();
		}
		for (String name : names) {
			if (present.add(name)) {
				db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + quote(name));
			}
		}
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private static String readValue(JsonReader reader) throws IOException {
		switch (reader.peek()) {
			case NULL:
				reader.nextNull();
				return null;
			case BOOLEAN:
				return reader.nextBoolean() ? "1" : "0";
			case BEGIN_ARRAY:
			case BEGIN_OBJECT:
				StringWriter text = new StringWriter();
				JsonWriter writer = new JsonWriter(text);
				copy(reader, writer);
				writer.close();
				return text.toString();
			default:
				return reader.nextString();
		}
	}

	private static void copy(JsonReader reader, JsonWriter writer) throws IOException {
		switch (reader.peek()) {
			case BEGIN_ARRAY:
				reader.beginArray();
				writer.beginArray();
				while (reader.hasNext()) {
					copy(reader, writer);
				}
				reader.endArray();
				writer.endArray();
				break;
			case BEGIN_OBJECT:
				reader.beginObject();
				writer.beginObject();
				while (reader.hasNext()) {
					writer.name(reader.nextName());
					copy(reader, writer);
				}
				reader.endObject();
				writer.endObject();
				break;
			case NULL:
				reader.nextNull();
				writer.nullValue();
				break;
			case BOOLEAN:
				writer.value(reader.nextBoolean());
				break;
			case NUMBER:
				writer.value(new BigDecimal(reader.nextString()));
				break;
			default:
				writer.value(reader.nextString());
				break;
		}
	}
}
