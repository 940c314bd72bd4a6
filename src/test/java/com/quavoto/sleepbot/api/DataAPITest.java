/*
 * Checks the data request that other apps send as an ordered "com.quavoto.sleepbot.DATA"
 * broadcast. Two entries are stored straight through HoursProvider: one ending an hour ago and one
 * thirty days old. The JSON left as the broadcast's result data must list only the recent one,
 * with its times as strings of milliseconds.
 */
package com.quavoto.sleepbot.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DataAPITest {

	private static final long HOUR = 3600000L;

	@Before
	public void freshPreferences() {
		Preferences.sPrefs = null;
	}

	private static void entry(Application app, long sleep, long awake) {
		ContentValues values = new ContentValues();
		values.put("sleep", sleep);
		values.put("awake", awake);
		app.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
	}

	@Test
	public void aDataRequestGetsTheEntriesOfTheLastPeriod() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// An eight-hour night that ended an hour ago.
		entry(app, now - 9 * HOUR, now - HOUR);
		// Thirty days back, so outside the last period the request asks for.
		entry(app, now - 30 * 24 * HOUR - 8 * HOUR, now - 30 * 24 * HOUR);
		Robolectric.buildActivity(MainFragmentActivity.class).setup();

		// A one-element array lets the anonymous receiver hand the answer out.
		final String[] answer = new String[1];
		// The receiver passed here runs last, after every other receiver of the ordered broadcast,
		// so getResultData holds the reply they left.
		app.sendOrderedBroadcast(new Intent("com.quavoto.sleepbot.DATA").putExtra("DATA", "LAST_PERIOD"), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						answer[0] = getResultData();
					}
				}, null, 0, null, null);
		// Delivers the broadcast, which Robolectric queues on the main looper.
		ShadowLooper.idleMainLooper();

		JSONObject json = new JSONObject(answer[0]);
		assertEquals(1, json.getInt("total"));
		JSONArray values = json.getJSONArray("values");
		assertEquals(String.valueOf(now - HOUR), values.getJSONObject(0).getString("awake"));
		assertEquals(String.valueOf(now - 9 * HOUR), values.getJSONObject(0).getString("sleep"));
	}
}
