/*
 * Sends sleep, awake and graph events to Flurry, each with a map of string parameters. For sleep
 * and awake, a null HomeActivity marks a widget tap: the event is then logged between its own
 * onStartSession and onEndSession on the given activity, while with a HomeActivity it is logged
 * with no session calls. Each method catches any Exception, so a failing analytics call does not
 * reach the caller.
 */
package com.quavoto.sleepbot.helpers.utils;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.HomeActivity;
import com.quavoto.sleepbot.SleepBot;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class FlurryUtil {
	/**
	 * Pattern "H" gives the hour of day, 0–23, in the default time zone; for example 23:40 becomes
	 * "23".
	 */
	public static final SimpleDateFormat hourFormat = new SimpleDateFormat("H");

	public static void trackSleep(Activity context, HomeActivity home, boolean isAutoDetect,
			long sleepTime) {
		// Exceptions from this block are dropped without a log, unlike in the other two methods.
		try {
			HashMap<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("homeButton", String.valueOf(home != null));
			flurryParams.put("widgetButton", String.valueOf(home == null));
			flurryParams.put("isAuto", String.valueOf(isAutoDetect));
			flurryParams.put("sleep hour", hourFormat.format(new Date(sleepTime)));
			if (home != null) {
				FlurryAgent.logEvent("sleep", flurryParams);
			} else {
				FlurryAgent.onStartSession(context, SleepBot.FLURRY_ID);
				FlurryAgent.logEvent("sleep", flurryParams);
				FlurryAgent.onEndSession(context);
			}

		} catch (Exception fe) {}
	}

	public static void trackAwake(Activity context, HomeActivity home, boolean isAutoDetect,
			long sleepTime, boolean isOutRangeOfAutoRecording) {

		try {
			HashMap<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("homeButton", String.valueOf(home != null));
			flurryParams.put("widgetButton", String.valueOf(home == null));
			flurryParams.put("isAuto", String.valueOf(isAutoDetect));
			// The awake hour comes from the current clock, not from a passed time.
			flurryParams.put("awake hour", hourFormat.format(new Date()));
			flurryParams.put("isValid", String.valueOf(isOutRangeOfAutoRecording));
			if (home != null) {
				FlurryAgent.logEvent("awake", flurryParams);
			} else {
				FlurryAgent.onStartSession(context, SleepBot.FLURRY_ID);
				FlurryAgent.logEvent("awake", flurryParams);
				FlurryAgent.onEndSession(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void trackGraphType(int graphType, int numDays) {
		try {
			HashMap<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("type", String.valueOf(graphType));
			flurryParams.put("days", String.valueOf(numDays));
			FlurryAgent.logEvent("graph", flurryParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
