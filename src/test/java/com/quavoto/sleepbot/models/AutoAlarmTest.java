/*
 * Checks the auto alarm that a sleep punch writes to the alarm clock's database and a wake punch
 * turns off. The setting is switched on by clicking it in SettingActivity. Each punch's
 * SyncService request is then run by hand with cloud sync off, and the test reads the stored
 * alarm, the AlarmManager schedule and the last toast.
 */
package com.quavoto.sleepbot.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.SleepBotApplication;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.activities.SettingActivity;
import com.quavoto.sleepbot.activities.SettingActivityTest;
import com.quavoto.sleepbot.services.SyncService;
import com.ralrevo.android.alarmclock.AlarmInfo;
import com.ralrevo.android.alarmclock.AlarmTime;
import com.ralrevo.android.alarmclock.DbAccessor;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AutoAlarmTest {

	@Before
	public void freshPreferences() {
		Preferences.sPrefs = null;
	}

	/** Runs the SyncService request that a punch started, less its cloud sync. */
	private static void runPunchService(Context app) {
		// Skips other started services until a SyncService start; the queue must hold one.
		Intent intent;
		do {
			intent = shadowOf((android.app.Application) app).getNextStartedService();
		} while (!SyncService.class.getName().equals(intent.getComponent().getClassName()));
		// Turns cloud sync off in the intent before handing it to a fresh service.
		ServiceController<SyncService> service = Robolectric
				.buildService(SyncService.class, intent.putExtra(SyncService.INTENT_SYNC_CLOUD, false)).create()
				.startCommand(0, 1);
		// Idles every looper, the service's worker looper among them, so the request is handled
		// before destroy.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		service.destroy();
	}

	@Test
	public void sleepPunchSetsTheAutoAlarmAndWakingTurnsItOff() {
		MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		SettingActivityTest.click(Robolectric.buildActivity(SettingActivity.class).setup().get(), R.string.pref_auto_alarm_clock);
		home.findViewById(R.id.home_push_button).performClick();
		runPunchService(home.getApplicationContext());

		DbAccessor db = SleepBotApplication.getAlarmDb(home.getApplication());
		List<Long> ids = db.getAllAlarms();
		// The punch creates exactly one alarm, named and enabled as the auto alarm.
		assertEquals(1, ids.size());
		AlarmInfo alarm = db.readAlarmInfo(ids.get(0));
		assertEquals(home.getString(R.string.options_auto_alarm_name), alarm.getName());
		assertTrue(alarm.enabled());
		Calendar expected = Calendar.getInstance();
		// Set eight hours after the sleep time; only hour and minute are compared, as the alarm
		// stores a time of day.
		expected.setTimeInMillis(Preferences.getSleepTime(home) + 8 * 3600000L);
		Calendar at = alarm.getTime().calendar();
		assertEquals(expected.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
		assertEquals(expected.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		// AlarmManager's next trigger equals the alarm's time, so it was scheduled as well as
		// stored.
		assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());

		home.findViewById(R.id.home_push_button).performClick();
		runPunchService(home.getApplicationContext());
		// The wake punch disables that same alarm and leaves nothing scheduled.
		assertFalse(db.readAlarmInfo(ids.get(0)).enabled());
		assertNull(alarms.peekNextScheduledAlarm());

		// With another alarm of the user's, far from that time, the toast still tells the auto alarm's.
		at.add(Calendar.HOUR_OF_DAY, 6);
		// An enabled user alarm six hours after the auto alarm's time.
		db.addAlarm(new AlarmInfo(new AlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0), true, "Work"));
		// Clears the stored last wake-up before punching in again.
		Preferences.getEditor(home).putLong(home.getString(R.string.pref_last_wake_up), 0).commit();
		home.findViewById(R.id.home_push_button).performClick();
		runPunchService(home.getApplicationContext());
		ShadowLooper.idleMainLooper();
		AlarmTime set = db.readAlarmInfo(ids.get(0)).getTime();
		// The toast opens with the success text, then the auto alarm's time and a comma, even with
		// the other alarm on.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
				home.getString(R.string.options_auto_alarm_success) + " " + set.localizedString(home) + ", "));
	}
}
