/*
 * This project's replacement of the embedded alarm-clock component (its code can't be had).
 * ActivityAppSettings holds the alarm clock's settings: the next-alarm notification icon and the
 * lock screen text. Each change refreshes them through AlarmClockService.
 */
package com.ralrevo.android.alarmclock;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.quavoto.sleepbot.R;

/**
 * Builds its preference screen in code: a notification-icon checkbox, default on, and a
 * lock-screen list. Any change starts AlarmClockService with the refresh command and is always
 * accepted.
 */
public class ActivityAppSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_settings);
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		CheckBoxPreference icon = new CheckBoxPreference(this);
		icon.setKey("NOTIFICATION_ICON");
		icon.setTitle(R.string.notification_icon_title);
		icon.setSummaryOn(R.string.notification_icon_on);
		icon.setSummaryOff(R.string.notification_icon_off);
		icon.setDefaultValue(true);
		ListPreference lock = new ListPreference(this);
		lock.setKey("LOCK_SCREEN");
		lock.setTitle(R.string.lock_screen_title);
		lock.setDialogTitle(R.string.lock_screen_title);
		lock.setSummary(R.string.lock_screen_summary);
		lock.setEntries(R.array.lock_screen_types);
		lock.setEntryValues(R.array.lock_screen_values);
		for (Preference preference : new Preference[] { icon, lock }) {
			preference.setOnPreferenceChangeListener(this);
			screen.addPreference(preference);
		}
		setPreferenceScreen(screen);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		startService(new Intent(this, AlarmClockService.class).putExtra("command", AlarmClockService.COMMAND_REFRESH));
		return true;
	}
}
