/*
 * Fills the content providers with sample data and logs dates for manual testing: 150 days of
 * random sleep records, three sample attribute rows, and one date printed in the default zone and
 * in GMT.
 */
package com.quavoto.sleepbot.helpers.utils;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.quavoto.sleepbot.db.AidsProvider;
import com.quavoto.sleepbot.db.HoursProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.SimpleTimeZone;

public class TestFunctions {
	public static void generateRandomEntries(Context context) {
		// Starts at local midnight on 1 September of the current year; seconds and milliseconds
		// keep their current values.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.DATE, 1);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.MONTH, Calendar.SEPTEMBER);

		int numEntries = 150;
		int[] sleep_hour = { 0, 1, 2, 3, 4 };
		int[] awake_hour = { 7, 8, 9, 10, 11, 12, 13 };
		Random r = new Random();

		for (int i = 0; i < numEntries; i++) {
			// nextInt(4) picks an index from 0 to 3, so sleep hours run from 0 to 3; nextInt() %
			// 60 lies in −59..59, so an entry at hour 0 with −20 starts at 23:40 the previous day.
			long sleep_time = today.getTimeInMillis() + sleep_hour[r.nextInt(4)] * 3600 * 1000;
			sleep_time += (r.nextInt() % 60) * 60 * 1000;
			// Awake hours use all seven entries, 7 to 13, with the same ±59-minute jitter; ratings
			// run from 0 to 5.
			long awake_time = today.getTimeInMillis() + awake_hour[r.nextInt(7)] * 3600 * 1000;
			awake_time += (r.nextInt() % 60) * 60 * 1000;

			ContentValues values = new ContentValues();
			values.put("sleep", sleep_time);
			values.put("awake", awake_time);
			values.put("rating", r.nextInt(6));
			context.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
			// Advancing after the insert gives one record per consecutive day.
			today.add(Calendar.DATE, 1);
		}
	}

	public static void generateBasicTestAttributes(Context context) {
		ContentValues values2 = new ContentValues();
		values2.put("hide", 1);
		values2.put("name", "Test Attribute");
		values2.put("type", 0);
		context.getContentResolver().insert(AidsProvider.CONTENT_URI, values2);

		ContentValues values3 = new ContentValues();
		values3.put("hide", 0);
		values3.put("name", "Test Attribute 2");
		values3.put("type", 4);
		context.getContentResolver().insert(AidsProvider.CONTENT_URI, values3);

		ContentValues values4 = new ContentValues();
		values4.put("hide", 0);
		values4.put("name", "Test Attribute 3");
		values4.put("type", 1);
		context.getContentResolver().insert(AidsProvider.CONTENT_URI, values4);
	}

	public static void printDates(Date today, String msg) {
		Log.i(Utilities.getTag(TestFunctions.class), msg);
		Log.i(Utilities.getTag(TestFunctions.class), "Date: " + today.getTime());

		SimpleDateFormat toTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Log.i(Utilities.getTag(TestFunctions.class), "Default Formatter: "
				+ toTimeFormat.format(today));

		// The GMT line is logged after the default one because the formatter's zone is changed in
		// place.
		toTimeFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		Log.i(Utilities.getTag(TestFunctions.class), "GMT Formatter: "
				+ toTimeFormat.format(today));
	}
}
