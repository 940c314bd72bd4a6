package com.quavoto.sleepbot;

import android.app.Application;
import android.content.res.Configuration;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.sleepbot.db.DatabaseHelper;
import com.quavoto.sleepbot.models.Preferences;
import com.ralrevo.android.alarmclock.DbAccessor;

import java.util.Locale;

/**
 * The application object: holds the alarm database and the sensor-record database helper for the
 * services that record while the user sleeps.
 */
public class SleepBotApplication extends Application {
	private DatabaseHelper dbHelper;

	/** The language setting (Preferences.forceEn) takes effect when the app starts. */
	@Override
	public void onCreate() {
		super.onCreate();
		// Applied in the application's onCreate, so the English locale is set before any activity
		// loads its strings.
		if (Preferences.forceEn(this)) {
			Locale.setDefault(Locale.ENGLISH);
			Configuration config = getResources().getConfiguration();
			config.locale = Locale.ENGLISH;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		}
	}

	public static DbAccessor getAlarmDb(Application app) {
		return DbAccessor.shared(app);
	}

	/**
	 * Opened on first use and then kept for the life of the application; synchronized so that
	 * concurrent callers share one helper.
	 */
	public synchronized DatabaseHelper getDbHelper() {
		if (dbHelper == null)
			dbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		return dbHelper;
	}
}
