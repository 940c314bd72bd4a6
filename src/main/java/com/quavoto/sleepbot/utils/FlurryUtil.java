/*
 * Builds analytics events for sleep start, wake-up and graph views and sends them through
 * FlurryAgent as maps of string parameters. The sleep and awake events combine the caller's flags
 * with three recording preferences from Preferences and a clock hour. Widget-triggered events are
 * wrapped in their own start and end session; other events are logged with no session call here.
 * Exceptions thrown inside are caught and printed rather than passed to callers.
 */
package com.quavoto.sleepbot.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.models.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class FlurryUtil {

    public static void trackSleep(Context context, boolean trackWidget, boolean isAuto, long timeInMillis) {
        try {
            HashMap<String, String> params = new HashMap<>();
            // The two button keys always hold opposite values: trackWidget true gives homeButton
            // "false" and widgetButton "true".
            params.put("homeButton", String.valueOf(!trackWidget));
            params.put("widgetButton", String.valueOf(trackWidget));
            params.put("isAuto", String.valueOf(isAuto));

            // Pattern "H" gives the 24-hour hour with no padding, in the default time zone, so
            // 21:30 becomes "21" and 07:05 becomes "7".
            SimpleDateFormat sdf = new SimpleDateFormat("H", Locale.US);
            params.put("sleep hour", sdf.format(new Date(timeInMillis)));

            params.put("smartAlarm", String.valueOf(Preferences.useSmartAlarm(context)));
            params.put("movement", String.valueOf(Preferences.useRecordMovement(context)));
            params.put("voice", String.valueOf(Preferences.useRecordVoice(context)));

            if (!trackWidget) {
                FlurryAgent.logEvent("sleep", params);
            } else {
                // The session is opened before the event is logged and closed right after, so the
                // event falls inside this session.
                FlurryAgent.onStartSession(context, BuildInfo.FLURRY_ID);
                FlurryAgent.logEvent("sleep", params);
                FlurryAgent.onEndSession(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackAwake(Context context, boolean trackWidget, boolean isAuto, long insDur, boolean isValid) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("homeButton", String.valueOf(!trackWidget));
            params.put("widgetButton", String.valueOf(trackWidget));
            params.put("isAuto", String.valueOf(isAuto));
            params.put("smartAlarm", String.valueOf(Preferences.useSmartAlarm(context)));
            params.put("movement", String.valueOf(Preferences.useRecordMovement(context)));
            params.put("voice", String.valueOf(Preferences.useRecordVoice(context)));

            SimpleDateFormat sdf = new SimpleDateFormat("H", Locale.US);
            // The hour comes from the current time, not from a passed timestamp as in trackSleep.
            params.put("awake hour", sdf.format(new Date()));

            params.put("isValid", String.valueOf(isValid));

            if (!trackWidget) {
                FlurryAgent.logEvent("awake", params);
            } else {
                FlurryAgent.onStartSession(context, BuildInfo.FLURRY_ID);
                FlurryAgent.logEvent("awake", params);
                FlurryAgent.onEndSession(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackGraphType(int graphId, int period) {
        try {
            HashMap<String, String> params = new HashMap<>();
            // Both numbers are sent as decimal strings, and no session is started here.
            params.put("type", String.valueOf(graphId));
            params.put("days", String.valueOf(period));
            FlurryAgent.logEvent("graph", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
