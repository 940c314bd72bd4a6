/*
 * Serves the app's sleep records (the "hours" table) to other components through Android's content
 * URIs, routing each call by whether the URI names the whole table or one numeric row id. The
 * SQLite handle opened in onCreate is shared by every operation. Queries hide rows flagged deleted
 * unless the selection starts with DBHelper.GET_ALL. Deleting a single row flags it, can then
 * remove it for good, and clears the sensor data tied to its punch token. Deletes and updates
 * finish by scheduling one sync service run a few seconds later; inserts fill defaults for every
 * omitted column.
 */
package com.quavoto.sleepbot.db;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.sleepbot.cloud.SleepBotSessionStore;
import com.quavoto.sleepbot.services.SyncService;
import com.quavoto.sleepbot.utils.DayLightFix;

public class HoursProvider extends ContentProvider {
	public static final String AUTHORITY = "com.quavoto.HoursProvider";
	public static final String HOURS_TABLE = "hours";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + HOURS_TABLE);
	
	/**
	 * UNKNOWN is what uriMatcher.match returns when no pattern fits, so each switch on the match
	 * falls to its default branch for foreign URIs.
	 */
	public static final int UNKNOWN = -1;
	public static final int HOURS = 1;
	public static final int HOURS_ID = 2;
	
	public static final String VD_DIR = "vnd.android.cursor.dir/vnd.lslk.sleepbot.hours";
	public static final String VD_ITEM = "vnd.android.cursor.item/vnd.lslk.sleepbot.hours";
	
	/**
	 * Opened in onCreate; query reopens it if it is still null.
	 */
	private SQLiteDatabase hoursDB;
	
	/**
	 * ORMLite helper for sensor records, fetched on first use in deleteSensorsData and released in
	 * shutdown.
	 */
	private DatabaseHelper databaseHelper;
	private DBHelper dbHelper;
	/**
	 * Only set once the database opens in onCreate, since a failed open returns before this
	 * assignment.
	 */
	private AlarmManager am;

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UNKNOWN);
		uriMatcher.addURI(AUTHORITY, HOURS_TABLE, HOURS);
		// "#" matches only a numeric segment, so hours/42 gives HOURS_ID while hours/abc gives
		// UNKNOWN.
		uriMatcher.addURI(AUTHORITY, HOURS_TABLE + "/#", HOURS_ID);	
	}
	
	public static class HoursColumn implements BaseColumns {
		// SLEEP : Time to sleep
		// AWAKE : Time to awake
		// NOTE  : User note
		public static final String SLEEP = "sleep";
		/**
		 * Each *_COLUMN value is a position in PROJECTION, not in the table, so it is only valid
		 * for cursors built with PROJECTION.
		 */
		public static final int SLEEP_COLUMN = 1;
		
		public static final String AWAKE = "awake";
		public static final int AWAKE_COLUMN = 2;
		
		public static final String NOTE = "note";
		public static final int NOTE_COLUMN = 3;
		
		public static final String USER = "user";
		public static final int USER_COLUMN = 4;
		
		public static final String CREATED = "createdDate";
		public static final int CREATED_COLUMN = 5;
		
		public static final String MODIFIED = "modifiedDate";
		public static final int MODIFIED_COLUMN = 6;
		
		public static final String CAL_ID = "calendar_id";
		public static final int CALID_COLUMN = 7;
		
		public static final String MOVE_ID = "movement_id";
		public static final int MOVEMENT_COLUMN = 8;
		
		public static final String VOICE_ID = "voice_id";
		public static final int VOICE_COLUMN = 9;
		
		public static final String RATING = "rating";
		public static final int RATING_COLUMN = 10;		
		
		public static final String AID = "aid";
		public static final int AID_COLUMN = 11;		
		
		public static final String CAL_NAME = "calendar_name";
		public static final int CALNAME_COLUMN = 12;
		
		public static final String DELETED = "deleted";
		/**
		 * DELETED is 14 and UTC_OFFSET is 13 because PROJECTION lists UTC_OFFSET before DELETED.
		 */
		public static final int DELETED_COLUMN = 14;
		
		public static final String UTC_OFFSET = "utc_offset";
		public static final int UTC_OFFSET_COLUMN = 13;

        public static final String PUNCH_TOKEN = "punch_token";
        public static final int PUNCH_TOKEN_COLUMN = 15;

		/**
		 * Order must match the *_COLUMN constants; delete reads SLEEP, AWAKE and PUNCH_TOKEN by
		 * these indexes.
		 */
		public static final String[] PROJECTION = {_ID, SLEEP, AWAKE, NOTE, USER, CREATED, MODIFIED, CAL_ID, MOVE_ID, VOICE_ID, RATING, AID, CAL_NAME, UTC_OFFSET, DELETED, PUNCH_TOKEN};	
	}
	//---for inserting/updating/deleting records---
	@Override
	public boolean onCreate() {
		dbHelper = new DBHelper(getContext());
        try {
            // An exception here makes onCreate report failure, leaving am unset.
            hoursDB = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            return false;
        }
		am = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
		return hoursDB != null;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		Cursor c;
		switch (uriMatcher.match(uri)){
		case HOURS:
			// The collection URI removes matching rows outright, with no deleted flag and no
			// sensor cleanup.
			count = hoursDB.delete(
					HOURS_TABLE, 
					where, 
					whereArgs);
			break;

		case HOURS_ID:
            // Segment 0 is "hours", so segment 1 is the row id.
            String id = uri.getPathSegments().get(1);
            // The permanent-delete marker is no SQL condition: it only asks for the row to go for good.
            boolean permDelete = DBHelper.PERM_DELETE.equals(where);
            if (permDelete) where = null;
            // Times and token are read before the row changes so its sensor data can still be
            // found; a missing row leaves all three at 0.
            c = hoursDB.query(HOURS_TABLE, HoursColumn.PROJECTION,HoursColumn._ID + "=" + id, null, null, null, null);
            long start = 0, finish = 0, token = 0;
            if (c.moveToFirst()) {
                start = c.getLong(HoursColumn.SLEEP_COLUMN);
                finish = c.getLong(HoursColumn.AWAKE_COLUMN);
                token = c.getLong(HoursColumn.PUNCH_TOKEN_COLUMN);
            }
            c.close();
            // Soft delete: flag the row and stamp the modification time
            ContentValues values = new ContentValues();
            values.put(HoursColumn.DELETED, 1);
            values.put(HoursColumn.MODIFIED, System.currentTimeMillis());
            // The caller's condition is ANDed onto the id, e.g. id 7 with where "rating>2" gives
            // "_id=7 AND (rating>2)".
            count = hoursDB.update(HOURS_TABLE, values,
                    HoursColumn._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                    whereArgs);

            if (count > 0){
                // Sensor data goes as soon as the row is flagged, not only on permanent deletion.
                deleteSensorsData(token, start, finish, false);
            }

			if (permDelete) {
                // The row is flagged first and then removed, so count here is the number of rows
                // actually dropped.
                count = hoursDB.delete(
                        HOURS_TABLE,
                        HoursColumn._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),
                        whereArgs);

                if (count > 0){
                    deleteSensorsData(token, start, finish, true);
                }
            }
			break;

		default: throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Observers are notified and a sync is scheduled even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
        triggerSync();

		return count;
	}

    /**
     * Acceleration records are removed by token alone; sound records by token over start up to one
     * minute past finish.
     */
    private void deleteSensorsData(long token, long start, long finish, boolean permanentDeletion) {
        if (databaseHelper == null){
            databaseHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
        }
        databaseHelper.deleteAccelRecords(token);
        databaseHelper.deleteSoundRecords(token, start,  finish+ DateUtils.MINUTE_IN_MILLIS);
    }

    @Override
    public void shutdown() {
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * The fixed request code 12345 with FLAG_CANCEL_CURRENT and am.cancel replaces any pending
     * run, so a burst of changes syncs once, e.g. changes at 0 s and 3 s lead to a single run at 8
     * s.
     */
    private void triggerSync() {
        Intent intent = new Intent(getContext(), SyncService.class);
        intent.putExtra("flurry_isAuto", false)
                .putExtra("flurry_isWidget", false)
                .putExtra("sync_cloud", true)
                .putExtra("simple_mode", true)
                .putExtra("debug_source", "Database")
                .putExtra("limit_check", false)
                .putExtra("flurry_isApi", false)
                .putExtra("mode", 3)
                .putExtra("update_widgets", false)
                .putExtra("change_behavior", false);


        PendingIntent pendingIntent
                = PendingIntent.getService(getContext(), 12345, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
        // RTC alarms do not wake a sleeping device; the run waits until the device is awake.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 5 * DateUtils.SECOND_IN_MILLIS, pendingIntent);
    }

    @Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)){
		// Get all records
		case HOURS:
			// return the MIME type
			return VD_DIR;

		case HOURS_ID:
			// return the MIME type WITH id at the end
			return VD_ITEM;

			// If URI doesn't match the above, raise exception
		default: throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Was this insert triggered by a valid request?
		if (uriMatcher.match(uri) != HOURS){
			// Inserts are only accepted on the collection URI; hours/5 is rejected.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Can't insert null, so use ContentValues
		ContentValues cv;

		if (values != null) {
			// Use provided values
			cv = new ContentValues(values);
		}
		else
		{
			cv = new ContentValues();
		}

		// Is any required value not there?
		// Set defaults

		// If no creation time created, set it here
		Long now = System.currentTimeMillis();

        if (!cv.containsKey(HoursColumn.CREATED)) {
            cv.put(HoursColumn.CREATED, now);
        }

        if (!cv.containsKey(HoursColumn.MODIFIED)) {
            cv.put(HoursColumn.MODIFIED, now);
        }

        if (!cv.containsKey(HoursColumn.AWAKE)) {
            cv.put(HoursColumn.AWAKE, now);
        }

        if (!cv.containsKey(HoursColumn.SLEEP)) {
            cv.put(HoursColumn.SLEEP, now);
        }

        if (!cv.containsKey(HoursColumn.USER)) {
            int id = 0;
            try {
                // If the session lookup throws, the row is stored under user 0.
                id = SleepBotSessionStore.getCurrentID(getContext());
            } catch (Exception e) {}
            cv.put(HoursColumn.USER, id);
        }

        // This is where we make sure that if any of these are not put - what we expect is satisfied
        if (!cv.containsKey(HoursColumn.NOTE)) {
            // Allow empty, avoid NULL
            cv.put(HoursColumn.NOTE, "");
        }

        if (!cv.containsKey(HoursColumn.CAL_ID)) {
            // -1 marks no linked calendar entry; the movement, voice and rating defaults below use
            // the same value.
            cv.put(HoursColumn.CAL_ID, -1);
        }

        if (!cv.containsKey(HoursColumn.MOVE_ID)) {
            cv.put(HoursColumn.MOVE_ID, -1);
        }

        if (!cv.containsKey(HoursColumn.VOICE_ID)) {
            cv.put(HoursColumn.VOICE_ID, -1);
        }

        if (!cv.containsKey(HoursColumn.RATING)) {
            cv.put(HoursColumn.RATING, -1);
        }

        if (!cv.containsKey(HoursColumn.AID)) {
            cv.put(HoursColumn.AID, "");
        }

        if (!cv.containsKey(HoursColumn.DELETED)){
            // New rows start undeleted, so query shows them by default.
            cv.put(HoursColumn.DELETED, "0");
        }

        if (!cv.containsKey(HoursColumn.UTC_OFFSET)){
            // Depends on AWAKE being filled in above; the millisecond offset is stored in seconds,
            // e.g. 3,600,000 ms becomes 3600.
            cv.put(HoursColumn.UTC_OFFSET,
                    DayLightFix.getOffset(cv.getAsLong(HoursColumn.AWAKE)) / DateUtils.SECOND_IN_MILLIS);
        }

        if (!cv.containsKey(HoursColumn.PUNCH_TOKEN)){
            // The punch token is what delete later uses to find this record's sensor data.
            cv.put(HoursColumn.PUNCH_TOKEN, now);
        }

		// Insert the row. Get unique ID
		long rowID = hoursDB.insert(
				HOURS_TABLE, null, cv);

		// If record added successfully
		if (rowID > 0)
		{
			// Get a content URI for it
			Uri _uri = ContentUris.withAppendedId(CONTENT_URI, rowID);

			// Notify observers that the db. has changed
			getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
		}
		// SQLiteDatabase.insert returns -1 on failure, which lands here; a successful insert
		// schedules no sync.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// arg0 = URI for the request
		// arg1 = projection (null = all fields)
		// arg2 = selection (null = all records)
		// arg3 = selection arguments
		// arg4 = Sort order

		// SQL query builder
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		
		// Use the table
		sqlBuilder.setTables(HOURS_TABLE);
		
		// An unmatched URI takes neither case and queries the whole table.
		switch (uriMatcher.match(uri)){
		case HOURS:
			break;

		case HOURS_ID:
			sqlBuilder.appendWhere(HoursColumn._ID + "=" + uri.getPathSegments().get(1));
			break;
		}

		String orderBy;
		// If no order, default
		if (TextUtils.isEmpty(sortOrder)){
			// Rows come back in id order when no sort is given.
			orderBy = HoursColumn._ID;
		}
		else{
			orderBy = sortOrder;
		}

        // Hide deleted rows unless the selection is prefixed with GET_ALL
        String check_delete = String.format("(%1$s!=1 OR %1$s IS NULL)", HoursColumn.DELETED);
        if (!TextUtils.isEmpty(selection)){
            String magic = DBHelper.GET_ALL;
            int len = magic.length();
            // The length check keeps substring in range for selections shorter than the marker.
            if (selection.length() >= len){
                if (selection.substring(0,len).equals(magic)){
                    // The marker is stripped and the rest used as is, with no deleted filter; a
                    // selection equal to the marker alone selects every row.
                    check_delete = selection.substring(len);
                } else {
                    check_delete = "(" + selection + ") AND " + check_delete;
                }
            } else {
                check_delete = "(" + selection + ") AND " + check_delete;
            }

        }

        try {
            if (hoursDB == null){
                hoursDB = dbHelper.getWritableDatabase();
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
            // Callers get null rather than a cursor when the database cannot be opened.
            return null;
        }

        // Apply the query to the db
        Cursor c = sqlBuilder.query(hoursDB,
                projection, check_delete, selectionArgs, null, null, orderBy);
		
		// Register the contexts ContentResolver to be notified if
		// the cursor result set changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		// Return a cursor to the query result
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		// arg0 = uri
		// arg1 = values to update
		// arg2 = selection
		// arg3 = selection args
		int count = 0;
		
		// Stamp the modification time if none was given
		if (!values.containsKey(HoursColumn.MODIFIED)) {
			// values must be non-null, and the caller's ContentValues gains the MODIFIED entry.
			long now = System.currentTimeMillis();
            values.put(HoursColumn.MODIFIED, now);
		}
		
		switch (uriMatcher.match(uri)){
		case HOURS:
			// Update all records matching the selection and args
			count = hoursDB.update(
					HOURS_TABLE, 
					values, 
					where, 
					whereArgs);
			break;

		case HOURS_ID:
			String id = uri.getPathSegments().get(1);
			// To return the number of updated records
			count = hoursDB.update(
					HOURS_TABLE, 
					values, 
					HoursColumn._ID + "=" + id + 
					(!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""),		
					whereArgs);
			break;

		default: throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
        // Unlike insert, every update, matched or not, schedules a sync.
        triggerSync();

		return count;
	}
}
