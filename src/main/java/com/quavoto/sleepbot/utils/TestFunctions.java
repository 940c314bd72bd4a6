/*
 * Development helpers that fill the content providers with generated sleep entries and attributes,
 * export all entries to CSV and upload the file, and log a date in the default zone and in GMT.
 * Each method is static and independent. uploadCSV does its work on a new thread, while the others
 * run on the caller's thread.
 */
package com.quavoto.sleepbot.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.backup.CsvExporter;
import com.quavoto.sleepbot.cloud.BasicSleepBotCloud;
import com.quavoto.sleepbot.cloud.SleepBotSessionStore;
import com.quavoto.sleepbot.db.AidsProvider;
import com.quavoto.sleepbot.db.HoursProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.SimpleTimeZone;

public class TestFunctions {

	public static void uploadCSV(final Activity context, final DatabaseOpener opener) {
		// The Handler binds to the calling thread's Looper, so uploadCSV must be called from a
		// thread that has one, such as the UI thread.
		final Handler handler=new Handler();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final CsvExporter exporter=new CsvExporter(context, "", opener);
				SLog.d("Test starting...");
				// The range from 0 to the current time covers every entry, and the upload is
				// skipped when writing the export file fails.
				if(exporter.make_file_forClient(0, System.currentTimeMillis(), BuildInfo.dirExport())) {
					BasicSleepBotCloud cloud=new BasicSleepBotCloud(context, handler) {

						@Override
						public void run() {
							SleepBotSessionStore.restore(this, this.context);
							String result=this.cloud.upload(String.valueOf(id), token, exporter.f, "text/csv");
							SLog.d("Upload result: {}", result);
						}
						 
					};
					SLog.d("Start uploading...");
					// run is called directly rather than on another thread, so the upload finishes
					// on this worker thread before the end message is logged.
					cloud.run();
					SLog.d("End uploading...");
				}
				SLog.d("Test ending...");	
			}
		}).start();
	}
	
	public static void generateRandomEntries(Context context) {
		Calendar mainCalendar=Calendar.getInstance();
		
		mainCalendar.set(Calendar.HOUR_OF_DAY, 00);
		mainCalendar.set(Calendar.MINUTE, 00);
		mainCalendar.set(Calendar.MONTH, Calendar.NOVEMBER);
		mainCalendar.set(Calendar.DATE, 4);
		
		int [] variants=new int[]{1,2,3,4,5,6};
		Random ran=new Random();
		// Walks back one day per iteration from midnight on November 4 of the current year, giving
		// 124 consecutive nights.
		for(int i=0;i<124;i++) {
			int hoursbefore=variants[ran.nextInt(variants.length)];
			
			// Example: an offset of 2 and a nextDouble of 0.5 give a 7-hour sleep from 02:00 to
			// 09:00. Ratings fall between 0 and 5.
			double duration=(5.0+ran.nextDouble()*4.0)*60*60*1000;
			long sleep=mainCalendar.getTimeInMillis()+hoursbefore*3600*1000;
			long awake=(long) (sleep+duration);
			ContentValues values=new ContentValues();
			values.put("sleep", sleep);
			values.put("awake", awake);
			values.put("rating", ran.nextInt(6));
			
			
			context.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
			mainCalendar.add(Calendar.DATE, -1);
		}
		SLog.d("Entries generated");
	}
	
	public static void generateBasicTestAttributes(Context context) {
		ContentValues values=new ContentValues();
		values.put("hide", 1);
		values.put("name", "Test Attribute");
		values.put("type", 0);
		context.getContentResolver().insert(AidsProvider.CONTENT_URI, values);
		values=new ContentValues();
		values.put("hide", 0);
		values.put("name", "Test Attribute 2");
		values.put("type", 4);
		context.getContentResolver().insert(AidsProvider.CONTENT_URI, values);
		values=new ContentValues();
		values.put("hide", 0);
		values.put("name", "Test Attribute 3");
		values.put("type", 1);
		context.getContentResolver().insert(AidsProvider.CONTENT_URI, values);
	}

	public static void printDates(Date d, String title) {
		SLog.d(title);
		SLog.d("Date: {}", d.getTime());
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		SLog.d("Default Formatter: {}", df.format(d));
		df.setTimeZone(new SimpleTimeZone(0, "GMT"));
		SLog.d("GMT Formatter: {}", df.format(d));

	}
	

}
