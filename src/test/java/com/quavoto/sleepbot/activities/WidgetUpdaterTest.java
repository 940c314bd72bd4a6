/*
 * Checks the external punch path. Another app's ACTION_RUN intent, with a mode name set as a true
 * boolean extra, resolves to WidgetUpdater, which records a sleep or wake-up punch and closes
 * without showing the main screen. The helpers build and run such intents and scan the started
 * services for the SyncService request, whose extras tell whether the punch came from the API or
 * from the screen-off auto punch. A wake-up after a sleep punch makes one entry, and a punch for
 * the side already reached changes nothing. The last test covers the install prompt shown when
 * nothing answers the intent.
 */
package com.quavoto.sleepbot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;

import com.quavoto.sleepbot.Rows;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.helpers.SleepBotConnect;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.services.ScreenService;
import com.quavoto.sleepbot.services.SyncService;
import com.quavoto.sleepbot.utils.Functions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetUpdaterTest {

	@Before
	public void freshPreferences() {
		Preferences.sPrefs = null;
	}

	/** What another app sends (helpers/SleepBotConnect.PunchTrigger). */
	static Intent runIntent(String mode) {
		// The package limits resolution to this app, the mode name such as "Sleep" or "Wake up"
		// becomes a true extra, and api is set to 1.
		return new Intent(Intent.ACTION_RUN).setPackage("com.quavoto.sleepbot").putExtra(mode, true).putExtra("api", 1);
	}

	static WidgetUpdater punch(Intent intent) {
		// The manifest routes the punch to WidgetUpdater.
		assertEquals(WidgetUpdater.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
		WidgetUpdater activity = Robolectric.buildActivity(WidgetUpdater.class, intent).setup().get();
		// Runs what the activity posted to the main looper, so the punch is stored before the
		// caller checks it.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** The last punch handed to SyncService. */
	static Intent lastSync() {
		Intent sync = null;
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		// Drains every started-service intent, so a later call sees only new ones, and keeps the
		// last one aimed at SyncService; returns null when none was started.
		for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService())
			if (SyncService.class.getName().equals(i.getComponent().getClassName()))
				sync = i;
		return sync;
	}

	@Test
	public void runSleepThenWakeUpMakesOneEntryWithoutTheMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(punch(runIntent("Sleep")).isFinishing());
		assertFalse(Functions.isAwake(app));

		// Lets the clock move on so the wake-up punch gets a later time than the sleep punch.
		Thread.sleep(5);
		// DialogFree skips any question on waking, and Note is carried into the new entry.
		WidgetUpdater wake = punch(runIntent("Wake up").putExtra("DialogFree", true).putExtra("Note", "from another app"));
		assertTrue(Functions.isAwake(app));
		assertEquals(1, Rows.count(HoursProvider.CONTENT_URI, null));
		Cursor c = app.getContentResolver().query(HoursProvider.CONTENT_URI, null, null, null, null);
		c.moveToFirst();
		assertEquals("from another app", c.getString(c.getColumnIndex("note")));
		c.close();

		assertTrue(lastSync().getBooleanExtra("flurry_isApi", false));
		ShadowApplication shadowApp = Shadows.shadowOf(app);
		// Reads every activity started so far; none of them may target the main screen.
		for (Intent started = shadowApp.getNextStartedActivity(); started != null; started = shadowApp.getNextStartedActivity())
			assertFalse(started.getComponent() != null
					&& MainFragmentActivity.class.getName().equals(started.getComponent().getClassName()));
		assertTrue(wake.isFinishing());
	}

	@Test
	public void runPunchOnlyTogglesTheSideItAsksFor() {
		Application app = RuntimeEnvironment.getApplication();
		// Puts the state at awake first, whatever the fresh preferences held.
		punch(runIntent("Wake up"));
		assertTrue(Functions.isAwake(app));

		// The screen-off auto punch: Sleep, isAuto, Note "auto", DialogFree.
		punch(ScreenService.getPunchIntent());
		assertFalse(Functions.isAwake(app));
		assertTrue(lastSync().getBooleanExtra("flurry_isAuto", false));

		// A second sleep punch while already asleep leaves the state as it is, and since no
		// wake-up followed a sleep, no entry exists.
		punch(runIntent("Sleep"));
		assertFalse(Functions.isAwake(app));
		assertEquals(0, Rows.count(HoursProvider.CONTENT_URI, null));
	}

	@Test
	public void punchTriggerWithoutSleepBotOrAnAppStoreOnlyClosesItsInstallPrompt() {
		Application app = RuntimeEnvironment.getApplication();
		// With WidgetUpdater removed and activity checking on, nothing resolves the punch intent,
		// so starting it fails as it would with the app not installed.
		Shadows.shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, WidgetUpdater.class));
		Shadows.shadowOf(app).checkActivities(true);
		SleepBotConnect.PunchTrigger(Robolectric.buildActivity(Activity.class).setup().get(),
				SleepBotConnect.MODE_SLEEP, false, "key", "secret");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button would lead to an app store, which is also absent here; the prompt
		// must still close.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(prompt.isShowing());
	}
}
