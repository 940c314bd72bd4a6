/*
 * Runs a cloud sync in SyncService while keeping the user on a progress screen, then reports the
 * outcome to its caller. onCreate exits at once without wifi network access. Otherwise it may
 * clear the last sync time to force a full sync, shows a progress dialog unless asked to hide it,
 * keeps the screen on, and starts the service. A receiver registered from onResume to onPause
 * waits for the completion broadcast and closes the activity. finish turns the outcome into
 * RESULT_GOOD or RESULT_CANCELED.
 */
package com.quavoto.sleepbot.cloud;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.helpers.async.activities.sleepbot.TrackedTaskManagedDatabaseActivity;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.services.SyncService;
import com.quavoto.sleepbot.utils.AppUtils;

public class ActivitySync extends TrackedTaskManagedDatabaseActivity {
	public static final String EXTRA_HIDE_PD = "hidepd";
	public static final String EXTRA_FORCE_FULL = "force_full";
	private ProgressDialog pd;
	private SyncCompleteReceiver ls;
	private boolean isGood, canBack;
	private static final IntentFilter onCompleteFilter = new IntentFilter("broadcast_sync_complete");
	public class SyncCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Boolean.parseBoolean gives true only for "true" in any case; a missing or other
			// value counts as failure.
			String data = intent.getExtras().getString("broadcast_sync_complete_result");
			boolean result = Boolean.parseBoolean(data);
			if (result) {
				isGood = true;
				// finish is called on success before dismissing; on failure the dismiss listener
				// finishes instead, or finish below when the dialog is not showing, so both paths
				// close the activity.
				finish();
			}
			if (pd != null && pd.isShowing()) {
				try {
					// Swapping in this listener makes finish run only after the dialog has closed.
					pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
					pd.dismiss();
				} catch(Exception e) { }
			} else {
				finish();
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isGood = false;
		if (!AppUtils.hasNetworkAccess(this, true)) { 
			Toast.makeText(this.getApplicationContext(), R.string.network_access_required, Toast.LENGTH_LONG).show();
			finish();
		} else {
			if (getIntent().getBooleanExtra(ActivitySync.EXTRA_FORCE_FULL, false)) {
				// Writing 0 as the last sync time is how a full sync is requested.
				Preferences.setLastSynchTime(this, 0);
			}
			pd = new ProgressDialog(this);
			// Cancelling finishes with RESULT_CANCELED, but the started service keeps syncing in
			// the background.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(ActivitySync.this, R.string.finish_in_background, Toast.LENGTH_SHORT).show();
					finish();
				}
			});
			pd.setMessage(getString(R.string.sync_in_progress));
			ls = new SyncCompleteReceiver();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (!getIntent().getBooleanExtra(EXTRA_HIDE_PD, false))
				pd.show();
			canBack = false;
			startService(new Intent(this,SyncService.class).setAction("action_mode_activity_sync"));
			setContentView(R.layout.loading);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only while resumed, so a completion broadcast sent while
		// paused is not received here.
		registerReceiver(ls, onCompleteFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(ls);
	}

	public void finish() {
		setResult(isGood ? ActivityAuth.RESULT_GOOD : RESULT_CANCELED);
		super.finish();
	}

	public boolean onKeyDown(int keyCode, final KeyEvent event) {
		// While canBack is false, a first Back or Home press is consumed; repeated presses pass
		// through.
		if((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) && event.getRepeatCount() == 0 && !canBack) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
