/*
 * Converts stored timestamps between local time and UTC using the default time zone's raw offset
 * plus daylight savings, and rewrites every row of the hours table through getCorrectedUTC1011.
 * The zone is cached in tz on first use; fix_all_to_utc reloads it before converting.
 */
package com.quavoto.sleepbot.extras;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DayLightFix
{

	private static TimeZone tz = null;

	public static TimeZone getTimeZone()
	{
		if ( tz == null )
			tz = Calendar.getInstance().getTimeZone();
		return tz;
	}
		public static void fix_all_to_utc(SQLiteDatabase mDb)
		{
			Log.i("SleepBot", "Updating DB - 11");

			tz = Calendar.getInstance().getTimeZone();

			// Columns are read by position, so the table's column order must be _id, sleep, awake.
			Cursor cur = mDb.query("hours", null, null, null, null, null, null);

			int i = 0;
			long newsleep[] = new long[cur.getCount()], newawake[] = new long[cur.getCount()];
			int id[] = new int[cur.getCount()];
			// All rows are converted and buffered before any update, so the cursor is closed
			// before rows are rewritten.
			if ( cur.moveToFirst() )
			{
				do
				{
					id[i] = cur.getInt(0);
					long sleep = cur.getLong(1);
					newsleep[i] = getCorrectedUTC1011(sleep);

					long awake = cur.getLong(2);
					newawake[i] = getCorrectedUTC1011(awake);
					i++;
				} while (cur.moveToNext());
				cur.close();

				for (i = 0; i < id.length; i++)
				{
					ContentValues newValues = new ContentValues();
					newValues.put("sleep", newsleep[i]);
					newValues.put("awake", newawake[i]);
					mDb.update("hours", newValues, "_id=" + id[i], null);
				}
			}
			else
				cur.close();
		}

	/**
	 * Converts a local time to UTC using the offset in effect at that time.
	 * 
	 * @param local
	 */
	public static long getUTCtime2(long local)
	{
		int DSTtime = 0;
		getTimeZone();
		Date temp = new Date(local);
		if ( tz.inDaylightTime(temp) )
			DSTtime = tz.getDSTSavings();
		// For example a raw offset of +1 h in daylight time with 1 h savings subtracts 2 h.
		return local - (tz.getRawOffset() + DSTtime);
	}

	/**
	 * Converts a UTC time to the local time zone.
	 * 
	 * @param UTC
	 */
	public static long getLocalTime2(long UTC)
	{
		int DSTtime = 0;
		getTimeZone();
		Date temp = new Date(UTC);
		if ( tz.inDaylightTime(temp) )
			DSTtime = tz.getDSTSavings();
		return UTC + (tz.getRawOffset() + DSTtime);
	}

	/**
	 * Subtracts the local offset, with daylight saving judged at the
	 * corresponding local time.
	 * 
	 * @param utc
	 */
	public static long getCorrectedUTC1011(long utc)
	{
		int DSTtime = 0;
		getTimeZone();
		// Unlike getUTCtime2, daylight time is tested at the shifted instant, which can differ
		// from the unshifted one near a transition.
		Date temp = new Date(getLocalTime2(utc));
		if ( tz.inDaylightTime(temp) )
			DSTtime = tz.getDSTSavings();
		return utc - (tz.getRawOffset() + DSTtime);
	}
}
