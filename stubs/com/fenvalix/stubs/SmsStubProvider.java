/*
 * Keeps messages in an in-memory SQLite table, lost when the provider is recreated, unlike
 * Android's lasting store.
 */
package com.fenvalix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for Android's SMS store (authority sms), which Robolectric lacks. It keeps messages in
 * SQLite: an insert into content://sms/sent stores a sent message and gives its id as
 * content://sms/<id>, and updates and queries select by the caller's where clause. The app's start
 * and the tests register it.
 */
public class SmsStubProvider extends ContentProvider {
	private SQLiteDatabase m_db;

	@Override
	public boolean onCreate() {
		m_db = SQLiteDatabase.create(null);
		m_db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, "
				+ "date INTEGER, type INTEGER, status INTEGER)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if("sent".equals(uri.getLastPathSegment()))
			values.put("type", 2);
		return ContentUris.withAppendedId(Uri.parse("content://sms"), m_db.insertOrThrow("sms", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return m_db.update("sms", values, selection, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Ignores the URI; Android filters by its folder path.
		return m_db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return m_db.delete("sms", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
