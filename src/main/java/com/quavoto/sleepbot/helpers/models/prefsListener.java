package com.quavoto.sleepbot.helpers.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.detection.ScreenService;
import com.quavoto.sleepbot.models.Preferences;

/**
 * Preference changes of the older settings screen: with auto punch on, a change of the screen
 * detection starts the screen service, and a change of the idle limit also re-arms its punch alarm.
 */
public class prefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final Context context;

	public prefsListener(Context context) {
		this.context = context;
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// equals also accepts a null key and gives false.
		boolean detection = context.getString(R.string.pref_screen_detection).equals(key);
		boolean idle = context.getString(R.string.pref_idle_limit).equals(key);
		// Any non-zero auto punch mode counts as on; with mode 0 nothing is started.
		if ((detection || idle) && Preferences.getAutoPunchMode(context) != 0) {
			context.startService(new Intent(context, ScreenService.class));
			// Only an idle-limit change re-arms the alarm, with the new limit.
			if (idle)
				ScreenService.setPunchAlarm(context, Preferences.getIdleLimit(context));
		}
	}
}
