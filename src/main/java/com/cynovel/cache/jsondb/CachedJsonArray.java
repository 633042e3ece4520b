package com.cynovel.cache.jsondb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The JSON array of one URL as the cache keeps it: each URL has its own database file, filled
 * page by page from the server through the adapter's parseJson and read back through its query
 * parts.
 */
public class CachedJsonArray {

	/**
	 * The URL paging starts from and the URL of the page to fetch. handlePages sets currentUrl to
	 * the next page and returns true while there is one.
	 */
	public static class PageHandle {
		public String baseUrl;
		public String currentUrl;

		PageHandle(String url) {
			baseUrl = url;
			currentUrl = url;
		}
	}

	private static final String TAG = "CachedJsonArray";
	private static final int TIMEOUT_MS = 15000;
	/**
	 * Database work is short (the answer is read before it is parsed), so one lock serves all.
	 */
	private static final Object s_lock = new Object();

	private final Context context;
	private final String url;
	private final String dbName;
	private final String idKey;

	CachedJsonArray(Context context, String url, String idKey) {
		this.context = context;
		this.url = url;
		this.dbName = "jsondb_" + md5(url) + ".db";
		this.idKey = idKey;
	}

	private SQLiteDatabase open() {
		SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		JsonCacheDbHelper.createTable(db, idKey);
		return db;
	}

	/**
	 * The stored rows as the adapter's where and order select them, or null when nothing was
	 * stored for this URL yet or the query fails.
	 */
	Cursor read(AbstractCachedJsonArrayAdapter adapter) {
		synchronized (s_lock) {
			if (!context.getDatabasePath(dbName).exists()) {
				return null;
			}
			SQLiteDatabase db = open();
			try {
				return JsonCacheDbHelper.query(db, adapter.getQueryWhere(), adapter.getQueryOrderBy(), adapter.getOrderByField());
			} catch (SQLiteException e) {
				Log.w(TAG, e);
				return null;
			} finally {
				db.close();
			}
		}
	}

	/**
	 * Stores one fetched page in one transaction. The first page of a retrieval replaces what was
	 * stored, later pages add to it; a page the adapter can't parse changes nothing.
	 */
	void store(byte[] page, boolean bReplace, AbstractCachedJsonArrayAdapter adapter) throws IOException {
		synchronized (s_lock) {
			SQLiteDatabase db = open();
			try {
				db.beginTransaction();
				try {
					if (bReplace) {
						db.delete(JsonCacheDbHelper.TABLE, null, null);
					}
					if (!adapter.parseJson(db, new ByteArrayInputStream(page))) {
						throw new IOException("unreadable answer for " + url);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			} finally {
				db.close();
			}
		}
	}

	/**
	 * GETs the url with the adapter's authentication and returns the body; any answer but 200 OK
	 * is an error.
	 */
	static byte[] fetch(String url, AbstractCachedJsonArrayAdapter adapter) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			adapter.updateRequestAuthentication(conn);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
				return body.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
