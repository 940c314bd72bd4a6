package com.quavoto.sleepbot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.SleepBotApplication;
import com.quavoto.sleepbot.models.Preferences;
import com.ralrevo.android.alarmclock.AlarmClockService;
import com.ralrevo.android.alarmclock.AlarmClockServiceBinder;
import com.ralrevo.android.alarmclock.AlarmInfo;
import com.ralrevo.android.alarmclock.AlarmTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingAlarmPrefsTest {
	private Application app;

	@Before
	public void setUp() {
		Preferences.sPrefs = null;
		app = RuntimeEnvironment.getApplication();
	}

	private static void click(SettingActivity settings, String key) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey()))
				screen.onItemClick(null, null, i, 0);
		ShadowLooper.idleMainLooper();
	}

	/** Runs the refresh that the settings screen asked AlarmClockService for. */
	private void runRefresh() {
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(AlarmClockService.class.getName(), refresh.getComponent().getClassName());
		assertEquals(2, refresh.getIntExtra("command", 0));
		Robolectric.buildService(AlarmClockService.class, refresh).create().startCommand(0, 1);
	}

	@Test
	public void notificationIconAndCustomLockTextTakeEffect() {
		AlarmInfo alarm = new AlarmInfo(new AlarmTime(7, 0, 0), true, null);
		SleepBotApplication.getAlarmDb(app).addAlarm(alarm);
		new AlarmClockServiceBinder(app).scheduleAlarm(alarm.getAlarmId());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(settings, "NOTIFICATION_ICON");
		runRefresh();
		assertEquals(0, shadowOf(notifications).size());

		click(settings, "LOCK_SCREEN");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		ShadowLooper.idleMainLooper();
		AlertDialog custom = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) custom.findViewById(R.id.custom_lock_screen_text)).setText("Sweet dreams");
		((CheckBox) custom.findViewById(R.id.custom_lock_screen_persistent)).setChecked(true);
		custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(app).getNextStartedService(); // the refresh that choosing the mode itself asked for
		runRefresh();
		assertEquals("Sweet dreams", Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED));
		assertTrue(Preferences.sPrefs.getBoolean("CUSTOM_LOCK_PERSISTENT", false));
	}
}
