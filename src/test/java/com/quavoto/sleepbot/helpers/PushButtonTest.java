/*
 * Follows the home push button through a night: a first punch marks sleep, a second marks waking,
 * and the wake-up dialog stores one entry that the home, entries and overview tabs then read.
 * AsyncTasks run on a direct executor, and the wake-up dialog is polled for because a worker
 * thread posts it. nextSync consumes the application's queue of started services up to the next
 * SyncService start. The second test covers a wake punch inside the punch delay and each of its
 * dialog's answers.
 */
package com.quavoto.sleepbot.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.services.SyncService;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushButtonTest {

	private MainFragmentActivity main;

	@Before
	public void start() {
		Preferences.sPrefs = null;
		// Runs every AsyncTask on the calling thread, so its results are in place once a click
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
	}

	private void punch() {
		main.findViewById(R.id.home_push_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The wake-up dialog, which a worker thread posts. */
	private AlertDialog wakeUpDialog() throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
		// a dialog posted from the worker gets shown.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return (AlertDialog) ShadowDialog.getShownDialogs().get(0);
	}

	/** The next SyncService start, skipping the other services a punch starts. */
	private Intent nextSync() {
		ShadowApplication app = Shadows.shadowOf(main.getApplication());
		Intent intent;
		// Other started services are consumed and dropped; null means the queue ran out without a
		// SyncService start.
		while ((intent = app.getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(SyncService.class.getName()))
				return intent;
		return null;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void sleepThenWakePunchStoresOneEntryThatHomeEntriesAndOverviewShow() throws Exception {
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		punch();
		// A positive sleep time marks the user asleep; after the wake punch it turns negative.
		long slept = Preferences.getSleepTime(main);
		assertTrue(slept > 0);
		assertTrue(nextSync().getBooleanExtra(SyncService.INTENT_SLEEP, false));
		assertEquals(1, Shadows.shadowOf(notifications).size());

		// Seven hours later.
		Preferences.setSleepTime(main, slept - 7 * 3600000L);
		punch();
		assertTrue(Preferences.getSleepTime(main) < 0);
		// Waking clears the one notification the sleep punch posted.
		assertEquals(0, Shadows.shadowOf(notifications).size());
		Intent wake = nextSync();
		assertTrue(wake.getBooleanExtra(SyncService.INTENT_AWAKE, false));
		assertTrue(wake.getBooleanExtra(SyncService.INTENT_NOTIFY_ACTION, false));

		AlertDialog dialog = wakeUpDialog();
		((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(4);
		((EditText) dialog.findViewById(R.id.notes)).setText("slept well");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Cursor c = main.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Column 2 minus column 1 is the entry's length, seven hours within 5 seconds; columns 3
		// and 10 hold the notes and the rating.
		assertEquals(7 * 3600000L, c.getLong(2) - c.getLong(1), 5000);
		assertEquals("slept well", c.getString(3));
		assertEquals(4, c.getInt(10));
		c.close();

		assertEquals("07:00", text(R.id.home_sleep_hour) + text(R.id.home_sleep_minute));
		// The debt covers today and the day before the first entry: 16 - 7 hours.
		assertEquals("09:00", text(R.id.hiddenText));
		// The filled bar's weight is 7/8: seven hours against 8 a day, half of the 16 over two
		// days.
		assertEquals(7 / 8f, ((LinearLayout.LayoutParams) main.findViewById(R.id.home_progress_filled).getLayoutParams()).weight, 0.01);

		main.findViewById(R.id.tab2).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
		main.findViewById(R.id.tab3).performClick();
		// The overview averages over the same two days: 7 hours / 2 = 3:30.
		assertEquals("3:30", text(R.id.average_sleep));
	}

	@Test
	public void wakingInsideThePunchDelayAsksAndCanRecordNothing() {
		// A punch delay of 10 minutes, so a wake punch right after the sleep punch falls inside
		// it.
		PreferenceManager.getDefaultSharedPreferences(main).edit()
				.putString(main.getString(R.string.pref_delay_min), "10").commit();
		punch();
		nextSync();
		punch();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.delay_error), Shadows.shadowOf(dialog).getTitle());
		// While the dialog is open no sync has started.
		assertEquals(null, nextSync());

		// The positive answer wakes the user without recording: no entry is stored, yet a sync
		// starts and one AWAKE broadcast goes out.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Preferences.getSleepTime(main) < 0);
		assertEquals(main.getString(R.string.delay_error_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(nextSync().getBooleanExtra(SyncService.INTENT_AWAKE, false));
		Cursor c = main.getContentResolver().query(HoursProvider.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		List<Intent> awake = awakeBroadcasts();
		assertEquals(1, awake.size());
		// The broadcast carries the negation of the sleep time, which is negative once awake.
		assertEquals(-Preferences.getSleepTime(main), awake.get(0).getLongExtra("time", 0));

		// Recording without the offset, or a zero-length entry, stores it and tells other apps once.
		int[] options = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
		for (int n = 0; n < options.length; n++) {
			// Each round starts with the stored last wake-up cleared to 0.
			Preferences.getEditor(main).putLong(main.getString(R.string.pref_last_wake_up), 0).commit();
			punch();
			nextSync();
			punch();
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(options[n]).performClick();
			ShadowLooper.idleMainLooper();
			// startCommand queues the request on the IntentService's own looper, read by
			// reflection; idling that looper handles it.
			IntentService service = Robolectric.buildService(SyncService.class, nextSync()).create().startCommand(0, 1).get();
			Shadows.shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			// Each round adds one AWAKE broadcast to the first: 2 after the negative answer, 3
			// after the neutral.
			assertEquals(2 + n, awakeBroadcasts().size());
		}
	}

	/**
	 * Collects, in send order, every broadcast the application sent with the AWAKE action.
	 */
	private List<Intent> awakeBroadcasts() {
		List<Intent> awake = new ArrayList<Intent>();
		for (Intent i : Shadows.shadowOf(main.getApplication()).getBroadcastIntents())
			if ("com.quavoto.sleepbot.AWAKE".equals(i.getAction()))
				awake.add(i);
		return awake;
	}
}
