/*
 * Exposes the SQLite "aids" table from DBHelper as a content provider, with one URI for the whole
 * table and one for a single row by numeric id. Rows are soft-deleted through a "deleted" flag,
 * and queries hide flagged rows unless the selection starts with DBHelper.GET_ALL. Insert fills
 * defaults for every column except name, which is required. Each change notifies observers of the
 * URI it came in on, and query results watch that URI.
 */
package com.quavoto.sleepbot.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.quavoto.sleepbot.cloud.SleepBotSessionStore;

public class AidsProvider extends ContentProvider {

	/**
	 * Base URI for inserts; new rows are returned as this URI plus the row id.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.quavoto.AidsProvider/aids");

	public static final int UNKNOWN = -1;
	public static final int AIDS = 1;
	public static final int AIDS_ID = 2;

	// AIDS TABLE
	public static class AidsColumn implements BaseColumns {
		public static final String CREATED = "created";
		public static final String MODIFIED = "modified";
		public static final String USER = "user";
		public static final String ATTRIBUTE = "attributes";
		public static final String NAME = "name";
		public static final String DELETED = "deleted";
		public static final String TYPE = "type";
		public static final String DEFAULT = "defaults";
		public static final String HIDE = "hide";

		/**
		 * Cursor column indexes; valid only for cursors built with PROJECTION, whose order they
		 * follow.
		 */
		public static final int _ID_COLUMN = 0;
		public static final int NAME_COLUMN = 1;
		public static final int USER_COLUMN = 2;
		public static final int CREATED_COLUMN = 3;
		public static final int MODIFIED_COLUMN = 4;
		public static final int DELETED_COLUMN = 5;
		public static final int TYPE_COLUMN = 6;
		public static final int ATTRIBUTE_COLUMN = 7;
		public static final int DEFAULT_COLUMN = 8;
		public static final int HIDE_COLUMN = 9;

		public static final String[] PROJECTION = new String[] { _ID, NAME,
				USER, CREATED, MODIFIED, DELETED, TYPE, ATTRIBUTE, DEFAULT,
				HIDE };
	}

	public static final String VD_DIR = "vnd.android.cursor.dir/vnd.lslk.sleepbot.aids";
	public static final String VD_ITEM = "vnd.android.cursor.item/vnd.lslk.sleepbot.aids";

	/**
	 * "#" in the item pattern matches only a numeric path segment, so non-numeric ids resolve to
	 * UNKNOWN.
	 */
	private static final UriMatcher uriMatcher = getUriMatcher();

	public static final String AUTHORITY = "com.quavoto.AidsProvider";
	public static final String AIDS_TABLE = "aids";
	private SQLiteDatabase aidsDB;
	private DBHelper dbHelper;

	private static UriMatcher getUriMatcher() {
		UriMatcher matcher = new UriMatcher(UNKNOWN);
		matcher.addURI(AUTHORITY, "aids", AIDS);
		matcher.addURI(AUTHORITY, "aids/#", AIDS_ID);
		return matcher;
	}

	@Override
	public boolean onCreate() {
		// Returns false when the writable database cannot be opened; the exception itself is
		// dropped.
		boolean result = false;
		dbHelper = new DBHelper(getContext());
		try {
			aidsDB = dbHelper.getWritableDatabase();
			result = aidsDB != null;
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		int count;
		switch (uriMatcher.match(uri)) {
		case AIDS:
			// The table URI removes rows outright; only the item URI soft-deletes.
			count = aidsDB.delete(AIDS_TABLE, where, selectionArgs);
			break;

		case AIDS_ID:
			String id = uri.getPathSegments().get(1);
			// The permanent-delete marker is no SQL condition: it only asks for the row to go for good.
			boolean permDelete = DBHelper.PERM_DELETE.equals(where);
			if (permDelete)
				where = null;
			// The row is first flagged deleted and, for a permanent delete, then removed, in which
			// case the returned count is the delete's.
			ContentValues values = new ContentValues();
			values.put("deleted", 1);

			count = aidsDB.update(AIDS_TABLE, values, AidsColumn._ID + "="
					+ id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
					selectionArgs);
			if (permDelete) {
				count = aidsDB.delete(
						AIDS_TABLE,
						AidsColumn._ID
								+ "="
								+ id
								+ (!TextUtils.isEmpty(where) ? " AND (" + where
										+ ")" : ""), selectionArgs);
			}

			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Observers of the exact URI passed in are notified, even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case AIDS:
			return VD_DIR;

		case AIDS_ID:
			return VD_ITEM;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		// Validate the requested uri
		if (uriMatcher.match(uri) != AIDS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Created and modified share one timestamp so a fresh row has equal values.
		Long now = System.currentTimeMillis();

		// Make sure that the fields are all set
		if (values.containsKey(AidsColumn.CREATED) == false) {
			values.put(AidsColumn.CREATED, now);
		}

		if (values.containsKey(AidsColumn.MODIFIED) == false) {
			values.put(AidsColumn.MODIFIED, now);
		}

		if (values.containsKey(AidsColumn.NAME) == false) {
			throw new IllegalArgumentException("Missing Name" + uri);
		}

		if (values.containsKey(AidsColumn.USER) == false) {
			// User falls back to 0 when the session store throws.
			int id = 0;
			try {
				id = SleepBotSessionStore.getCurrentID(getContext());
			} catch (Exception e) {

			}
			values.put(AidsColumn.USER, id);
		}

		if (values.containsKey(AidsColumn.DELETED) == false) {
			values.put(AidsColumn.DELETED, 0);
		}

		if (values.containsKey(AidsColumn.TYPE) == false) {
			values.put(AidsColumn.TYPE, "text");
		}

		if (values.containsKey(AidsColumn.ATTRIBUTE) == false) {
			values.put(AidsColumn.ATTRIBUTE, "{}");
		}

		if (values.containsKey(AidsColumn.DEFAULT) == false) {
			values.put(AidsColumn.DEFAULT, "0");
		}

		if (values.containsKey(AidsColumn.HIDE) == false) {
			values.put(AidsColumn.HIDE, 1);
		}

		long rowId = aidsDB.insert(AIDS_TABLE, null, values);

		// If a row was inserted, then notify the change
		if (rowId > 0) {
			Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(noteUri, null);
			return noteUri;
		}

		// SQLiteDatabase.insert returns -1 on failure, which ends here.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(AIDS_TABLE);

		// Only the item URI adds a row filter; the table URI passes the selection through.
		switch (uriMatcher.match(uri)) {
		case AIDS_ID:
			String id = uri.getPathSegments().get(1);
			qb.appendWhere(AidsColumn._ID + "=" + id);
			break;
		default:
			break;
		}

		String orderBy;
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = AidsColumn._ID;
		} else {
			orderBy = sortOrder;
		}

		// Selections starting with GET_ALL lose that prefix and skip the deleted filter, so
		// exactly GET_ALL returns every row. Otherwise, e.g. "name=?" becomes "(name=?) AND
		// (deleted!=1 OR deleted IS NULL)", and rows with a null flag count as live.
		String properWhere = !TextUtils.isEmpty(selection)
				&& selection.length() >= DBHelper.GET_ALL.length() ? (selection
				.substring(0, DBHelper.GET_ALL.length()).equals(DBHelper.GET_ALL) ? selection
				.substring(DBHelper.GET_ALL.length()) : "(" + selection
				+ ") AND (deleted!=1 OR deleted IS NULL)")
				: (!TextUtils.isEmpty(selection) ? "(" + selection
						+ ") AND (deleted!=1 OR deleted IS NULL)"
						: "(deleted!=1 OR deleted IS NULL)");

		Cursor c = qb.query(aidsDB, projection, properWhere, selectionArgs,
				null, null, orderBy);

		// Ties the cursor to the request URI so the notifyChange calls in insert, update and
		// delete refresh it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		int count;
		switch (uriMatcher.match(uri)) {
		case AIDS:
			count = aidsDB.update(AIDS_TABLE, values, where, selectionArgs);
			break;

		case AIDS_ID:
			String id = uri.getPathSegments().get(1);
			// Any caller where clause is ANDed with the id condition, so it can only narrow the
			// single row.
			count = aidsDB.update(AIDS_TABLE, values, AidsColumn._ID + "="
					+ id
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
					selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}
}
