/*
 * Runs on an IntentService worker thread and turns each incoming intent into sleep or wake side
 * effects and a cloud synchronization. onHandleIntent picks a path by action: the push-message and
 * activity paths build a Synchronizer directly, while any other action goes through handleNormal,
 * which first updates widgets, broadcasts and analytics for sleep or wake and then optionally
 * syncs. Sync work goes through execCloudTask, which runs a SynchronizerRunnable synchronously
 * after waiting for network access. The service passes itself to each Synchronizer and serves
 * database helpers through getDatabaseHelper and reOpenDatabaseHelper, releasing them in
 * onDestroy.
 */
package com.quavoto.sleepbot.services;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.api.BroadcastAPI;
import com.quavoto.sleepbot.cloud.Synchronizer;
import com.quavoto.sleepbot.db.DatabaseHelper;
import com.quavoto.sleepbot.models.Behaviors;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.AppUtils;
import com.quavoto.sleepbot.utils.FlurryUtil;
import com.quavoto.sleepbot.utils.SLog;
import com.quavoto.sleepbot.widget.SleepBotWidget;

public class SyncService extends IntentService implements DatabaseOpener {
	public static final String BROADCAST_SYNC_COMPLETE = "broadcast_sync_complete";
	public static final String BROADCAST_SYNC_COMPLETE_RESULT = "broadcast_sync_complete_result";
	public static final String INTENT_UPDATE_WIDGETS = "update_widgets";
	public static final String INTERNAL_STATE_CHANGE = "com.mysleepbot.internal.state_change";
	

	public static final String ACTION_MODE_C2DM = "action_mode_c2dm";
	public static final String ACTION_MODE_ACTIVITY_SYNC = "action_mode_activity_sync";
	public static final String INTENT_SYNC_MODE = "mode";
	public static final String INTENT_CHECK_LIMIT = "limit_check";
	public static final String INTENT_SIMPLE_MODE = "simple_mode";
	public static final String INTENT_SOURCE = "debug_source";	
	public static final String INTENT_AWAKE = "flurry_awake";
	public static final String INTENT_AWAKE_TIME = "awake_time";
	public static final String INTENT_INSERTED_HOUR_ID = "inserted_hour_id";
	public static final String INTENT_SLEEP = "flurry_sleep";
	public static final String INTENT_SYNC_CLOUD = "sync_cloud";
	public static final String INTENT_NOTIFY_ACTION = "broadcastapi";
	public static final String INTENT_IS_AUTO = "flurry_isAuto";
	public static final String INTENT_CHANGE_BEHAVIOR = "change_behavior";
	public static final String INTENT_IS_API = "flurry_isApi";
	public static final String INTENT_FLURRY_IS_VALID = "flurry_isValid";
	public static final String INTENT_FLURRY_IS_WIDGET = "flurry_isWidget";
	public static final String INTENT_SLEEP_TIME = "sleep_time";
	
	public static final String EXTRA_C2DM_MODE = "extra_c2dm_mode";
	public static final String EXTRA_C2DM_MODE_SYNC = "c2dm_sync";
	public static final String EXTRA_C2DM_MODE_REGISTER= "c2dm_onRegister";
	public static final String EXTRA_C2DM_MODE_UNREGISTER = "c2dm_unRegister";
		
	/**
	 * Created when the service is constructed, which Android does on the main thread, so this
	 * Handler posts to the main looper; it is handed to Behaviors.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Shared, reference-counted helper from OpenHelperManager, obtained lazily by
	 * getDatabaseHelper and released in onDestroy or reOpenDatabaseHelper.
	 */
	private DatabaseHelper databaseHelper = null;
	/**
	 * Private helper built by reOpenDatabaseHelper; when set it takes precedence over
	 * databaseHelper and is closed rather than released.
	 */
	private DatabaseHelper newHelper = null;

	public SyncService() {
		// IntentService uses this name for its worker thread.
		super("SleepBot Cloud");
	}

	/**
	 * Intents are handled one at a time on the worker thread, so the sleeps and waits below also
	 * delay any intents queued behind this one; a null intent is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		SLog.d("started.");
		if (intent != null) {
			if (ACTION_MODE_C2DM.equals(intent.getAction())) {
				SLog.d("c2dm mode");
				handleC2DM(intent.getExtras());
			}else if (ACTION_MODE_ACTIVITY_SYNC.equals(intent.getAction())){
				SLog.d("manual mode");
				handleActivitySync();
			}
			else {
				SLog.d("normal mode");
				handleNormal(intent);
			}
			SLog.d("completed.");
		}
	}

	/**
	 * Sleep and awake extras are independent; if both are set, the sleep steps run before the
	 * awake steps. Each block optionally notifies other apps, records analytics, updates behaviors
	 * unless INTENT_CHANGE_BEHAVIOR is false, and always broadcasts to the sensor components.
	 */
	private void handleNormal(Intent intent) {

		Behaviors b = new Behaviors(this, mHandler, getApplication());
		
		if (intent.getBooleanExtra(INTENT_UPDATE_WIDGETS, false))
			SleepBotWidget.updateWidgets(this);

		if (intent.getBooleanExtra(INTENT_SLEEP, false)) {
			// if need to notify apps with broadcast
			if (intent.getBooleanExtra(INTENT_NOTIFY_ACTION, false))
				BroadcastAPI.sendActionBroadcast(this, true, intent.getLongExtra(INTENT_SLEEP_TIME, 0));
			
			//flurry sleep
			FlurryUtil.trackSleep(this,intent.getBooleanExtra(INTENT_FLURRY_IS_WIDGET, true),intent.getBooleanExtra(INTENT_IS_AUTO, false),intent.getLongExtra(INTENT_SLEEP_TIME, 0));
		
			if (intent.getBooleanExtra(INTENT_CHANGE_BEHAVIOR, true))				
				b.changeBehaviors(true, intent.getBooleanExtra(INTENT_IS_AUTO, false));
			
			b.sendBroadcastToSensorsComponents(true);
		}

		if (intent.getBooleanExtra(INTENT_AWAKE, false)) {

	
			if (intent.getBooleanExtra(INTENT_NOTIFY_ACTION, false))
				BroadcastAPI.notifyWakeUp(this, intent.getLongExtra(INTENT_AWAKE_TIME, 0), intent.getIntExtra(INTENT_INSERTED_HOUR_ID,-1));

			// The awake event is tracked with the sleep start from INTENT_SLEEP_TIME, defaulting
			// to 0, together with the validity flag.
			FlurryUtil.trackAwake(this, intent.getBooleanExtra(INTENT_FLURRY_IS_WIDGET, true), intent.getBooleanExtra(INTENT_IS_AUTO, false), intent.getLongExtra(INTENT_SLEEP_TIME, 0), intent.getBooleanExtra(INTENT_FLURRY_IS_VALID, true));

			if (intent.getBooleanExtra(INTENT_CHANGE_BEHAVIOR, true))
				b.changeBehaviors(false, intent.getBooleanExtra(INTENT_IS_AUTO, false));
		
			b.sendBroadcastToSensorsComponents(false);
		}
		// cloud sync
		if (intent.getBooleanExtra(INTENT_SYNC_CLOUD, true)) {
			// After a wake-up the sync waits, polling once a second, until neither recording
			// service is running; an interrupt is only logged and the polling continues.
			if (intent.getBooleanExtra(INTENT_AWAKE, false))
				while (areRecordingsOn()) {
					SLog.d("Waiting for recording services to settle.");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						SLog.e("Something has went wrong.", e);
					}
				}

			// Mode falls back to the stored cloud update preference, limit check and simple mode
			// default to true, and the source extra is appended to the label, giving
			// "SyncService-null" when absent; notify is false, so no result is broadcast.
			execCloudTask(new Synchronizer(this, intent.getIntExtra(INTENT_SYNC_MODE, Preferences.getCloudUpdateSettingMode(this)), intent.getBooleanExtra(INTENT_CHECK_LIMIT, true), intent.getBooleanExtra(INTENT_SIMPLE_MODE, true),
					"SyncService-"+ intent.getStringExtra(INTENT_SOURCE), this, getApplication()), false);
		}
	}
	
	/**
	 * Runs the sync on the calling worker thread. Silent syncs (notify false) first sleep five
	 * seconds; the activity-triggered sync, which reports its result, skips that delay.
	 */
	private void execCloudTask(Synchronizer s,boolean notify) {
		SynchronizerRunnable synchRun = new SynchronizerRunnable( s,notify);
		if (!notify) {
			try {
				SLog.d("Settling down for possible network problems.");
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				SLog.e("Something has went wrong.", e);
			}
		}
		synchRun.run();
	}
	/**
	 * Wraps a Synchronizer with network checks and, when notify is true, reports the outcome
	 * through a BROADCAST_SYNC_COMPLETE broadcast; hasStarted is true only while
	 * synchronizer.run() executes.
	 */
	public class SynchronizerRunnable implements Runnable {
		private Synchronizer synchronizer;
		private boolean notify = true;
		boolean hasStarted = false;



		public SynchronizerRunnable(Synchronizer synchronizer,
				 boolean notify) {
			super();
			this.synchronizer = synchronizer;
			this.notify = notify;
		}

		@Override
		public void run() {
			// Exponential backoff while there is no network: it sleeps 500, 1000, 2000, 4000, 8000
			// and 16000 ms, then delay becomes 32000, exceeds 24000 and the loop ends, so at most
			// 31.5 s pass before continuing with or without network. An interrupt returns without
			// syncing or broadcasting.
			long delay = 500;

			while (!AppUtils.hasNetworkAccess(SyncService.this, true)) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					return;
				}

				delay *= 2;
				if (delay > 24000)
					break;
			}

			// With the Wi-Fi-only preference set and no Wi-Fi, the sync is skipped, marked failed,
			// and the preference summary string is sent as the result.
			if (Preferences.syncOnlyOnWifi(SyncService.this)
					&& !AppUtils.hasWifiNetworkAccess(SyncService.this)) {
				synchronizer.setResult(false);
				SLog.d("Wifi is not on, let's please not sync.");
				broadcastResult(getString(R.string.pref_sync_wifi_only_summary));
			} else {
				hasStarted = true;
				synchronizer.run();
				hasStarted = false;

				// The result extra is either the synchronizer's error text or the string "true" on
				// success.
				if (!synchronizer.getResult())
					broadcastResult(synchronizer.getError());
				else
					broadcastResult(Boolean.TRUE.toString());
			}
		}

		private void broadcastResult(String result) {			
			if (notify) {				
				SyncService.this.sendBroadcast(new Intent(BROADCAST_SYNC_COMPLETE)
						.putExtra(BROADCAST_SYNC_COMPLETE_RESULT, result));					
			}
		}
	}

	/**
	 * Triggered by ACTION_MODE_ACTIVITY_SYNC: uses the stored mode with limit checking on and
	 * simple mode off, and is the only path here that broadcasts its result.
	 */
	private void handleActivitySync() {
		execCloudTask(new Synchronizer(this, Preferences.getCloudUpdateSettingMode(this), true, false,"ActivitySync", this, getApplication()), true);
	}

	/**
	 * Chooses Synchronizer arguments from the push-message mode extra: sync and unregister use
	 * mode 3 with simple mode, register uses mode 1 without it, and limit checking is off in all
	 * three. A bundle without the mode key is only logged.
	 */
	private void handleC2DM(Bundle bundle) {

		if (bundle != null && bundle.containsKey(EXTRA_C2DM_MODE)) {

			String mode = bundle.getString(EXTRA_C2DM_MODE);
		
			Synchronizer s = null;
			if (EXTRA_C2DM_MODE_SYNC.equals(mode)) {
				s= new Synchronizer(this, 3, false, true, "onMessage", this,
						getApplication());
			}
			if (EXTRA_C2DM_MODE_REGISTER.equals(mode)) {
				s= new Synchronizer(this, 1, false, false, "onRegistered", this,
						getApplication());
			}
			if (EXTRA_C2DM_MODE_UNREGISTER.equals(mode)) {
				 s = new Synchronizer(this, 3, false, true, "onUnregistered", this,
						getApplication());
			}
			execCloudTask(s,false);
		} else {
			SLog.e("Missing mode");
		}
	}

	/**
	 * Releases whichever helpers are still held so neither the shared helper reference nor the
	 * private helper outlives the service.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		if (newHelper != null) {
			newHelper.close();
			newHelper = null;
		}
	}

	/**
	 * Returns the reopened private helper if one exists, otherwise acquires the shared helper once
	 * and reuses it on later calls.
	 */
	@Override
	public DatabaseHelper getDatabaseHelper() {
		if (newHelper != null)
			return newHelper;

		if (databaseHelper == null)
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		return databaseHelper;
	}

	/**
	 * Drops both current helpers before building a fresh DatabaseHelper, so later
	 * getDatabaseHelper calls return the new instance instead of the shared one.
	 */
	@Override
	public void reOpenDatabaseHelper() {
		if (newHelper != null) {
			newHelper.close();
			newHelper = null;
		}

		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}

		newHelper = new DatabaseHelper(this);
	}

	/**
	 * Scans every running service (MAX_VALUE lifts the list limit) and returns true as soon as a
	 * movement or voice recording service is found.
	 */
	private boolean areRecordingsOn() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (RecordMovementService.class.getName().equals(
					service.service.getClassName())
					|| RecordVoiceService.class.getName().equals(
							service.service.getClassName())) {
				return true;
			}
		}

		return false;
	}
}
