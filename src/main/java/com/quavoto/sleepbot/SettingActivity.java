/*
 * Shows the main preference screen and sends clicks on two of its entries to other settings
 * activities. onCreate loads the options screen only for this exact class, so a subclass can add
 * its own screen. It then disables the detection entry when Utilities.isOnSd reports true. A
 * shared-preference listener is registered in onResume and removed in onPause, so it only sees
 * changes made while the screen is in front. onStart and onStop bracket a FlurryAgent session.
 */
package com.quavoto.sleepbot;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.ralrevo.android.alarmclock.ActivityAppSettings;
import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.helpers.models.prefsListener;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.helpers.utils.Utilities;

public class SettingActivity extends PreferenceActivity implements Runnable {

	/**
	 * Built with this activity as its argument; the same instance must be passed to both register
	 * and unregister, which is why it is kept in a field.
	 */
	prefsListener plis = new prefsListener(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// subclasses load their own preference screens
		if (this.getClass().getName()
				.equals(SettingActivity.class.getName())) {
			addPreferencesFromResource(R.xml.options);
		}

		// Any exception, such as a missing detection preference making setEnabled fail, is
		// swallowed so the background is still set and the screen opens.
		try {
			turnOffApp2SDsettings();
		} catch (Exception e) {
		}

		getWindow()
				.setBackgroundDrawable(
						new ColorDrawable(getResources().getColor(
								R.color.plot_background)));

	}

	/**
	 * Runs from onCreate after the options screen loads. A subclass's override is the one called,
	 * even before that subclass adds its own screen.
	 */
	protected void turnOffApp2SDsettings() {
		Preference detectionPref = getPreferenceScreen().findPreference(
				getString(R.string.pref_screen_detection));

		if (Utilities
				.isOnSd(SettingActivity.this)) {
			detectionPref.setEnabled(false);
			detectionPref.setSummary(R.string.require_app2SD_off);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {

		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(plis);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);// needed for options menu to appear

		// Item ids are MENU_SETTING (25) and 26, matched in onOptionsItemSelected; group and order
		// reuse the same numbers.
		menu.add(SleepBot.MENU_SETTING, SleepBot.MENU_SETTING,
				SleepBot.MENU_SETTING, R.string.setting_menu_2).setIcon(
				android.R.drawable.ic_menu_today);

		menu.add(SleepBot.MENU_SETTING, SleepBot.MENU_SETTING + 1,
				SleepBot.MENU_SETTING + 1, R.string.setting_menu_4).setIcon(
				android.R.drawable.ic_menu_info_details);

		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		// Comparing as getString(...).equals(key) lets a preference with a null key fall through
		// to default handling instead of throwing.
		if (getString(R.string.pref_adv_main_title).equals(preference.getKey())) {

			startActivity(new Intent(SettingActivity.this,
					SettingAdvancedActivity.class));
			return true;
		}

		if (getString(R.string.pref_alarm_klock_settings_title).equals(preference.getKey())) {

			startActivity(new Intent(SettingActivity.this,
					ActivityAppSettings.class));
			return true;
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		if (item.getItemId() == SleepBot.MENU_SETTING) {
			Functions.visitWeb(SettingActivity.this);
		} else if (item.getItemId() == SleepBot.MENU_SETTING + 1) {
			Functions.update(SettingActivity.this);
		}

		// Returns true for every item, including ids not added here.
		return true;
	}

	@Override
	protected void onPause() {
		// Stop listening for preference changes while paused
		super.onPause();

		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(plis);

	}

	@Override
	public void run() {

	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, SleepBot.FLURRY_ID);
		FlurryAgent.onPageView();
		// getSimpleName reports the runtime class, so a subclass logs its own name as the event.
		String className = this.getClass().getSimpleName();
		FlurryAgent.onEvent(className);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
