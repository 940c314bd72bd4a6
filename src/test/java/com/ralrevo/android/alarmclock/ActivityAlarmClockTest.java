/*
 * Drives one alarm through its life with Robolectric. It adds the alarm through the time picker
 * and checks the stored time and the AlarmManager schedule. It then fires the alarm, snoozes it
 * for 15 minutes, fires it again and dismisses it. Finally it checks that the captcha dialog shows
 * with a window token. The helper ring and every step share app and the alarms shadow, which setUp
 * sets for each test.
 */
package com.ralrevo.android.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.models.Preferences;
import com.ralrevo.android.alarmclock.extra.Captcha;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ActivityAlarmClockTest {
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		// Clears the static sPrefs field so the alarm-showing flag and other settings from an
		// earlier test do not leak in.
		Preferences.sPrefs = null;
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Fires the alarm as AlarmManager would and opens the ringing screen it asks for. */
	private ActivityAlarmNotification ring(ShadowAlarmManager.ScheduledAlarm scheduled) {
		// Delivers the scheduled intent as the system would. Idling the looper then lets the
		// started ringing activity be recorded.
		alarms.fireAlarm(scheduled);
		ShadowLooper.idleMainLooper();
		Intent ring = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityAlarmNotification.class.getName(), ring.getComponent().getClassName());
		// The alarm-showing flag must already be set before the ringing screen is created from the
		// intent.
		assertTrue(Preferences.isAlarmShowing(app));
		return Robolectric.buildActivity(ActivityAlarmNotification.class, ring).setup().get();
	}

	@Test
	public void anAddedAlarmIsScheduledRingsSnoozesAndIsDismissed() {
		ActivityAlarmClock list = Robolectric.buildActivity(ActivityAlarmClock.class).setup().get();
		list.findViewById(R.id.add_alarm).performClick();
		Calendar at = Calendar.getInstance();
		// The picker takes only hour and minute, so three minutes ahead is today's next match. For
		// example, at 10:00:40 the picker gets 10:03, whose next occurrence is 10:03 today.
		at.add(Calendar.MINUTE, 3);
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Takes the first stored alarm id, which the test expects to be the one just added.
		long id = DbAccessor.shared(app).getAllAlarms().get(0);
		AlarmInfo stored = DbAccessor.shared(app).readAlarmInfo(id);
		assertTrue(stored.enabled());
		Calendar next = stored.getTime().calendar();
		assertEquals(at.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
		assertEquals(at.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
		// A time stored for tomorrow would be almost 24 hours away. The four-minute bound fails
		// that case and still allows the seconds lost when the picker drops them.
		assertTrue(next.getTimeInMillis() - System.currentTimeMillis() < 4 * 60000L);
		ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
		assertEquals(next.getTimeInMillis(), scheduled.getTriggerAtMs());

		ActivityAlarmNotification ringing = ring(scheduled);
		// Back is ignored while the alarm rings, so the screen must not start finishing.
		ringing.onBackPressed();
		assertFalse(ringing.isFinishing());
		ringing.findViewById(R.id.notify_snooze_plus_five).performClick();
		// One press of plus-five makes the label read 15 minutes, so the snooze starts at 10 here.
		assertEquals(app.getString(R.string.minutes, 15), ((TextView) ringing.findViewById(R.id.notify_snooze_time)).getText());
		// The clock is read before the snooze tap and again afterwards. A correct trigger at
		// snooze time plus 15 minutes must fall between the two readings plus 15 minutes.
		long before = System.currentTimeMillis();
		ringing.findViewById(R.id.notify_snooze).performClick();
		assertTrue(ringing.isFinishing());
		// Snoozing closes the screen and clears the alarm-showing flag.
		assertFalse(Preferences.isAlarmShowing(app));
		ShadowAlarmManager.ScheduledAlarm again = alarms.peekNextScheduledAlarm();
		assertTrue(again.getTriggerAtMs() >= before + 15 * 60000L && again.getTriggerAtMs() <= System.currentTimeMillis() + 15 * 60000L);

		ringing = ring(again);
		ringing.findViewById(R.id.dismiss_slider).performClick();
		assertTrue(ringing.isFinishing());
		// Dismissing leaves the stored alarm disabled and nothing queued in AlarmManager.
		assertFalse(DbAccessor.shared(app).readAlarmInfo(id).enabled());
		assertNull(alarms.peekNextScheduledAlarm());

		// the sum to solve opens over the ringing screen as it dismisses the alarm
		Captcha.displayCaptcha(Robolectric.buildActivity(ActivityAlarmNotification.class, ringing.getIntent()).setup().get());
		// The captcha is given a newly set-up ringing screen built from the same intent, because
		// the earlier one is already finishing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// a window shown without the token of a screen is refused by the device
		assertNotNull(ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
	}
}
