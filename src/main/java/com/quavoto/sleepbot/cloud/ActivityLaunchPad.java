/*
 * Lets cloud sync run only with a valid session. onCreate loads the saved session into an account
 * object. If the session is not valid, it launches ActivityAuth for a result. Otherwise, or once
 * login returns RESULT_GOOD, init runs. init loads the session again, registers for push messages
 * when no registration id is stored, and starts ActivitySync. The sync result is shown in a toast,
 * and then this activity finishes.
 */
package com.quavoto.sleepbot.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.models.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityLaunchPad extends Activity {
	TextView last_sync;
	SleepBotAccount acc;
	Handler mHandler = new Handler();
	private static final int REQUEST_AUTH = 0, REQUEST_SYNC = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The account has no listener or dismiss runnable; here it just holds the restored session
		// for the validity check.
		acc = new SleepBotAccount(this, mHandler, ActivityAuth.METHOD_LOGIN, null, null);
		SleepBotSessionStore.restore(acc, this);
		if (!acc.isSessionValid()) {
			Intent i = new Intent(this,ActivityAuth.class);
			startActivityForResult(i, REQUEST_AUTH);
		}	else {
			init();
		}
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		// Any login result other than RESULT_GOOD closes the launch pad, including the
		// RESULT_CANCELED that ActivityAuth.finish sets when login did not succeed.
		if(request == REQUEST_AUTH) {
			if(result == ActivityAuth.RESULT_GOOD) {
				init();
			} else {
				finish();
			}
		 }
		 if(request == REQUEST_SYNC) {
			if(result == ActivityAuth.RESULT_GOOD) {
				Toast.makeText(this.getApplicationContext(), this.getString(R.string.sync_good), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this.getApplicationContext(), this.getString(R.string.sync_bad), Toast.LENGTH_SHORT).show();
			}
			finish();
		 }
	}
	public void refresh() {
		long last = Preferences.getLastSyncTime(this);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// A stored time of 0 shows as Never; any other value is formatted as local date and time.
		last_sync.setText("Last Sync : " + (last == 0 ? "Never" : dateFormat.format(new Date(last))));
	}

	private void init() {
		// The session is read again because init can run after an ActivityAuth login that came
		// later than onCreate's first restore.
		SleepBotSessionStore.restore(acc, this);
		if(C2DMessaging.getRegistrationId(this).equals("")) {
			C2DMessaging.register(this, "node2dm@service-host.example");
		}
		synchronize(null);
	}

	public void synchronize(View v) {
		Intent i = new Intent(this, ActivitySync.class);
		startActivityForResult(i, REQUEST_SYNC);
	}
}
