/*
 * Checks the home screen's next-alarm line and its alarm button against the alarm list of
 * ActivityAlarmClock. The first test builds home and the alarm list side by side, sets and then
 * disables an alarm in the list, and pauses and resumes home each time so it reads the alarm state
 * again. The second turns on the auto alarm preference and follows the button's dialog into a
 * punch.
 */
package com.quavoto.sleepbot.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.Functions;
import com.ralrevo.android.alarmclock.ActivityAlarmClock;
import com.ralrevo.android.alarmclock.AlarmTime;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeNextAlarmTest {

	@Before
	public void freshPreferences() {
		Preferences.sPrefs = null;
	}

	/**
	 * Home refreshes its alarm line on resume; idling the looper applies the posted updates before
	 * any assert.
	 */
	private static void resume(ActivityController<?> controller) {
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void homeShowsTheNextAlarmOnlyWhileOneIsOn() {
		ActivityController<MainFragmentActivity> home = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		ShadowLooper.idleMainLooper();
		MainFragmentActivity activity = home.get();
		TextView line = (TextView) activity.findViewById(R.id.middle_alarm_text);
		// With no alarm on, the line's container is hidden and a spacer takes its place.
		assertEquals(View.GONE, ((View) line.getParent()).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.space_holder).getVisibility());

		// the alarm button, with no alarm set, sends the user to the alarm list
		activity.findViewById(R.id.text_options_alarm).performClick();
		assertEquals(activity.getString(R.string.no_alarm_set_warning), ShadowToast.getTextOfLatestToast());
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityAlarmClock.class.getName(), open.getComponent().getClassName());
		// Builds the alarm list from the very intent home started, then adds an alarm through its
		// time picker.
		ActivityAlarmClock list = Robolectric.buildActivity(ActivityAlarmClock.class, open).setup().get();
		list.findViewById(R.id.add_alarm).performClick();
		Calendar at = Calendar.getInstance();
		// Two hours ahead, so the alarm lies after the current time.
		at.add(Calendar.HOUR_OF_DAY, 2);
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		resume(home);
		// The expected text uses the picked hour and minute with zero seconds.
		String time = new AlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0).localizedString(activity);
		assertEquals(View.VISIBLE, ((View) line.getParent()).getVisibility());
		assertEquals(time, line.getText().toString());

		// with an alarm on, the button turns the smart alarm on and the line shows its window
		activity.findViewById(R.id.text_options_alarm).performClick();
		assertTrue(Preferences.useSmartAlarm(activity));
		// The line now ends with a tilde and the alarm time, so the alarm closes the smart window.
		assertTrue(line.getText().toString().endsWith(" ~ " + time));

		ListView rows = (ListView) list.findViewById(R.id.alarm_list);
		// Measuring and laying out the list makes it create its rows; until then getChildAt(0) has
		// no row to return.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		((CheckBox) rows.getChildAt(0).findViewById(R.id.alarm_enabled)).performClick();
		// The only alarm was unchecked just above, so after a resume the line hides again.
		resume(home);
		assertEquals(View.GONE, ((View) line.getParent()).getVisibility());
	}

	@Test
	public void withAutoAlarmTheAlarmButtonOffersToPunchInWithTheSmartAlarm() {
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		Preferences.setAutoAlarm(activity, true);
		activity.findViewById(R.id.text_options_alarm).performClick();
		// Accepting turns the smart alarm on and punches in, which leaves the user asleep.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Preferences.useSmartAlarm(activity));
		assertFalse(Functions.isAwake(activity));
	}
}
