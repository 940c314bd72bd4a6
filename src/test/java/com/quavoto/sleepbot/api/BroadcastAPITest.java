/*
 * Checks that punches are announced as broadcasts only while the third-party security preference
 * allows it. The punch helper starts WidgetUpdater with a RUN intent. It then runs each
 * SyncService request that caused, with cloud sync turned off, on the service's own looper. The
 * counter then looks at every broadcast the application has sent.
 */
package com.quavoto.sleepbot.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.WidgetUpdater;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.services.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BroadcastAPITest {

	@Before
	public void freshPreferences() {
		Preferences.sPrefs = null;
	}

	/** Punches through the RUN intent and lets SyncService handle the punch (its cloud sync left out). */
	private static void punch(String mode) {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(WidgetUpdater.class, new Intent(Intent.ACTION_RUN).putExtra(mode, true)).setup();
		ShadowLooper.idleMainLooper();
		ShadowApplication shadow = Shadows.shadowOf(app);
		for (Intent i = shadow.getNextStartedService(); i != null; i = shadow.getNextStartedService())
			if (SyncService.class.getName().equals(i.getComponent().getClassName())) {
				IntentService service = Robolectric.buildService(SyncService.class, i.putExtra("sync_cloud", false))
						.create().startCommand(0, 1).get();
				// IntentService handles intents on a private looper kept in mServiceLooper; idling
				// it runs the work, and idling the main looper afterwards delivers what that work
				// posted back.
				Shadows.shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
				ShadowLooper.idleMainLooper();
			}
	}

	/**
	 * Counts broadcasts by action over everything sent since the test began, so counts add up
	 * across punches.
	 */
	private static int sent(String action) {
		int n = 0;
		for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				n++;
		return n;
	}

	@Test
	public void punchesBroadcastOnlyWhileIntegrationIsAllowed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		punch("Sleep");
		assertEquals(1, sent("com.quavoto.sleepbot.SLEEP"));

		// Turning the third-party preference off before waking should stop the AWAKE broadcast,
		// while SyncService still handles the punch.
		Preferences.getEditor(app).putBoolean(app.getString(R.string.pref_adv_security_third_party), false).commit();
		Thread.sleep(5);
		punch("Wake up");
		// SyncService handled the wake-up: it told the sensors to stop.
		assertEquals(1, sent("com.mysleepbot.sensors.END_SENSOR_ACTIVITY"));
		assertEquals(0, sent("com.quavoto.sleepbot.AWAKE"));
		// The single SLEEP broadcast is still the one sent before the preference changed.
		assertEquals(1, sent("com.quavoto.sleepbot.SLEEP"));
	}
}
