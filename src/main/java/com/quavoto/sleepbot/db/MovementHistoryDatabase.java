/*
 * SQLite helper for movement_history.db, version 1, holding one table in which every column is
 * TEXT. Both lookups go through query, whose projection map turns the id names into "rowid AS
 * <name>" and passes the data columns through unchanged. Results are newest row first.
 */
package com.quavoto.sleepbot.db;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * The sleep history table that MovementProvider searches: one row per night, found by its row id or
 * by the words of its title (suggest_text_1).
 */
public class MovementHistoryDatabase extends SQLiteOpenHelper {
	private static final String TABLE = "sleephistory";
	/**
	 * The CREATE statement adds these columns in this order, each as TEXT. The first column is the
	 * title that searches match.
	 */
	private static final String[] DATA_COLUMNS = { SearchManager.SUGGEST_COLUMN_TEXT_1, "sleep_data", "sleep_data_min",
			"sleep_data_alarm", "sleep_data_rating", "KEY_SLEEP_DATA_DURATION", "KEY_SLEEP_DATA_SPIKES",
			"KEY_SLEEP_DATA_TIME_FELL_ASLEEP", "KEY_SLEEP_DATA_NOTE" };
	/**
	 * With a projection map set, SQLiteQueryBuilder accepts only the names in this map and rejects
	 * any other requested column.
	 */
	private static final HashMap<String, String> COLUMN_MAP = new HashMap<String, String>();
	static {
		for (String column : DATA_COLUMNS)
			COLUMN_MAP.put(column, column);
		for (String id : new String[] { BaseColumns._ID, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
				SearchManager.SUGGEST_COLUMN_SHORTCUT_ID })
			COLUMN_MAP.put(id, "rowid AS " + id);
	}

	public MovementHistoryDatabase(Context context) {
		super(context, "movement_history.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (");
		for (int i = 0; i < DATA_COLUMNS.length; i++)
			sql.append(i == 0 ? "" : ", ").append(DATA_COLUMNS[i]).append(" TEXT");
		db.execSQL(sql.append(")").toString());
	}

	/**
	 * Left empty: only version 1 exists, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor getSleep(String rowId, String[] columns) {
		return query("rowid = ?", new String[] { rowId }, columns);
	}

	/** Rows whose title holds the query; an empty query gives every row. */
	public Cursor getSleepMatches(String query, String[] columns) {
		// Example: the query "mon" becomes "%mon%". A % or _ typed into the query is not escaped
		// and acts as a wildcard.
		return query(SearchManager.SUGGEST_COLUMN_TEXT_1 + " LIKE ?", new String[] { "%" + query + "%" }, columns);
	}

	private Cursor query(String selection, String[] args, String[] columns) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE);
		builder.setProjectionMap(COLUMN_MAP);
		// Null columns select every mapped name. "rowid DESC" puts the newest row first.
		return builder.query(getReadableDatabase(), columns, selection, args, null, null, "rowid DESC");
	}
}
