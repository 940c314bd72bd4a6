/*
 * Stand-in for the Flurry analytics SDK (not served by any registry). It sends nothing: each call
 * is only written to the log.
 */
package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session start " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session end " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		Log.d(TAG, "page view");
	}

	public static void onEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	public static void logEvent(String event) {
		Log.d(TAG, "event " + event);
	}

	public static void logEvent(String event, Map<String, String> params) {
		Log.d(TAG, "event " + event + " " + params);
	}
}
