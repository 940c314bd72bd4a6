/*
 * Converts timestamps between UTC and local time using the device's default time zone, cached in a
 * static field on first use. The offset is the zone's raw offset plus its DST savings whenever the
 * given instant falls in daylight time. fix_all_to_utc uses the same conversion to rewrite every
 * row of the hours table during a database upgrade.
 */
package com.quavoto.sleepbot.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DayLightFix {
	private static TimeZone tz = null;
	
	public static TimeZone getTimeZone() {
		if (tz == null)
			tz = Calendar.getInstance().getTimeZone();
		return tz;
	}
	
	public static long getOffset(long local){
		if (tz == null)
			tz = Calendar.getInstance().getTimeZone();
		int offset = tz.getRawOffset();
		if (tz.inDaylightTime(new Date(local))) {
            offset += tz.getDSTSavings();
        }
		return offset;
	}
	
	//10 to 11:
	public static void fix_all_to_utc(SQLiteDatabase db){
		// Reads id, sleep and awake by column positions 0, 1 and 2, collects corrected values for
		// every row, and closes the cursor before any update. Each call shifts the values again,
		// so this upgrade must run only once.
		Log.i("SleepBot", "Updating DB - 11");
		tz = Calendar.getInstance().getTimeZone();
		Cursor cur = db.query("hours", null, null, null, null, null, null);
		int cur_counts = cur.getCount();
		
		long[] newSleep = new long[cur.getCount()];
		long[] newAwake = new long[cur.getCount()];
		int[] id = new int[cur.getCount()];
		int idx = 0;
		if(cur.moveToFirst()){
			do {
				id[idx] = cur.getInt(0);
				// sleep
				newSleep[idx] = getCorrectedUTC1011(cur.getLong(1));
				// awake
				newAwake[idx] = getCorrectedUTC1011(cur.getLong(2));
				idx++;
				
			} while(cur.moveToNext());
			cur.close();
			
			for (idx = 0;idx < cur_counts;idx++) {
	            /* UPDATE */
		        ContentValues vals = new ContentValues();
		        // Set the new value to be put in this field:
		        vals.put("sleep", newSleep[idx]);
		        vals.put("awake", newAwake[idx]);
		        //Update the entry in the database:
		        db.update("hours", vals, "_id=" + id[idx], null);
		   }
		} else {
			cur.close();
		}
	}
	
	/**
	 * For example, in a zone at UTC+2 with one hour of DST, a summer local time of 12:00 becomes
	 * 09:00 UTC. getLocalTime2 applies the reverse shift.
	 */
	public static long getUTCtime2(long local){
		TimeZone tz = getTimeZone();
		int offset = tz.getRawOffset();
		if (tz.inDaylightTime(new Date(local))) {
            offset += tz.getDSTSavings();
        }
		return local - offset;
	}
	
	public static long getLocalTime2(long utc){
		TimeZone tz = getTimeZone();
		int offset = tz.getRawOffset();
		if (tz.inDaylightTime(new Date(utc))) {
            offset += tz.getDSTSavings();
        }
		return utc + offset;
	}
	
	/**
	 * Works like getUTCtime2, except that it decides DST at getLocalTime2(utc) rather than at utc
	 * itself.
	 */
	public static long getCorrectedUTC1011(long utc){
		TimeZone tz = getTimeZone();
		int offset = tz.getRawOffset();
		if (tz.inDaylightTime(new Date(getLocalTime2(utc)))) {
            offset += tz.getDSTSavings();
        }
		return utc - offset; 
	}
}
