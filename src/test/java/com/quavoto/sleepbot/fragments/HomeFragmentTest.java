/*
 * Drives the home screen of MainFragmentActivity and checks what it shows and stores. Each test
 * clicks views by id, runs the work queued on the main looper, and reads the outcome from
 * Preferences, the latest toast, started intents, dialogs or view text. Sleep entries go in
 * through HoursProvider's content URI, and the home screen's figures follow from them.
 */
package com.quavoto.sleepbot.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.Functions;
import com.ralrevo.android.alarmclock.ActivityAlarmClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	private MainFragmentActivity main;

	@Before
	public void start() {
		// Clears the static preferences held by Preferences, so no value from an earlier test
		// carries into this one.
		Preferences.sPrefs = null;
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// Runs what setup queued on the main looper, so the screen has loaded before any read.
		ShadowLooper.idleMainLooper();
	}

	private TextView view(int id) {
		return (TextView) main.findViewById(id);
	}

	@Test
	public void optionsToggleOnlyWhileAwake() {
		// While awake, a tap turns voice recording on and recolours the label.
		view(R.id.text_options_voice).performClick();
		assertTrue(Preferences.useRecordVoice(main));
		assertEquals(0xff93daff, view(R.id.text_options_voice).getCurrentTextColor());

		// With no alarm set the smart alarm stays off and the alarm clock opens.
		view(R.id.text_options_alarm).performClick();
		assertFalse(Preferences.useSmartAlarm(main));
		assertEquals(main.getString(R.string.no_alarm_set_warning), ShadowToast.getTextOfLatestToast());
		assertEquals(ActivityAlarmClock.class.getName(),
				Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// This push punches in, so the movement tap that follows is refused and a toast explains
		// why.
		main.findViewById(R.id.home_push_button).performClick();
		ShadowLooper.idleMainLooper();
		view(R.id.text_options_movement).performClick();
		assertFalse(Preferences.useRecordMovement(main));
		assertEquals(main.getString(R.string.cannot_change_settings_after_punchin), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bigNumberSwapsToADebtUnderAnHourOfOversleep() {
		// 16.5 hours against the 16 of today and the day before.
		ContentValues values = new ContentValues();
		values.put("awake", Functions.getTodayStartTime() + 6 * 3600000L);
		// 33 half hours are 16.5 hours, so sleep starts at 13:30 the day before and ends at 06:00
		// today.
		values.put("sleep", Functions.getTodayStartTime() + 6 * 3600000L - 33 * 1800000L);
		main.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
		ShadowLooper.idleMainLooper();
		assertEquals("16:30", view(R.id.home_sleep_hour).getText() + "" + view(R.id.home_sleep_minute).getText());
		// 16.5 slept against 16 due leaves a debt of minus 30 minutes, written -00:30.
		assertEquals("-00:30", view(R.id.hiddenText).getText().toString());

		// The tap swaps the two values: the big digits show the debt without its sign, a separate
		// negative mark appears, and the hidden text takes the 16:30 slept.
		view(R.id.activeText).performClick();
		assertEquals(main.getString(R.string.cp_current_debt), view(R.id.activeText).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.negative).getVisibility());
		assertEquals("00:30", view(R.id.home_sleep_hour).getText() + "" + view(R.id.home_sleep_minute).getText());
		assertEquals("16:30", view(R.id.hiddenText).getText().toString());
	}

	@Test
	public void fiveShortNightsOfferToResetTheDebtOnceOnOpening() {
		// Each night runs 06:00 to 07:00, one hour, on each of the five days before today.
		for (int day = 1; day <= 5; day++) {
			ContentValues values = new ContentValues();
			values.put("awake", Functions.getTodayStartTime() - day * 86400000L + 7 * 3600000L);
			values.put("sleep", Functions.getTodayStartTime() - day * 86400000L + 6 * 3600000L);
			main.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
		}
		// Drops the dialogs recorded so far, so the count covers only the activity built next.
		ShadowDialog.reset();
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(main.getString(R.string.auto_reset_dialog_title),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
