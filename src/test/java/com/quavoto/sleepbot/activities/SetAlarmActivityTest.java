/*
 * Robolectric tests of SetAlarmActivity receiving AlarmClock.ACTION_SET_ALARM intents. Each test
 * builds the intent through send(), then checks the alarm database from
 * SleepBotApplication.getAlarmDb, the shadow AlarmManager, the latest toast and the activity
 * started next. The tests cover a plain 7:30 alarm, a named alarm sent again at a nearby time, a
 * go-to-sleep message that names features, and an intent without an hour.
 */
package com.quavoto.sleepbot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

import com.quavoto.sleepbot.SleepBotApplication;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.Functions;
import com.ralrevo.android.alarmclock.ActivityAlarmClock;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetAlarmActivityTest {
	private Application app;

	@Before
	public void setUp() {
		// Clearing the static preferences field keeps settings switched on by one test, such as
		// smart alarm, from leaking into another.
		Preferences.sPrefs = null;
		app = RuntimeEnvironment.getApplication();
	}

	private SetAlarmActivity send(int hour, int minutes, String message) {
		Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, hour)
				.putExtra(AlarmClock.EXTRA_MINUTES, minutes).putExtra(AlarmClock.EXTRA_MESSAGE, message);
		// setup() takes the activity through create and resume, so everything it does for the
		// intent has already run when this returns.
		return Robolectric.buildActivity(SetAlarmActivity.class, intent).setup().get();
	}

	private DbAccessor db() {
		return SleepBotApplication.getAlarmDb(app);
	}

	@Test
	public void setAlarmFor730CreatesAndSchedulesIt() {
		SetAlarmActivity activity = send(7, 30, null);

		List<Long> ids = db().getAllAlarms();
		assertEquals(1, ids.size());
		AlarmInfo alarm = db().readAlarmInfo(ids.get(0));
		assertTrue(alarm.enabled());
		Calendar at = alarm.getTime().calendar();
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The first trigger the system alarm shadow holds must equal the stored alarm's next 7:30,
		// which ties the database row to what was scheduled.
		assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
		// The toast is matched by containing the alarm library's own localized form of 7:30, so
		// the check does not depend on the wording around it.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(new AlarmTime(7, 30, 0).localizedString(app)));
		assertEquals(ActivityAlarmClock.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aNamedAlarmMovesAndANearbyOneIsReused() {
		// Three intents in a row: 6:00 named Work, 6:45 named Work, then 6:45 unnamed. Only one
		// alarm, named Work at minute 45, may remain, so the second intent moved the named alarm
		// and the third reused it instead of adding a new one.
		send(6, 0, "Work");
		send(6, 45, "Work");
		send(6, 45, null);
		List<Long> ids = db().getAllAlarms();
		assertEquals(1, ids.size());
		AlarmInfo alarm = db().readAlarmInfo(ids.get(0));
		assertEquals("Work", alarm.getName());
		assertEquals(45, alarm.getTime().calendar().get(Calendar.MINUTE));
	}

	@Test
	public void goToSleepMessagePunchesInWithTheNamedFeatures() {
		// The words in the message are expected to turn on smart alarm and movement recording,
		// leave voice recording off, and start a RUN intent carrying Sleep=true that the package
		// manager resolves to WidgetUpdater.
		SetAlarmActivity activity = send(8, 0, "Go to sleep with smart alarm and movement");
		assertTrue(Preferences.useSmartAlarm(app));
		assertTrue(Preferences.useRecordMovement(app));
		assertFalse(Preferences.useRecordVoice(app));
		Intent run = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_RUN, run.getAction());
		assertTrue(run.getBooleanExtra("Sleep", false));
		assertEquals(WidgetUpdater.class.getName(),
				app.getPackageManager().resolveActivity(run, 0).activityInfo.name);
		// Running WidgetUpdater with that intent performs the punch-in, after which
		// Functions.isAwake reports false; the 8:00 alarm is still the single stored alarm.
		Robolectric.buildActivity(WidgetUpdater.class, run).setup();
		assertFalse(Functions.isAwake(app));
		assertEquals(1, db().getAllAlarms().size());
	}

	@Test
	public void withoutAnHourNothingIsScheduledAndTheListOpens() {
		// No EXTRA_HOUR is given, so no alarm is written and the alarm list activity is opened
		// instead.
		Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_MESSAGE, "x");
		SetAlarmActivity activity = Robolectric.buildActivity(SetAlarmActivity.class, intent).setup().get();
		assertTrue(db().getAllAlarms().isEmpty());
		assertEquals(ActivityAlarmClock.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
