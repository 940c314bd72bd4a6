package com.quavoto.sleepbot;

import android.app.Application;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.sleepbot.db.DatabaseHelper;
import com.ralrevo.android.alarmclock.DbAccessor;

/**
 * The application object: holds the alarm database and the sensor-record database helper for the
 * services that record while the user sleeps.
 */
public class SleepBotApplication extends Application {
	private DatabaseHelper dbHelper;

	public static DbAccessor getAlarmDb(Application app) {
		return DbAccessor.shared(app);
	}

	public synchronized DatabaseHelper getDbHelper() {
		if (dbHelper == null)
			dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		return dbHelper;
	}
}
