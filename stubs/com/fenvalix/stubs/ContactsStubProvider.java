/*
 * Serves contacts from an in-memory SQLite database; unlike Android's contacts provider, getType
 * always returns null and any uri's first path segment is used as a table name without checking
 * it.
 */
package com.fenvalix.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. It keeps contacts in SQLite and serves only what Contacts.java uses: contacts (with a
 * contact's photo), raw_contacts, data with its phones and emails views, and groups. Each raw
 * contact is its own contact, as with aggregation disabled. applyBatch is ContentProvider's own,
 * back references included. The app's start and the tests register it.
 */
public class ContactsStubProvider extends ContentProvider {
	private SQLiteDatabase m_db;

	@Override
	public boolean onCreate() {
		m_db = SQLiteDatabase.create(null);
		m_db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
				+ "account_type TEXT, account_name TEXT, aggregation_mode INTEGER, in_visible_group INTEGER DEFAULT 1)");
		StringBuilder sData = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT, is_primary INTEGER, is_super_primary INTEGER");
		for(int ix = 1; ix <= 15; ix++)
			sData.append(ix == 15 ? ", data15 BLOB)" : ", data" + ix + " TEXT");
		m_db.execSQL(sData.toString());
		m_db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
				+ "account_name TEXT, account_type TEXT, group_visible INTEGER)");
		// A contact's name is its given and family name, or else the display name it was given.
		m_db.execSQL("CREATE VIEW contacts AS SELECT r.contact_id AS _id, r.in_visible_group AS in_visible_group, "
				+ "(SELECT COALESCE(NULLIF(TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')), ''), data1) FROM data d "
				+ "WHERE d.raw_contact_id = r._id AND d.mimetype = '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name, "
				+ "(SELECT d._id FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "') AS photo_id, "
				+ "EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number "
				+ "FROM raw_contacts r");
		return true;
	}

	/**
	 * Table, where clause and its arguments for a uri and the caller's selection.
	 */
	private static class Target {
		String m_sTable;
		String m_sWhere;
		ArrayList<String> m_args = new ArrayList<String>();

		Target(Uri uri, String selection, String[] selectionArgs) {
			List<String> segments = uri.getPathSegments();
			m_sTable = segments.get(0);
			if(segments.size() > 1) {
				String sPart = segments.get(1);
				if(sPart.equals("phones") || sPart.equals("emails")) {
					m_sWhere = "mimetype = ?";
					m_args.add(sPart.equals("phones") ? CommonDataKinds.Phone.CONTENT_ITEM_TYPE : CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				} else if(segments.size() > 2) { // contacts/#/photo
					m_sTable = "data";
					m_sWhere = "contact_id = ? AND mimetype = ?";
					m_args.add(sPart);
					m_args.add(CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				} else {
					m_sWhere = "_id = ?";
					m_args.add(sPart);
				}
			}
			if(selection != null)
				m_sWhere = m_sWhere == null ? selection : "(" + m_sWhere + ") AND (" + selection + ")";
			if(selectionArgs != null)
				for(String sArg : selectionArgs)
					m_args.add(sArg);
		}

		String[] Args() {
			return m_args.toArray(new String[0]);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Target t = new Target(uri, selection, selectionArgs);
		return m_db.query(t.m_sTable, projection, t.m_sWhere, t.Args(), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String sTable = uri.getPathSegments().get(0);
		if(sTable.equals("data"))
			values.put("contact_id", DatabaseUtils.longForQuery(m_db, "SELECT contact_id FROM raw_contacts WHERE _id = ?",
					new String[] {values.getAsString("raw_contact_id")}));
		long nID = m_db.insertOrThrow(sTable, null, values);
		if(sTable.equals("raw_contacts"))
			m_db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {nID});
		return ContentUris.withAppendedId(uri, nID);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Target t = new Target(uri, selection, selectionArgs);
		return m_db.update(t.m_sTable, values, t.m_sWhere, t.Args());
	}

	/**
	 * A raw contact goes with its data rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Target t = new Target(uri, selection, selectionArgs);
		int nCount = m_db.delete(t.m_sTable, t.m_sWhere, t.Args());
		// A deleted raw contact and its data rows are removed at once here, whereas Android's
		// provider only marks a raw contact deleted when the caller is not a sync adapter.
		m_db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
		return nCount;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
