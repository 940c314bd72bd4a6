/*
 * Wraps the app's default SharedPreferences in static getters and setters, so callers read and
 * write settings and saved state by method instead of by key. Most keys are string resources that
 * are looked up on first use and cached in static fields; a few are fixed literals. Each read or
 * write of stored values goes through getSharedPreferences, which caches one SharedPreferences
 * instance in sPrefs, and each setter writes through a fresh Editor and commits at once. Several
 * getters convert stored text: list indexes become multipliers or ringer modes, minute counts
 * become milliseconds, and JSON strings become sets or maps.
 */
package com.quavoto.sleepbot.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.fragments.HomeFragment;
import com.quavoto.sleepbot.utils.CrashUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated here; all state lives in the shared
 * preferences file and the cached key strings.
 */
public class Preferences {

	/**
	 * True on API 16 or newer. allowScreenOffTracking writes this as the stored value the first
	 * time it finds the key missing.
	 */
	public static final boolean DEFAULT_SCREEN_OFF = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

	/**
	 * Default for the calendar setting; getCalID parses it to -1 when no calendar has been chosen.
	 */
	public static final String NOT_SELECTED = "-1";

	public static final int NOTIFICATION_ON_ALL = 0;
	/**
	 * Kept as text because the setting is stored as a string; getNotificationOn parses it, so an
	 * unset value reads as 1.
	 */
	private static final String DEFAULT_NOTIFICATION_ON = "1";
	public static final int NOTIFICATION_OFF = 2;

    /**
     * getDefaultGraph falls back to the literal "0", which matches DEFAULT_DURATION_GRAPH rather
     * than DEFAULT_DISTRIBUTION_GRAPH.
     */
    public static final String DEFAULT_DISTRIBUTION_GRAPH = "1";
    public static final String DEFAULT_DURATION_GRAPH = "0";

	/**
	 * Compared against getAutoPunchMode, whose default "0" parses to AUTO_PUNCH_NO.
	 */
	public static final int AUTO_PUNCH_NO = 0;
	static final int AUTO_PUNCH_YES = 1;

    private static final String DEFAULT_NOTIFICATION_SLEEP = "Touch to punch out.";
	private static final String DEFAULT_NOTIFICATION_AWAKE = "Touch to punch in.";
	/**
	 * Read by isValidRepunch, which keeps only the first three characters and multiplies by 1000,
	 * so this default gives a 1000 ms block.
	 */
	private static final String DEFAULT_BLOCK_TIME = "1.0";
	/**
	 * Index into MovementEntryIndex.ValueOfIndex; 2 selects NORMAL, a multiplier of 1.
	 */
	public static final int DEFAULT_MOVEMENT_SENSITIVITY = 2;
	private static final String DEFAULT_PSW = "._.";
	private static final String DEFAULT_USERNAME = "local";
	/**
	 * getResetTime returns 0 until setResetTime stores a value.
	 */
	private static final long DEFAULT_RESET_TIME = 0;
	private static final String DEFAULT_DEBT_RANGE = "10";
	private static final String DEFAULT_SOUND_MODE = "0";
	/**
	 * Unlike getSoundMode's stored index, the old sound mode is stored as the AudioManager
	 * constant itself, so this default is returned unchanged.
	 */
	private static final int DEFAULT_OLD_SOUND_MODE = AudioManager.RINGER_MODE_NORMAL;
	private static final String DEFAULT_DELAY = "0";
	private static final String DEFAULT_AUTORUN_APP = "";
	private static final String DEFAULT_AUTO_PUNCH_MODE = "0";
    /**
     * Parsed with Float.parseFloat by getOptimalHour, so the default reads as 8.0.
     */
    private static final String DEFAULT_HOUR = "8";
    private static final String DEFAULT_IDLE_LIMIT = "120";
	/**
	 * getQuizScore returns -1 until setQuizScore has stored a score.
	 */
	private static final int DEFAULT_QUIZ_SCORE = -1;

	public final static int MOVEMENT_SENSITIVITY_BASE = 50;

	/**
	 * Null until the first getSharedPreferences call. Every method here calls that first, so code
	 * outside this class that reads this field directly must do the same.
	 */
	public static SharedPreferences sPrefs = null;

	/**
	 * Sentinel for the last movement and hour IDs; the clear methods write it rather than removing
	 * the key, and the has methods compare against it.
	 */
	private static final int INVALID_ID = -1;

	/**
	 * Each null key field below is filled from a string resource the first time a method needs it
	 * and then reused for the life of the process.
	 */
	private static String INSTALL_TIME = null;
	private static String USAGE_COUNT = null;

	private static String DEBT_RANGE = null;

	private static String QUIZ_SCORE = null;
	private static String SHOW_INTRO = null;

	private static String WIFI = null;
	private static String OLD_WIFI = null;
	private static String BT = null;
	private static String OLD_BT = null;
	private static String OLD_SOUND_MODE = null;

	private static String CLOUD = null;
	private static String USERNAME = null;
	private static String PASSWORD = null;
	private static String SOUND_MODE = null;

	private static String AUTORUN_SLEEP = null;
	private static String AUTORUN_AWAKE = null;

	private static String AUTORUN_SLEEP_APP = null;
	private static String AUTORUN_AWAKE_APP = null;

	private static String FLIGHT_MODE = null;
	private static String OLD_FLIGHT_MODE = null;
	private static String NOTIFICATION_ON = null;
	private static String NOTIFICATION_SLEEP = null;
	private static String NOTIFICATION_AWAKE = null;
	private static String RESET_TIME = null;
	private static String DELAY = null;
	private static String DEFAULT_GRAPH = null;

	private static String REQUIRED_DB_UPDATE_IS_DONE = null;
	private static String INT_PERM = null;
	private static String LAST_SYNCH_TIME = null;
	private static String LAST_PUNCH_OUT = null;
	private static String LAST_UPDATE_VERSION = null;
	private static String CALENDAR_ID = null;

	private static String CLOUD_UPDATE_MODE = null;

	private static String RATING_ON_DEFAULT = null;
	private static String RATING_ON = null;
	private static String OPTIONS_MOVEMENT = null;
	private static String OPTIONS_VOICE = null;
	private static String LAST_MOVEMENT = null;

	private static String LAST_HOUR_ID = null;

	private static String LAST_SMART_ALARM_TIME = null;
	private static String SMART_ALARM_INTERVAL = null;
	private static String MOVEMENT_SENSITIVITY_INDEX = null;
	private static String DISCONNECTED_LINES = null;

	private static String UPLOAD_PERMITTED = null;
	private static String SHOW_ALTERNATE_NUMBER = null;
	private static String DEFAULT_MAIN_DISPLAY = null;
	private static String ALLOW_SCREEN_OFF = null;
	private static String ALARM_IS_SHOWING = null;
	private static String NO_WARNING_IN_SCREEN_OFF = null;
	private static String ENTRY_LIST_HOUR_FORMAT = null;
	/**
	 * Prefix, not a full key: isHintConfirmed and setHintConfirmed append the hint ID, so hint "x"
	 * is stored under "hints-x".
	 */
	private static String HINTS = "hints-";
	private static String NO_KEY_GUARD = null;
	private static String SYNC_ONLY_ON_WIFI = null;
	private static String SLEEP_REMINDER = null;
	private static String SLEEP_REMINDER_2ND = null;
	private static String SLEEP_REMINDER_OFFSET = null;
	private static String SLEEP_REMINDER_OFFSET_2ND = null;
	private static String SLEEP_REMINDER_MUTE = null;
	private static String NO_SLEEP_REMIND_LATER = null;

	/**
	 * Fixed literal keys used without a resource lookup; changing one leaves values stored under
	 * the old key unreachable.
	 */
	private static final String USER_EMAIL = "52";
	private static final String AUTO_ALARM = "56";
	private static final String OPTIONS_ALARM = "63";
	private static final String FORCE_EN = "69";
	private static final String AUTO_PUNCH_MODE = "47";
	private static final String REPUNCH_BLOCK_TIME = "45";
	private static final String IDLE_LIMIT = "48";
	private static final String LAST_IDLE = "last_idle";
	private static final String VOICE_SENSITIVITY_INDEX = "74";
	private static final String SLEEP_TIME = "8";
	/**
	 * Holds a JSON array of strings written by setLastAutoAlarms and parsed by getLastAutoAlarms.
	 */
	private static final String LAST_AUTO_ALARMS = "92_1";
	private static final String OPTIMAL_HOUR = "1";
	/**
	 * Set to true by setResetTime and readable or clearable through needsSync and setNeedsSync.
	 */
	private static final String NEEDS_SYNC = "needsSync";

	/**
	 * Maps a movement-sensitivity list index to a multiplier that falls as the index rises: index
	 * 0 gives 3, index 4 gives 0.2.
	 */
	private enum MovementEntryIndex {
		VERY_LOW(3),
		LOW(2),
		NORMAL(1),
		HIGH(0.5),
		VERY_HIGH(0.2);

		private double value;
		private MovementEntryIndex(double value) {
			this.value = value;
		}

		private double getValue() {
			return value;
		}

		/**
		 * Indexes 0 to 4 follow declaration order; any other index, including a negative one,
		 * falls back to NORMAL (1.0).
		 */
		public static double ValueOfIndex(int index) {
			switch (index) {
				case 0:
					return VERY_LOW.getValue();
				case 1:
					return LOW.getValue();
				case 2:
					return NORMAL.getValue();
				case 3:
					return HIGH.getValue();
				case 4:
					return VERY_HIGH.getValue();
				default:
					return NORMAL.getValue();
			}
		}
	}

	/**
	 * Same index layout as MovementEntryIndex, but with a larger first value (5) and scaled by
	 * getValue.
	 */
	private enum SoundEntryIndex {
		VERY_LOW(5),
		LOW(2),
		NORMAL(1),
		HIGH(0.5),
		VERY_HIGH(0.2);

		private double value;
		private SoundEntryIndex(double value) {
			this.value = value;
		}

		/**
		 * Scales the raw value by 0.12 and narrows to float: NORMAL gives about 0.12, VERY_LOW
		 * about 0.6, VERY_HIGH about 0.024.
		 */
		private float getValue() {
			return (float)(value * 0.12f);
		}

		/**
		 * Indexes outside 0 to 4 fall back to NORMAL, so a bad stored index still yields about
		 * 0.12.
		 */
		public static float ValueOfIndex(int index) {
			switch (index) {
				case 0:
					return VERY_LOW.getValue();
				case 1:
					return LOW.getValue();
				case 2:
					return NORMAL.getValue();
				case 3:
					return HIGH.getValue();
				case 4:
					return VERY_HIGH.getValue();
				default:
					return NORMAL.getValue();
			}
		}
	}

	/**
	 * Synchronized so two threads cannot both create the cached instance. Only the first caller's
	 * context is used; later calls return the same object whatever context they pass.
	 */
	private synchronized static SharedPreferences getSharedPreferences(Context context) {
		if (sPrefs == null) {
			sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return sPrefs;
	}

	/**
	 * Returns a new Editor on each call; its changes are stored only when the caller commits or
	 * applies it.
	 */
	public static SharedPreferences.Editor getEditor(Context context) {
		getSharedPreferences(context);
		return sPrefs.edit();
	}

	/**
	 * Returns the stored graph choice as text; when nothing is stored it returns "0".
	 */
	public static String getDefaultGraph(Context context) {
		if (DEFAULT_GRAPH == null) {
			DEFAULT_GRAPH = context.getResources().getString(R.string.pref_default_graph);
		}

		getSharedPreferences(context);
		return sPrefs.getString(DEFAULT_GRAPH, "0");
	}

	/**
	 * The value is stored as text, so a stored non-number makes Float.parseFloat throw
	 * NumberFormatException; when unset the result is 8.0.
	 */
	public static float getOptimalHour(Context context) {
        getSharedPreferences(context);
        return Float.parseFloat(sPrefs.getString(OPTIMAL_HOUR, DEFAULT_HOUR));
	}

	public static long getResetTime(Context context) {
		if (RESET_TIME == null) {
			RESET_TIME = context.getResources().getString(R.string.pref_reset_time);
		}
		getSharedPreferences(context);
		return sPrefs.getLong(RESET_TIME, DEFAULT_RESET_TIME);
	}

	/**
	 * False until setHintConfirmed has run for the same hintId.
	 */
	public static boolean isHintConfirmed(Context context, String hintId) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(HINTS + hintId, false);
	}

	public static boolean isSleepReminderMuted(Context context) {
		if (SLEEP_REMINDER_MUTE == null) {
			SLEEP_REMINDER_MUTE = context.getResources().getString(R.string.pref_sleep_reminder_mute);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(SLEEP_REMINDER_MUTE, false);
	}

	public static boolean isSleepReminderOn(Context context) {
		if (SLEEP_REMINDER == null) {
			SLEEP_REMINDER = context.getResources().getString(R.string.pref_sleep_reminder);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(SLEEP_REMINDER, false);
	}

	public static boolean is2ndSleepReminderOn(Context context) {
		if (SLEEP_REMINDER_2ND == null) {
			SLEEP_REMINDER_2ND = context.getResources().getString(R.string.pref_sleep_reminder_2nd);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(SLEEP_REMINDER_2ND, false);
	}

	public static boolean syncOnlyOnWifi(Context context) {
		if (SYNC_ONLY_ON_WIFI == null) {
			SYNC_ONLY_ON_WIFI = context.getResources().getString(R.string.pref_sync_only_on_wifi);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(SYNC_ONLY_ON_WIFI, false);
	}

	/**
	 * Nothing in this class sets a hint back to false, so confirmation is one-way here.
	 */
	public static void setHintConfirmed(Context context, String hintId) {
		getSharedPreferences(context);
		SharedPreferences.Editor e = Preferences.getEditor(context);
		e.putBoolean(HINTS + hintId, true);
		e.commit();
	}

	/**
	 * The stored flag means no keyguard and defaults to true, so with nothing stored this returns
	 * false.
	 */
	public static boolean useKeyGuard(Context context) {
		if (NO_KEY_GUARD == null) {
			NO_KEY_GUARD = context.getResources().getString(R.string.pref_no_keyguard);
		}
		getSharedPreferences(context);
		return !sPrefs.getBoolean(NO_KEY_GUARD, true);
	}

	public static boolean isUploadPermitted(Context context) {
		if (UPLOAD_PERMITTED == null) {
			UPLOAD_PERMITTED = context.getResources().getString(R.string.pref_voice_upload);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(UPLOAD_PERMITTED, false);
	}

	public static boolean getBlueToothSetting(Context context) {
		if (BT == null) {
			BT = context.getResources().getString(R.string.pref_BlueToothOff);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(BT, false);
	}

	/**
	 * Only the exact string "today" (also the default) maps to TODAY; any other stored value gives
	 * DEBT.
	 */
	public static HomeFragment.BigDisplayMode getDefaultMainDisplay(Context context) {
		if (DEFAULT_MAIN_DISPLAY == null) {
			DEFAULT_MAIN_DISPLAY = context.getResources().getString(R.string.pref_default_display);
		}
		getSharedPreferences(context);
		return sPrefs.getString(DEFAULT_MAIN_DISPLAY, "today").equals("today") ?
				HomeFragment.BigDisplayMode.TODAY : HomeFragment.BigDisplayMode.DEBT;
	}

	public static boolean doNotShowRemindLater(Context context) {
		if (NO_SLEEP_REMIND_LATER == null) {
			NO_SLEEP_REMIND_LATER = context.getResources().getString(R.string.pref_no_remind_later);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(NO_SLEEP_REMIND_LATER, false);
	}

	public static boolean showAlternateNumber(Context context) {
		if (SHOW_ALTERNATE_NUMBER == null) {
			SHOW_ALTERNATE_NUMBER = context.getResources().getString(R.string.pref_show_alternate_number);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(SHOW_ALTERNATE_NUMBER, true);
	}

	public static boolean allowScreenOffTracking(Context context) {
		if (ALLOW_SCREEN_OFF == null) {
			ALLOW_SCREEN_OFF = context.getResources().getString(R.string.pref_allow_screen_off);
		}
		getSharedPreferences(context);
		// Writes the API-level default on first read, so later reads see a fixed stored value
		// rather than recomputing it.
		if (!sPrefs.contains(ALLOW_SCREEN_OFF)) {
			sPrefs.edit().putBoolean(ALLOW_SCREEN_OFF, DEFAULT_SCREEN_OFF).commit();
		}
		return sPrefs.getBoolean(ALLOW_SCREEN_OFF, DEFAULT_SCREEN_OFF);
	}

	public static boolean showDisconnectedLines(Context context) {
		if (DISCONNECTED_LINES == null) {
			DISCONNECTED_LINES = context.getResources().getString(R.string.pref_show_disconnectedLines);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(DISCONNECTED_LINES, true);
	}

	/**
	 * Stored as text and parsed; with nothing stored the mode is 3.
	 */
	public static int getCloudUpdateSettingMode(Context context) {
		if (CLOUD_UPDATE_MODE == null) {
			CLOUD_UPDATE_MODE = context.getResources().getString(R.string.pref_cloud_update_setting_mode);
		}
		getSharedPreferences(context);
		return Integer.parseInt(sPrefs.getString(CLOUD_UPDATE_MODE, String.valueOf(3)));
	}

	public static boolean isAlarmShowing(Context context) {
		if (ALARM_IS_SHOWING == null) {
			ALARM_IS_SHOWING = context.getResources().getString(R.string.pref_alarm_is_showing);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(ALARM_IS_SHOWING, false);
	}

	public static boolean get3rdPartyIntegrationPermission(Context context) {
		if (INT_PERM == null) {
			INT_PERM = context.getResources().getString(R.string.pref_adv_security_third_party);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(INT_PERM, true);
	}

	public static boolean forceEn(Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(FORCE_EN, false);
	}

	public static boolean getWiFiSetting(Context context) {
		if (WIFI == null) {
			WIFI = context.getResources().getString(R.string.pref_WifiOff);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(WIFI, false);
	}

	/**
	 * Stored as text; 30 when unset. A non-numeric value throws NumberFormatException.
	 */
	public static int getSmartAlarmInterval(Context context) {
		if (SMART_ALARM_INTERVAL == null) {
			SMART_ALARM_INTERVAL = context.getResources().getString(R.string.pref_smart_alarm_range_key);
		}
		getSharedPreferences(context);
		return Integer.parseInt(sPrefs.getString(SMART_ALARM_INTERVAL, "30"));
	}

	public static double getMovementSensitivity(Context context) {
		if (MOVEMENT_SENSITIVITY_INDEX == null) {
			MOVEMENT_SENSITIVITY_INDEX = context.getResources().getString(R.string.pref_movement_sensitivity_index);
		}
		getSharedPreferences(context);
		// The index is stored as text, e.g. "0" gives 0, and MovementEntryIndex turns it into 3.0;
		// unset gives index 2 and 1.0.
		int index = Integer.parseInt(sPrefs.getString(MOVEMENT_SENSITIVITY_INDEX, String.valueOf(DEFAULT_MOVEMENT_SENSITIVITY)));
		return MovementEntryIndex.ValueOfIndex(index);
	}

	public static double getVoiceMinimumVolume(Context context) {
		getSharedPreferences(context);
		// The default "2" selects SoundEntryIndex.NORMAL, about 0.12; the float result is widened
		// to double on return.
		int index = Integer.parseInt(sPrefs.getString(VOICE_SENSITIVITY_INDEX, "2"));
		return SoundEntryIndex.ValueOfIndex(index);
	}

	public static boolean noWarningInScreenOff(Context context) {
		if (NO_WARNING_IN_SCREEN_OFF == null) {
			NO_WARNING_IN_SCREEN_OFF = context.getResources().getString(R.string.pref_no_warning_screen_off);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(NO_WARNING_IN_SCREEN_OFF, false);
	}

	/**
	 * True for the default "decimal"; any other stored format string gives false.
	 */
	public static boolean useDecimalFormatForEntryListHour(Context context) {
		if (ENTRY_LIST_HOUR_FORMAT == null) {
			ENTRY_LIST_HOUR_FORMAT = context.getResources().getString(R.string.pref_hourly_format_entry_list);
		}
		getSharedPreferences(context);
		return sPrefs.getString(ENTRY_LIST_HOUR_FORMAT, "decimal").equals("decimal");
	}

	public static boolean useAutoAlarm(Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(AUTO_ALARM, false);
	}

	public static boolean useSmartAlarm(Context context) {
		getSharedPreferences(context);
		return sPrefs.getBoolean(OPTIONS_ALARM, false);
	}

	public static boolean useRecordVoice(Context context) {
		if (OPTIONS_VOICE == null) {
			OPTIONS_VOICE = context.getResources().getString(R.string.pref_use_voice);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(OPTIONS_VOICE, false);
	}

	public static boolean useRecordMovement(Context context) {
		if (OPTIONS_MOVEMENT == null) {
			OPTIONS_MOVEMENT = context.getResources().getString(R.string.pref_use_movement);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(OPTIONS_MOVEMENT, false);
	}


	public static boolean getAutoRunSleepSetting(Context context) {
		if (AUTORUN_SLEEP == null) {
			AUTORUN_SLEEP = context.getResources().getString(R.string.pref_run_sleep);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(AUTORUN_SLEEP, false);
	}

	public static boolean getAutoRunAwakeSetting(Context context) {
		if (AUTORUN_AWAKE == null) {
			AUTORUN_AWAKE = context.getResources().getString(R.string.pref_run_awake);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(AUTORUN_AWAKE, false);
	}


	public static boolean getGraphTimeRatingOn(Context context) {
		if (RATING_ON == null) {
			RATING_ON = context.getResources().getString(R.string.pref_time_rating_on);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(RATING_ON, true);
	}

	public static boolean getGraphDefaultRatingOn(Context context) {
		if (RATING_ON_DEFAULT == null) {
			RATING_ON_DEFAULT = context.getResources().getString(R.string.pref_time_default_rating_on);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(RATING_ON_DEFAULT, false);
	}

	public static long getSleepReminderOffset(Context context) {
		if (SLEEP_REMINDER_OFFSET == null) {
			SLEEP_REMINDER_OFFSET = context.getResources().getString(R.string.pref_sleep_reminder_relative_time);
		}
		getSharedPreferences(context);
		// Stored as minutes in text and converted to milliseconds: "15" gives 15 * 60 * 1000 =
		// 900000.
		return Integer.parseInt(sPrefs.getString(SLEEP_REMINDER_OFFSET, "0")) * 60 * 1000L;
	}

	public static long get2ndSleepReminderOffset(Context context) {
		if (SLEEP_REMINDER_OFFSET_2ND == null) {
			SLEEP_REMINDER_OFFSET_2ND = context.getResources().getString(R.string.pref_sleep_reminder_relative_time_2nd);
		}
		getSharedPreferences(context);
		// Same conversion as getSleepReminderOffset, applied to the second reminder's key.
		return Integer.parseInt(sPrefs.getString(SLEEP_REMINDER_OFFSET_2ND, "0")) * 60 * 1000L;
	}

	public static boolean getOldBlueToothSetting(Context context) {
		if (OLD_BT == null) {
			OLD_BT = context.getResources().getString(R.string.pref_old_bt);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(OLD_BT, false);
	}

	public static int getNotificationOn(Context context) {
		if (NOTIFICATION_ON == null) {
			NOTIFICATION_ON = context.getResources().getString(R.string.pref_notification_on);
		}
		getSharedPreferences(context);
		// Parses the stored text; compare the result with NOTIFICATION_ON_ALL and
		// NOTIFICATION_OFF.
		return Integer.parseInt(sPrefs.getString(NOTIFICATION_ON, DEFAULT_NOTIFICATION_ON));
	}


	public static int getAutoPunchMode(Context context) {
		getSharedPreferences(context);
		// Parses the stored text; "0" (the default) equals AUTO_PUNCH_NO.
		return Integer.parseInt(sPrefs.getString(AUTO_PUNCH_MODE, DEFAULT_AUTO_PUNCH_MODE));
	}


	public static int getCalID(Context context) {
		if (CALENDAR_ID == null) {
			CALENDAR_ID = context.getResources().getString(R.string.pref_synch_cal);
		}
		getSharedPreferences(context);
		// Gives -1 when no calendar has been stored.
		return Integer.parseInt(sPrefs.getString(CALENDAR_ID, NOT_SELECTED));
	}

    public static int getIdleLimit(Context context) {
        getSharedPreferences(context);
        return Integer.parseInt(sPrefs.getString(IDLE_LIMIT, DEFAULT_IDLE_LIMIT));
    }

    public static long getLastIdle(Context context) {
        getSharedPreferences(context);
        // Like getInstallTime, an unset value reads as the current time, so elapsed-idle
        // arithmetic gives about 0 until setLastIdle runs.
        return sPrefs.getLong(LAST_IDLE, System.currentTimeMillis());
    }

    public static int getDebtRange(Context context) {
		if (DEBT_RANGE == null) {
			DEBT_RANGE = context.getResources().getString(R.string.pref_adv_variable_length);
		}
		getSharedPreferences(context);
		// Parses the stored text; 10 when unset.
		return Integer.parseInt(sPrefs.getString(DEBT_RANGE, DEFAULT_DEBT_RANGE));
	}

	public static int getNeverUpdateVersion(Context context) {
		if (LAST_UPDATE_VERSION == null) {
			LAST_UPDATE_VERSION = context.getResources().getString(R.string.pref_update_never);
		}
		getSharedPreferences(context);
		// 0 until setNeverUpdateVersion stores a version.
		return sPrefs.getInt(LAST_UPDATE_VERSION, 0);
	}

	public static boolean allowCloudSynch(Context context, int time) {
		if (LAST_SYNCH_TIME == null) {
			LAST_SYNCH_TIME = context.getResources().getString(R.string.pref_cloud_synch_time);
		}

		getSharedPreferences(context);
		long last_synch = sPrefs.getLong(LAST_SYNCH_TIME, 0);

		// True once at least time ms have passed since the stored sync time. With nothing stored
		// the last sync is 0, so this is true; with a sync 10000 ms ago and time 60000 it is
		// false.
		return (System.currentTimeMillis() - last_synch) - time >= 0;
	}

	public static long getLastSyncTime(Context context) {
		if (LAST_SYNCH_TIME == null) {
			LAST_SYNCH_TIME = context.getResources().getString(R.string.pref_cloud_synch_time);
		}

		getSharedPreferences(context);
		return sPrefs.getLong(LAST_SYNCH_TIME, 0);
	}

	public static boolean isValidRepunch(Context context) {
		// The stored string is cut to its first three characters before parsing, so "1.0" gives
		// 1000 ms and "2.55" gives 2500 ms. A stored value shorter than three characters, such as
		// "2", throws StringIndexOutOfBoundsException.
		getSharedPreferences(context);
		double block_time = Double.parseDouble(sPrefs.getString(REPUNCH_BLOCK_TIME, DEFAULT_BLOCK_TIME).substring(0, 3)) * 1000;
		// The absolute difference is used, so a last punch-out in the future counts the same as
		// one in the past. With a 1000 ms block and a punch-out 800 ms ago this is false; with
		// none stored (0) it is true.
		return Math.abs(System.currentTimeMillis() - Preferences.getLastPunchOut(context)) >= block_time;
	}

	public static long getLastPunchOut(Context context) {
		if (LAST_PUNCH_OUT == null) {
			LAST_PUNCH_OUT = context.getResources().getString(R.string.pref_last_wake_up);
		}
		getSharedPreferences(context);
		// 0 when setLastPunchOut has never run.
		return sPrefs.getLong(LAST_PUNCH_OUT, 0);
	}

	public static boolean needsSync(Context context) {
		getSharedPreferences(context);
		// False until setNeedsSync or setResetTime stores true.
		return sPrefs.getBoolean(NEEDS_SYNC, false);
	}

	public static void setNeedsSync(Context context, boolean needsSync) {
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(NEEDS_SYNC, needsSync);
		e.commit();
	}

	public static void setLastPunchOut(Context context) {
		if (LAST_PUNCH_OUT == null) {
			LAST_PUNCH_OUT = context.getResources().getString(R.string.pref_last_wake_up);
		}
		SharedPreferences.Editor e = getEditor(context);
		// Stamps the current wall-clock time; isValidRepunch measures its block window from this
		// value.
		e.putLong(LAST_PUNCH_OUT, System.currentTimeMillis());
		e.commit();
	}

	public static Set<String> getLastAutoAlarms(Context context) {
		getSharedPreferences(context);
		Set<String> result = new HashSet<String>();
		String ids = sPrefs.getString(LAST_AUTO_ALARMS, "");
		// A missing or empty stored string skips parsing and gives an empty set.
		if (ids.length() > 0) {
			try {
				JSONArray idArray = new JSONArray(ids);
				for (int i = 0, len = idArray.length(); i < len; i++) {
					// Duplicate IDs in the stored array collapse into one set entry.
					result.add(idArray.getString(i));
				}
			} catch (JSONException e) {
				// On a parse failure the error is logged and the set holds whatever was added
				// before it, possibly nothing.
				CrashUtils.logException("Can't get last auto alarms.", e);
			}
		}
		return result;
	}

	/**
	 * The array order follows the set's iteration order; an empty set is stored as an empty JSON
	 * array.
	 */
	public static void setLastAutoAlarms(Context context, Set<String> ids) {
		SharedPreferences.Editor e = getEditor(context);
		JSONArray s = new JSONArray();
		for (String id: ids) {
			s.put(id);
		}
		e.putString(LAST_AUTO_ALARMS, s.toString()).commit();
	}

	public static void setLastSynchTime(Context context, long time) {
		if (LAST_SYNCH_TIME == null) {
			LAST_SYNCH_TIME = context.getResources().getString(R.string.pref_cloud_synch_time);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putLong(LAST_SYNCH_TIME, time);
		e.commit();
	}

	/**
	 * Stamps the current time, so allowCloudSynch will then return false for any positive interval
	 * until that interval has passed.
	 */
	public static void setLastSynchTime(Context context) {
		setLastSynchTime(context, System.currentTimeMillis());
	}

	public static HashMap<String, Long> getLastMovementAlarmInfo(Context context) {
		if (LAST_SMART_ALARM_TIME == null) {
			LAST_SMART_ALARM_TIME = context.getResources().getString(R.string.pref_last_smart_alarm_original_time);
		}
		getSharedPreferences(context);
		// Returns null when nothing has been stored by setLastMovementAlarmInfo.
		String string = sPrefs.getString(LAST_SMART_ALARM_TIME, null);
		if (string != null) {
			HashMap<String, Long> map = new HashMap<String, Long>();
			try {
				JSONObject object = new JSONObject(string);
				map.put("id", object.getLong("id"));
				map.put("time", object.getLong("time"));
				// setTime is read with optLong, so a stored object without it gives 0 instead of
				// failing.
				map.put("setTime", object.optLong("setTime"));
				// The boolean is stored in the map as 1 or 0 because the map holds only Long
				// values.
				map.put("reset", object.getBoolean("reset") ? 1L : 0L);
			} catch (JSONException e) {
				e.printStackTrace();
				// A missing id, time or reset, or malformed JSON, makes the whole result null
				// rather than a partial map.
				map = null;
			}
			return map;
		}
		return null;
	}

	public static int getUsageCount(Context context) {
		if (USAGE_COUNT == null) {
			USAGE_COUNT = context.getResources().getString(R.string.pref_total_usage);
		}
		getSharedPreferences(context);
		return sPrefs.getInt(USAGE_COUNT, 0);
	}

	public static int increaseUsageCount(Context context) {
		// The read and the write are separate steps; with nothing stored the first call stores and
		// returns 1.
		int current_count = Preferences.getUsageCount(context);
		SharedPreferences.Editor e = getEditor(context);
		e.putInt(USAGE_COUNT, current_count + 1);
		e.commit();

		return current_count + 1; //return the new count instead of the current
	}

	public static String getNotificationSleep(Context context) {
		if (NOTIFICATION_SLEEP == null) {
			NOTIFICATION_SLEEP = context.getResources().getString(R.string.pref_notification_sleep);
		}
		getSharedPreferences(context);
		return sPrefs.getString(NOTIFICATION_SLEEP, DEFAULT_NOTIFICATION_SLEEP);
	}

	public static String getNotificationAwake(Context context) {
		if (NOTIFICATION_AWAKE == null) {
			NOTIFICATION_AWAKE = context.getResources().getString(R.string.pref_notification_awake);
		}
		getSharedPreferences(context);
		return sPrefs.getString(NOTIFICATION_AWAKE, DEFAULT_NOTIFICATION_AWAKE);
	}

	public static boolean getFlightMode(Context context) {
		if (FLIGHT_MODE == null) {
			FLIGHT_MODE = context.getResources().getString(R.string.pref_flightmode);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(FLIGHT_MODE, false);
	}

	public static boolean getOldFlightMode(Context context) {
		if (OLD_FLIGHT_MODE == null) {
			OLD_FLIGHT_MODE = context.getResources().getString(R.string.pref_old_flightmode);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(OLD_FLIGHT_MODE, false);
	}

	public static boolean getOldWiFiSetting(Context context) {
		if (OLD_WIFI == null) {
			OLD_WIFI = context.getResources().getString(R.string.pref_old_wifi);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(OLD_WIFI, false);
	}

	public static boolean getCloudSetting(Context context) {
		if (CLOUD == null) {
			CLOUD = context.getResources().getString(R.string.pref_useCloud);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(CLOUD, false);
	}

	public static boolean getUse24(Context context) {
		// Reads the system's 24-hour setting each time; nothing is stored in preferences.
		return DateFormat.is24HourFormat(context);
	}

	public static String getDateFormat(Context context) {
		// The system order array holds 'd', 'M' and 'y' in locale order, and only the first two
		// are checked.
		char[] order = android.text.format.DateFormat.getDateFormatOrder(context);
		// For example, an order of d, M, y returns "dd/MM/yy", and M, d, y returns "MM/dd/yy".
		if (order[0] == 'd') {
			if (order[1] == 'M') {
				return "dd/MM/yy";
			}
			return "dd/yy/MM";
		} else if (order[0] == 'M') {
			if (order[1] == 'y') {
				return "MM/yy/dd";
			}
			return "MM/dd/yy";
		} else {
			if (order[1] == 'M') {
				return "yy/MM/dd";
			}
			return "yy/dd/MM";
		}
	}

	public static String getDateFormatForSync(Context context) {
		// Only the first character of the display pattern is used: "MM/dd/yy" gives "m-d-Y",
		// "dd/MM/yy" gives "d-m-Y", and any pattern starting with y gives "Y-m-d".
		String format = getDateFormat(context).substring(0, 1);
		return format.equals("M") ? "m-d-Y" : (format.equals("d") ? "d-m-Y" : "Y-m-d");
	}

	public static int getSoundMode(Context context) {
		if (SOUND_MODE == null) {
			SOUND_MODE = context.getResources().getString(R.string.pref_sound_mode);
		}
		getSharedPreferences(context);
		// org ringer mode
		// RINGER_MODE_SILENT 0
		// RINGER_MODE_VIBRATE 1
		// RINGER_MODE_NORMAL 2
		int pref = Integer.parseInt(sPrefs.getString(SOUND_MODE, DEFAULT_SOUND_MODE));
		// The stored index runs the reverse of the AudioManager values: 0 gives NORMAL, 1 VIBRATE,
		// 2 SILENT. An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return (new int[]{AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT})[pref];
	}

	/**
	 * Pairs with setOldSoundMode, which stores the AudioManager constant itself rather than a list
	 * index.
	 */
	public static int getOldSoundMode(Context context) {
		if (OLD_SOUND_MODE == null) {
			OLD_SOUND_MODE = context.getResources().getString(R.string.pref_old_sound_mode);
		}
		getSharedPreferences(context);
		// org ringer mode
		// RINGER_MODE_SILENT 0
		// RINGER_MODE_VIBRATE 1
		// RINGER_MODE_NORMAL 2
		return sPrefs.getInt(OLD_SOUND_MODE, DEFAULT_OLD_SOUND_MODE);
	}

	public static long getDelayInMS(Context context) {
		if (DELAY == null) {
			DELAY = context.getResources().getString(R.string.pref_delay_min);
		}
		getSharedPreferences(context);
		// Stored as minutes in text: "5" gives 300000 ms; the default "0" gives 0.
		return Integer.parseInt(sPrefs.getString(DELAY, DEFAULT_DELAY)) * 60 * 1000L;
	}

	public static String getUsername(Context context) {
		if (USERNAME == null) {
			USERNAME = context.getResources().getString(R.string.pref_cloud_username);
		}
		getSharedPreferences(context);
		return sPrefs.getString(USERNAME, DEFAULT_USERNAME);
	}

	public static String getUserEmail(Context context) {
		getSharedPreferences(context);
		// Returns an empty string until setEmail stores an address.
		return sPrefs.getString(USER_EMAIL, "");
	}

	public static String getSleepApp(Context context) {
		if (AUTORUN_SLEEP_APP == null) {
			AUTORUN_SLEEP_APP = context.getResources().getString(R.string.pref_run_sleep_app);
		}
		getSharedPreferences(context);
		return sPrefs.getString(AUTORUN_SLEEP_APP, DEFAULT_AUTORUN_APP);
	}

	public static String getAwakeApp(Context context) {
		if (AUTORUN_AWAKE_APP == null) {
			AUTORUN_AWAKE_APP = context.getResources().getString(R.string.pref_run_awake_app);
		}
		getSharedPreferences(context);
		return sPrefs.getString(AUTORUN_AWAKE_APP, DEFAULT_AUTORUN_APP);
	}

	public static String getPassword(Context context) {
		if (PASSWORD == null) {
			PASSWORD = context.getResources().getString(R.string.pref_cloud_password);
		}
		getSharedPreferences(context);
		return sPrefs.getString(PASSWORD, DEFAULT_PSW);
	}

	public static int getQuizScore(Context context) {
		if (QUIZ_SCORE == null) {
			QUIZ_SCORE = context.getResources().getString(R.string.pref_quiz_score);
		}
		getSharedPreferences(context);
		return sPrefs.getInt(QUIZ_SCORE, DEFAULT_QUIZ_SCORE);
	}

	public static Long getLastMovementId(Context context) {
		if (LAST_MOVEMENT == null) {
			LAST_MOVEMENT = context.getResources().getString(R.string.pref_last_movement);
		}
		getSharedPreferences(context);
		// Never null: getLong returns a primitive that is boxed, and an unset key gives -1.
		return sPrefs.getLong(LAST_MOVEMENT, INVALID_ID);
	}

	public static int getLastHourId(Context context) {
		if (LAST_HOUR_ID == null) {
			LAST_HOUR_ID = context.getResources().getString(R.string.pref_last_hour_id);
		}
		getSharedPreferences(context);
		return sPrefs.getInt(LAST_HOUR_ID, INVALID_ID);
	}

	public static long getInstallTime(Context context) {
		if (INSTALL_TIME == null) {
			INSTALL_TIME = context.getResources().getString(R.string.pref_install_time);
		}
		getSharedPreferences(context);
		// Until setInstallTime is called, each read returns the current time, so the value keeps
		// moving forward.
		return sPrefs.getLong(INSTALL_TIME, System.currentTimeMillis());
	}

	public static boolean getDBIsUpdated(Context context) {
		if (REQUIRED_DB_UPDATE_IS_DONE == null) {
			REQUIRED_DB_UPDATE_IS_DONE = context.getResources().getString(R.string.pref_required_update);
		}
		getSharedPreferences(context);
		// False until setDBIsUpdated(context, true) is called.
		return sPrefs.getBoolean(REQUIRED_DB_UPDATE_IS_DONE, false);
	}

	public static void setDBIsUpdated(Context context, boolean isDone) {
		if (REQUIRED_DB_UPDATE_IS_DONE == null) {
			REQUIRED_DB_UPDATE_IS_DONE = context.getResources().getString(R.string.pref_required_update);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(REQUIRED_DB_UPDATE_IS_DONE, isDone);
		e.commit();
	}

	/**
	 * True until the first-run introduction has been shown and closed.
	 */
	public static boolean getShowIntro(Context context) {
		if (SHOW_INTRO == null) {
			SHOW_INTRO = context.getResources().getString(R.string.pref_show_intro);
		}
		getSharedPreferences(context);
		return sPrefs.getBoolean(SHOW_INTRO, true);
	}

	/**
	 * Writes the flag read by getShowIntro, which returns true while nothing is stored.
	 */
	public static void setShowIntro(Context context, boolean show) {
		if (SHOW_INTRO == null) {
			SHOW_INTRO = context.getResources().getString(R.string.pref_show_intro);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(SHOW_INTRO, show);
		e.commit();
	}

	public static void setInstallTime(Context context, long time) {
		if (INSTALL_TIME == null) {
			INSTALL_TIME = context.getResources().getString(R.string.pref_install_time);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putLong(INSTALL_TIME, time);
		e.commit();
	}

	public static void setQuizScore(Context context, int score) {
		if (QUIZ_SCORE == null) {
			QUIZ_SCORE = context.getResources().getString(R.string.pref_quiz_score);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putInt(QUIZ_SCORE, score);
		e.commit();
	}

	public static void setSleepTime(Context context, long time) {
		SharedPreferences.Editor e = getEditor(context);
		e.putLong(SLEEP_TIME, time);
		// The same time goes to a second key built by appending "_asToken"; getPunchToken reads
		// that copy.
		e.putLong(SLEEP_TIME + "_asToken", time);//also saved as the punch token
		e.commit();
	}

	/**
	 * 0 until setSleepTime has run.
	 */
	public static long getPunchToken(Context context) {
		getSharedPreferences(context);
		return sPrefs.getLong(SLEEP_TIME + "_asToken", 0);
	}

	public static long getSleepTime(Context context) {
		getSharedPreferences(context);
		return sPrefs.getLong(SLEEP_TIME, 0);
	}

	public static void setResetTime(Context context, long time) {
		if (RESET_TIME == null) {
			RESET_TIME = context.getResources().getString(R.string.pref_reset_time);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putLong(RESET_TIME, time);
		e.commit();

		// Flags that a sync is needed, in a separate commit after the reset time is written.
		setNeedsSync(context, true);
	}

	public static void setLastIdle(Context context, long time) {
		SharedPreferences.Editor e = getEditor(context);
		e.putLong(LAST_IDLE, time);
		e.commit();
	}

	public static void setOldWifi(Context context, boolean enable) {
		if (OLD_WIFI == null) {
			OLD_WIFI = context.getResources().getString(R.string.pref_old_wifi);
		}
		SharedPreferences.Editor e = getEditor(context);
		// Stores the state passed in so getOldWiFiSetting can return it later.
		e.putBoolean(OLD_WIFI, enable);
		e.commit();
	}

	public static void setOldFlightMode(Context context, boolean enable) {
		if (OLD_FLIGHT_MODE == null) {
			OLD_FLIGHT_MODE = context.getResources().getString(R.string.pref_old_flightmode);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(OLD_FLIGHT_MODE, enable);
		e.commit();
	}

	public static void setNeverUpdateVersion(Context context, int version) {
		if (LAST_UPDATE_VERSION == null) {
			LAST_UPDATE_VERSION = context.getResources().getString(R.string.pref_update_never);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putInt(LAST_UPDATE_VERSION, version);
		e.commit();
	}

	public static void setOldSoundMode(Context context, int mode) {
		if (OLD_SOUND_MODE == null) {
			OLD_SOUND_MODE = context.getResources().getString(R.string.pref_old_sound_mode);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putInt(OLD_SOUND_MODE, mode);
		e.commit();
	}

	public static void setBT(Context context, boolean enable) {
		if (OLD_BT == null) {
			OLD_BT = context.getResources().getString(R.string.pref_old_bt);
		}
		SharedPreferences.Editor e = getEditor(context);
		// Writes the old Bluetooth key read by getOldBlueToothSetting, not the key read by
		// getBlueToothSetting.
		e.putBoolean(OLD_BT, enable);
		e.commit();
	}

	public static void setGraphTimeRatingOn(Context context, boolean enable) {
		if (RATING_ON == null) {
			RATING_ON = context.getResources().getString(R.string.pref_time_rating_on);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(RATING_ON, enable);
		e.commit();
	}

	public static void setDefaultRatingOn(Context context, boolean enable) {
		if (RATING_ON_DEFAULT == null) {
			RATING_ON_DEFAULT = context.getResources().getString(R.string.pref_time_default_rating_on);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(RATING_ON_DEFAULT, enable);
		e.commit();
	}

	public static void setEmail(String email, Context context) {
		SharedPreferences.Editor e = getEditor(context);
		e.putString(USER_EMAIL, email);
		e.commit();
	}

	public static void setAutoAlarm(Context context, boolean enable) {
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(AUTO_ALARM, enable);
		e.commit();
	}

	public static void setSmartAlarm(Context context, boolean enable) {
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(OPTIONS_ALARM, enable);
		e.commit();
	}

	public static void setRecordVoice(Context context, boolean enable) {
		if (OPTIONS_VOICE == null) {
			OPTIONS_VOICE = context.getResources().getString(R.string.pref_use_voice);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(OPTIONS_VOICE, enable);
		e.commit();
	}

	public static void setIsAlarmShowing(Context context, boolean isAlarmShowing) {
		if (ALARM_IS_SHOWING == null) {
			ALARM_IS_SHOWING = context.getResources().getString(R.string.pref_alarm_is_showing);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(ALARM_IS_SHOWING, isAlarmShowing);
		e.commit();
	}

	public static void setRecordMovement(Context context, boolean enable) {
		if (OPTIONS_MOVEMENT == null) {
			OPTIONS_MOVEMENT = context.getResources().getString(R.string.pref_use_movement);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putBoolean(OPTIONS_MOVEMENT, enable);
		e.commit();
	}

	public static boolean hasLastMovementId(Context context) {
		if (LAST_MOVEMENT == null) {
			LAST_MOVEMENT = context.getResources().getString(R.string.pref_last_movement);
		}
		getSharedPreferences(context);
		// False both when nothing is stored and after clearLastMovementId has written the
		// sentinel.
		return sPrefs.getLong(LAST_MOVEMENT, INVALID_ID) != INVALID_ID;
	}

	public static void clearLastMovementId(Context context) {
		if (LAST_MOVEMENT == null) {
			LAST_MOVEMENT = context.getResources().getString(R.string.pref_last_movement);
		}
		SharedPreferences.Editor e = getEditor(context);
		// Writes the -1 sentinel rather than removing the key; hasLastMovementId treats both the
		// same.
		e.putLong(Preferences.LAST_MOVEMENT, INVALID_ID);
		e.commit();
	}

	public static long setLastMovementId(long id, Context context) {
		if (LAST_MOVEMENT == null) {
			LAST_MOVEMENT = context.getResources().getString(R.string.pref_last_movement);
		}
		SharedPreferences.Editor e = getEditor(context);
		e.putLong(LAST_MOVEMENT, id);
		e.commit();
		// Returns the ID it was given, unchanged, so callers can chain the store.
		return id;
	}

	public static boolean hasLastHourId(Context context) {
		// Reads through getLastHourId, so unset and cleared values both give false.
		return getLastHourId(context) != INVALID_ID;
	}

	public static void clearLastHourId(Context context) {
		if (LAST_HOUR_ID == null) {
			LAST_HOUR_ID = context.getResources().getString(R.string.pref_last_hour_id);
		}
		SharedPreferences.Editor e = getEditor(context);
		// Stores -1 as an int, matching the getInt reads in getLastHourId.
		e.putInt(Preferences.LAST_HOUR_ID, INVALID_ID);
		e.commit();
	}

	public static int setLastSleepRecordId(int id, Context context) {
		if (LAST_HOUR_ID == null) {
			LAST_HOUR_ID = context.getResources().getString(R.string.pref_last_hour_id);
		}
		SharedPreferences.Editor e = getEditor(context);
		// Writes the same key that getLastHourId and hasLastHourId read, despite the different
		// method name.
		e.putInt(LAST_HOUR_ID, id);
		e.commit();
		return id;
	}

	public static String getShortDateFormat(Context context) {
		String format = getDateFormat(context).substring(0, 2);
		// Patterns starting with MM or dd keep the first five characters ("dd/MM/yy" gives
		// "dd/MM"); a pattern starting with yy drops the year and slash ("yy/MM/dd" gives
		// "MM/dd").
		return !format.equals("MM") && !format.equals("dd") ?
				getDateFormat(context).substring(3) : getDateFormat(context).substring(0, 5);
	}

	public static void setLastMovementAlarmInfo(Context context, long timeInMillis, long id, boolean reset, long setTime) {
		if (LAST_SMART_ALARM_TIME == null) {
			LAST_SMART_ALARM_TIME = context.getResources().getString(R.string.pref_last_smart_alarm_original_time);
		}
		// Builds the JSON object that getLastMovementAlarmInfo parses back into a map of id, time,
		// setTime and reset.
		JSONObject object = new JSONObject();
		try {
			object.put("id", id);
			object.put("time", timeInMillis);
			object.put("reset", reset);
			object.put("setTime", setTime);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		SharedPreferences.Editor e = getEditor(context);
		// The whole object is replaced on every call, so older values are not merged.
		e.putString(LAST_SMART_ALARM_TIME, object.toString());
		e.commit();
	}

	public static void setUploadPermitted(Context context, Boolean isPermitted) {
		if (UPLOAD_PERMITTED == null) {
			UPLOAD_PERMITTED = context.getResources().getString(R.string.pref_voice_upload);
		}
		SharedPreferences.Editor e = getEditor(context);
		// The Boolean is unboxed here, so passing null throws NullPointerException.
		e.putBoolean(UPLOAD_PERMITTED, isPermitted);
		e.commit();
	}
}
