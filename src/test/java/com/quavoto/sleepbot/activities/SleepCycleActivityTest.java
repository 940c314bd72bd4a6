/*
 * Drives the sleep-cycle screen end to end under Robolectric. A wake alarm nine hours ahead is
 * stored and scheduled first, so the screen has a wake time to count back from. The test confirms
 * the first dialog, picks the second time in the list of choices, and then runs the
 * ReminderService the screen starts. The reminder that service schedules through AlarmManager must
 * fire at exactly the time the picked choice showed, and in the future.
 */
package com.quavoto.sleepbot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.SleepBotApplication;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.services.ReminderService;
import com.ralrevo.android.alarmclock.AlarmInfo;
import com.ralrevo.android.alarmclock.AlarmTime;
import com.ralrevo.android.alarmclock.AlarmClockServiceBinder;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SleepCycleActivityTest {
	private Application app;

	@Before
	public void setUp() {
		// Drops the cached preferences so they are read again from this test's application rather
		// than carried over from an earlier test.
		Preferences.sPrefs = null;
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void aPickedSleepCycleTimeSetsTheReminderAlarm() {
		// With the sleep-reminder preference off there would be no reminder for the test to check.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_sleep_reminder), true).commit();
		Calendar wake = Calendar.getInstance();
		wake.add(Calendar.HOUR_OF_DAY, 9);
		AlarmInfo alarm = new AlarmInfo(new AlarmTime(wake.get(Calendar.HOUR_OF_DAY), wake.get(Calendar.MINUTE), 0), true, null);
		SleepBotApplication.getAlarmDb(app).addAlarm(alarm);
		new AlarmClockServiceBinder(app).scheduleAlarm(alarm.getAlarmId());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Robolectric's getNextScheduledAlarm removes the alarm it returns, so this takes the wake
		// alarm out of the list and the call at the end of the test finds the reminder instead.
		alarms.getNextScheduledAlarm();

		SleepCycleActivity activity = Robolectric.buildActivity(SleepCycleActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Keeps the label of the second choice so it can be compared with the reminder's trigger
		// time.
		String second = choices.getListView().getAdapter().getItem(1).toString();
		shadowOf(choices).clickOnItem(1);
		choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());

		// Confirming the choice hands the work to ReminderService through a started-service
		// intent, which Robolectric only records, so the intent is built into a real service here.
		Intent remind = shadowOf(app).getNextStartedService();
		assertEquals(ReminderService.class.getName(), remind.getComponent().getClassName());
		ServiceController<ReminderService> service = Robolectric.buildService(ReminderService.class, remind).create()
				.startCommand(0, 1);
		// Idling every looper, not only the main one, lets work the service posted to its own
		// threads finish before it is destroyed.
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		service.destroy();
		long at = alarms.getNextScheduledAlarm().getTriggerAtMs();
		// Formatting the trigger time the way the list of choices does must give back the picked
		// label.
		assertEquals(second, AlarmTime.localizeString(app, at));
		assertTrue(at > System.currentTimeMillis());
	}
}
