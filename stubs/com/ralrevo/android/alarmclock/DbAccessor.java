/*
 * This project's replacement of the embedded alarm-clock component (its code can't be had).
 * DbAccessor keeps the alarms in their own SQLite file, alarmclock.db.
 */
package com.ralrevo.android.alarmclock;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the alarms in one SQLite table whose onUpgrade does nothing, behind one shared instance
 * per application context. Reads return rows ordered by hour, minute and second, with fire_at
 * copied into AlarmInfo, and readAlarmInfo gives null for an unknown id. Inserts and full writes
 * reset fire_at to 0, while setState changes only enabled and fire_at. Updates and deletes report
 * success only when exactly one row matches.
 */
public final class DbAccessor extends SQLiteOpenHelper {
	private static final String TABLE = "alarms";
	private static final String[] COLUMNS = { "_id", "hour", "minute", "second", "enabled", "name", "fire_at" };
	private static DbAccessor shared;
	private final Context context;

	public DbAccessor(Context context) {
		super(context, "alarmclock.db", null, 1);
		this.context = context.getApplicationContext();
	}

	/** The one instance the app and the component share, renewed when the application changes. */
	public static synchronized DbAccessor shared(Context context) {
		if (shared == null || shared.context != context.getApplicationContext())
			shared = new DbAccessor(context);
		return shared;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER, minute INTEGER,"
				+ " second INTEGER, enabled INTEGER, name TEXT, fire_at INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private List<AlarmInfo> read(String where, String[] args) {
		List<AlarmInfo> alarms = new ArrayList<AlarmInfo>();
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, where, args, null, null, "hour, minute, second");
		try {
			while (c.moveToNext()) {
				AlarmInfo info = new AlarmInfo(new AlarmTime(c.getInt(1), c.getInt(2), c.getInt(3)), c.getInt(4) != 0,
						c.getString(5));
				info.setAlarmId(c.getLong(0));
				info.fireAt = c.getLong(6);
				alarms.add(info);
			}
		} finally {
			c.close();
		}
		return alarms;
	}

	List<AlarmInfo> readAlarms() {
		return read(null, null);
	}

	public List<Long> getAllAlarms() {
		List<Long> ids = new ArrayList<Long>();
		for (AlarmInfo info : readAlarms())
			ids.add(info.getAlarmId());
		return ids;
	}

	/** The alarm with this id, or null. */
	public AlarmInfo readAlarmInfo(long id) {
		List<AlarmInfo> alarms = read("_id = ?", new String[] { String.valueOf(id) });
		return alarms.isEmpty() ? null : alarms.get(0);
	}

	private static ContentValues values(AlarmInfo info) {
		ContentValues v = new ContentValues();
		v.put("hour", info.getTime().hour());
		v.put("minute", info.getTime().minute());
		v.put("second", info.getTime().second());
		v.put("enabled", info.enabled() ? 1 : 0);
		v.put("name", info.getName());
		v.put("fire_at", 0);
		return v;
	}

	/** Inserts the alarm and gives it its new row id. */
	public boolean addAlarm(AlarmInfo info) {
		long id = getWritableDatabase().insert(TABLE, null, values(info));
		info.setAlarmId(id);
		return id != -1;
	}

	/** Stores time, state and name; a moved (snoozed) time is dropped. */
	public boolean writeAlarmInfo(long id, AlarmInfo info) {
		return update(id, values(info));
	}

	boolean setState(long id, boolean enabled, long fireAt) {
		ContentValues v = new ContentValues();
		v.put("enabled", enabled ? 1 : 0);
		v.put("fire_at", fireAt);
		return update(id, v);
	}

	private boolean update(long id, ContentValues v) {
		return getWritableDatabase().update(TABLE, v, "_id = ?", new String[] { String.valueOf(id) }) == 1;
	}

	boolean deleteAlarm(long id) {
		return getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(id) }) == 1;
	}
}
