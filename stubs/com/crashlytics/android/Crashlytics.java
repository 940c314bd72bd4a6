/*
 * Stand-in for the Crashlytics crash-report SDK (not served by any registry). It sends nothing:
 * each call is only written to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
	private static final String TAG = "Crashlytics";

	private Crashlytics() {
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void logException(Throwable t) {
		Log.w(TAG, t);
	}

	public static void setString(String key, String value) {
		Log.d(TAG, key + "=" + value);
	}
}
