/*
 * Records accelerometer movement during sleep into an AccelRecord, keeps a rolling graph for a
 * bound client, and can pull the next pending alarm forward when movement is high shortly before
 * it. onStartCommand opens a record, registers the sensor, reads the pending alarms and schedules
 * a wake lock ten seconds later. Each sensor event goes through AccelListener, which fills temp,
 * folds each full window into graph_y and graph_x, saves the record about every ten minutes and
 * may trigger the alarm. The broadcast receiver takes wake locks and refreshes the sensor on
 * screen-off, and opens SensorsActivity on screen-on. onDestroy unbinds, drops queued tasks,
 * unregisters the sensor, saves the last record and releases locks.
 */
package com.quavoto.sleepbot.services;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.ralrevo.android.alarmclock.AlarmClockServiceBinder;
import com.ralrevo.android.alarmclock.AlarmInfo;
import com.ralrevo.android.alarmclock.AlarmTime;
import com.ralrevo.android.alarmclock.DbAccessor;
import com.ralrevo.android.alarmclock.PendingAlarmList;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.quavoto.sleepbot.SleepBotApplication;
import com.quavoto.sleepbot.activities.SensorsActivity;
import com.quavoto.sleepbot.db.AccelRecord;
import com.quavoto.sleepbot.db.DatabaseHelper;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.CrashUtils;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeoutException;

public class RecordMovementService extends OrmLiteBaseService<DatabaseHelper> {
	public static final String ACTION_STARTED = "com.mysleepbot.jdoe.sensors.movement.STARTED";
	public static final String ACTION_STOPPED = "com.mysleepbot.jdoe.sensors.movement.STOPED";
	public static final String ACTION_UPDATE = "com.mysleepbot.jdoe.sensors.movement.UPDATE";
	public static final String EXTRA_VALUE = "com.mysleepbot.jdoe.sensors.movement.EXTRA_VALUE";

	private final Handler handler = new Handler();
	private final IBinder mBinder = new RecordMovementBinder();
	private final Runnable mAcquireLockRunnable = new AcquireLockRunnable();
	private final Runnable refreshListener = new SensorRefreshRunnable();
	private final MovementServiceReceiver serviceReceiver = new MovementServiceReceiver();
	private final IntentFilter serviceFilters = new IntentFilter();

	/**
	 * Holds the wake lock from acquireLock; because acquireLock releases and clears before adding,
	 * the set holds at most one lock.
	 */
	private HashSet<PowerManager.WakeLock> screenLocks;

	private AccelRecord record;
	private PowerManager powerManager;
	private SensorManager sensorManager;
	private Sensor accelerometerSensor;
	private SensorsActivity.OnValueUpdateListener listener;
	private SensorEventListener accelerometerListener;
	private AlarmClockServiceBinder alarmService;

	/**
	 * Labels go on the graph at most every two minutes, and the ten-minute save is only checked
	 * when a label is placed.
	 */
	private long lastLabelTime;
	private boolean accelerometerPresent = false;
	private boolean isStarted;
	private boolean screenOff;
	private boolean triggerAlarm;
	private long lastSave;

	/**
	 * Both must be non-null for a movement alarm; they are refreshed at start and on every
	 * ALARM_CHANGED broadcast.
	 */
	private Long nextAlarmId;
	private AlarmTime nextAlarmTime;

	/* Movement sensor variables */
	private double SENSITIVITY_INDEX;
	private int MOVEMENT_MAX;
	private double MOVEMENT_THRESHOLD;
	public static final int MIN_DIFF = 175;
	public static final int TEMP_SIZE = 20;
	public static final int GRAPH_SIZE = 100;
	public static final int GRAPH_SIZE_MINUS_ONE = GRAPH_SIZE - 1;
	/**
	 * Becomes true the first time graph_i wraps, meaning every one of the GRAPH_SIZE slots holds
	 * data.
	 */
	public boolean hasOverFlow;
	private static final long AUTO_SAVE_INTERVAL = 10 * 60 * 1000;
	private static final int SENSOR_DELAY = SensorManager.SENSOR_DELAY_NORMAL;

	/* Counts the records saved while the user is awake */
	private int mMissed;

	/**
	 * temp_i is the next free slot in temp; graph_i is the last written slot in the graph ring,
	 * starting at -1 so the first write lands at 0.
	 */
	public int temp_i, graph_i;
	public final int[] temp = new int[TEMP_SIZE];
	public final float[] graph_y = new float[GRAPH_SIZE];
	public final String[] graph_x = new String[GRAPH_SIZE];
	private int interval;
	private SimpleDateFormat format;

	/**
	 * Only the filter is built here; the receiver is registered in onCreate and unregistered in
	 * onDestroy.
	 */
	public RecordMovementService() {
		this.serviceFilters.addAction(Intent.ACTION_SCREEN_ON);
		this.serviceFilters.addAction(Intent.ACTION_SCREEN_OFF);
		this.serviceFilters.addAction("com.ralrevo.android.alarmclock.ALARM_CHANGED");
	}

	@Override
	public IBinder onBind(Intent intent) {
		SLog.d("onBind");
		return mBinder;
	}

	/**
	 * Once set by reOpenDatabaseHelper, this helper replaces the base class helper for all later
	 * database calls.
	 */
	private DatabaseHelper newHelper = null;

	@Override
	public DatabaseHelper getHelper() {
		if (newHelper != null) {
			return newHelper;
		} else {
			return super.getHelper();
		}
	}

	/**
	 * Called from onStartCommand when the probe query throws IllegalStateException; closes any
	 * earlier replacement before making a new one.
	 */
	public void reOpenDatabaseHelper() {
		if (newHelper != null) {
			newHelper.close();
			newHelper = null;
		}
		newHelper = new DatabaseHelper(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.registerReceiver(this.serviceReceiver, this.serviceFilters);
		temp_i = 0;
		graph_i = -1;
		hasOverFlow = false;
		lastLabelTime = 0;
		screenLocks = new HashSet<>();
		// Minutes to milliseconds, e.g. a 30-minute setting gives 1,800,000.
		interval = Preferences.getSmartAlarmInterval(getApplicationContext()) * 1000 * 60;
		triggerAlarm = Preferences.useSmartAlarm(getApplicationContext());
		// The 12-hour pattern has no AM/PM marker, so labels like 07:30 are ambiguous in that
		// mode.
		format = new SimpleDateFormat(Preferences.getUse24(RecordMovementService.this) ? "HH:mm" : "hh:mm", Locale.US);
		// Built uninitialised: values are not added to the record and no alarm fires until a full
		// window completes after the record's start time.
		accelerometerListener = new AccelListener(false);

		this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		this.alarmService = new AlarmClockServiceBinder(getApplicationContext());
		this.alarmService.bind();
		this.isStarted = false;
		// When true, acquireLock takes a partial lock that keeps the CPU running without turning
		// the screen on.
		this.screenOff = Preferences.allowScreenOffTracking(RecordMovementService.this);
		this.powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Example: sensitivity 4 gives SENSITIVITY_INDEX 2.0, MOVEMENT_MAX 200 and
		// MOVEMENT_THRESHOLD 100.0.
		this.SENSITIVITY_INDEX = Preferences.getMovementSensitivity(getApplicationContext()) / 2.0;
		this.MOVEMENT_MAX = (int) (50.0 * Preferences.getMovementSensitivity(getApplicationContext()));
		this.MOVEMENT_THRESHOLD = MOVEMENT_MAX * 0.5;
		SLog.d("Movement Max: {}, Threshold: {}", MOVEMENT_MAX, MOVEMENT_THRESHOLD);
	}

	/**
	 * Clears accelerometerPresent, so a second call does nothing until registerSensor succeeds
	 * again.
	 */
	private void unregisterSensor() {
		if (accelerometerPresent) {
			sensorManager.unregisterListener(accelerometerListener);
			accelerometerPresent = false;
			SLog.d("sensor unregistered");
		}
	}

	/**
	 * Overwrites record without saving it, so callers must save the old one first, as saveRecord
	 * does.
	 */
	private synchronized void newRecord() {
		SLog.d("New movement entry.");
		record = new AccelRecord(RecordMovementService.this, getHelper().getAccelRecord(Preferences.getPunchToken(RecordMovementService.this)));
	}

	private synchronized void saveRecord(boolean createNew) {
		SLog.d("Save movement entry.");
		if (record != null) {
			getHelper().saveAccelRecord(record);
			record.release();
			record = null;
		}

		if (createNew) {
			newRecord();
		}
		// Every save made while the user is awake is counted; the fifth such save logs a
		// TimeoutException and stops the service.
		if (Functions.isAwake(this)) {
			mMissed++;
			if (mMissed > 4) {
				CrashUtils.logException("Movement should not be running at this time", new TimeoutException("Missed " + mMissed));
				stopSelf();
			}
		}
	}

	@Override
	public void onDestroy() {

		if (alarmService != null) {
			alarmService.unbindWait();
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			// The lock screen that a screen-on turned off comes back with the service's end.
			if (serviceReceiver.mKeyLock != null) {
				serviceReceiver.mKeyLock.reenableKeyguard();
			}
		}
		// Lock and sensor tasks still queued by the start or a screen-off would run after the end.
		handler.removeCallbacksAndMessages(null);

		unregisterSensor();

		// If the helper throws IllegalStateException the final record is left unsaved and shutdown
		// continues.
		try {
			saveRecord(false);
		} catch (IllegalStateException ignored) {
		}

		releaseLocks();

		SLog.d("onDestroy: {}", new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
		isStarted = false;
		super.onDestroy();
	}


	private synchronized void releaseLocks() {
		for (PowerManager.WakeLock lock : screenLocks) {
			if (lock.isHeld()) {
				SLog.d("Released a lock.");
				lock.release();
			}
		}
		screenLocks.clear();
	}

	@SuppressWarnings("deprecation")
	private synchronized void acquireLock() {
		try {
			// Release any locks prior to acquisition
			releaseLocks();
			// A dim screen lock that wakes the screen and keeps it on briefly after release;
			// screenOff swaps it for a CPU-only lock.
			int lock = PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE;
			if (screenOff) {
				lock = PowerManager.PARTIAL_WAKE_LOCK;
			}
			// A random suffix from 0 to 999 is added to the tag.
			final PowerManager.WakeLock mScreenLock = powerManager.newWakeLock(lock,
					RecordMovementService.class.getName() + random.nextInt(1000));
			screenLocks.add(mScreenLock);
			SLog.d("Lock acquired. Locks: " + "screenLocks" + ", Screen Off: " + screenOff);
			// Acquired with no timeout, so it stays held until releaseLocks; a SecurityException
			// leaves the set empty.
			mScreenLock.acquire();
		} catch (SecurityException ignored) {
		}
	}

	private Random random = new Random();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SLog.d("onStartCommand");
		// The service is sticky, so repeated or restarted commands skip setup once isStarted is
		// true.
		if (!isStarted) {
			isStarted = true;
			try {
				// A probe query; an IllegalStateException here means the helper must be reopened
				// before newRecord uses it.
				getHelper().getAccelRecord(0);
			} catch (IllegalStateException e) {
				reOpenDatabaseHelper();
			}

			newRecord();
			registerSensor();

			refreshAlarms();
			lastSave = System.currentTimeMillis();
			handler.postDelayed(mAcquireLockRunnable, 10000);
		}
		return START_STICKY;

	}

	/**
	 * Uses the first accelerometer listed; if there is none, or registration fails, the service
	 * stops itself.
	 */
	private void registerSensor() {
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensorList.size() > 0) {
			accelerometerPresent = true;
			accelerometerSensor = sensorList.get(0);
		} else {
			accelerometerPresent = false;
			SLog.d("Stopped because sensor is not present.");
			stopSelf();
		}
		if (accelerometerPresent) {
			boolean registered = sensorManager.registerListener(accelerometerListener, this.accelerometerSensor, SENSOR_DELAY);
			if (!registered) {
				accelerometerPresent = false;
				SLog.d("Stopped because sensor failed to registered.");
				stopSelf();
			} else {
				SLog.d("sensor registered");
			}
		}
	}


	private void refreshAlarms() {
		PendingAlarmList alarms = Functions.getPendingAlarms(this, getApplication());
		nextAlarmId = alarms.nextAlarmId();
		nextAlarmTime = alarms.nextAlarmTime();
	}

	public class RecordMovementBinder extends Binder {
		public RecordMovementService getService() {
			return RecordMovementService.this;
		}
	}

	public SensorsActivity.OnValueUpdateListener getListener() {
		return listener;
	}

	public void setListener(SensorsActivity.OnValueUpdateListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		SLog.d("Unbinded..");
		this.listener = null;
		return false;
	}

	public class AcquireLockRunnable implements Runnable {
		@Override
		public void run() {
			acquireLock();
			SLog.d("Acquire screenLock from RecordMovementService");
		}
	}

	/**
	 * Posted one second after screen-off to re-register the accelerometer listener.
	 */
	public class SensorRefreshRunnable implements Runnable {

		@Override
		public void run() {
			SLog.d("Refreshing sensor.");
			unregisterSensor();
			registerSensor();
		}

	}

	private final class MovementServiceReceiver extends BroadcastReceiver {
		private KeyguardManager mKeyGuard;
		private KeyguardManager.KeyguardLock mKeyLock;

		private KeyguardManager getKeyGuard() {
			if (mKeyGuard == null) {
				mKeyGuard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			}
			return mKeyGuard;
		}

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ralrevo.android.alarmclock.ALARM_CHANGED".equals(action)) {
				refreshAlarms();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				SLog.d("Screen turned off");
				// Screen-off: take a lock now, take a fresh one after 20 s, and re-register the
				// sensor after 1 s.
				acquireLock();
				handler.postDelayed(mAcquireLockRunnable, 20000);
				handler.postDelayed(refreshListener, 1000);
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				SLog.d("Screen turned on.");
				// The pending 20 s lock is cancelled; the rest only runs while the service holds a
				// lock.
				handler.removeCallbacks(mAcquireLockRunnable);
				if (screenLocks.size() > 0) {
					if (!Preferences.useKeyGuard(RecordMovementService.this)) {
						// the "no lock screen" setting: disable the keyguard
						if (mKeyLock == null) {
							mKeyLock = getKeyGuard().newKeyguardLock(RecordMovementService.class.getName());
						}
						mKeyLock.disableKeyguard();
					}
					// SensorsActivity is opened only when no client is bound and no alarm screen
					// is showing; locks are released two seconds later either way.
					if (listener == null && !Preferences.isAlarmShowing(RecordMovementService.this)) {
						SLog.d("Trying to open SensorsActivity");
						Intent sensorsIntent = new Intent(RecordMovementService.this, SensorsActivity.class);
						sensorsIntent.putExtra("com.mysleepbot.sensors.START_SENSOR_ACTIVITY", true);
						sensorsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(sensorsIntent);
					} else {
						SLog.d("SensorsActivity should have been opened already or is alarm showing.");
					}
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							releaseLocks();
						}
					}, 2000);
				}
			}
		}

	}

	public class AccelListener implements SensorEventListener {
		private long lastTime, curTime, diffTime;
		private float x, y, z, lastX, lastY, lastZ;
		private boolean hasInitialized;
		private boolean hasTriggered;

		private AccelListener(boolean hasInitialized) {
			this.hasInitialized = hasInitialized;
			this.hasTriggered = false;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The first event only stamps the time; no value is computed from it.
			if (lastTime == 0) {
				lastTime = System.currentTimeMillis();
			} else {
				curTime = System.currentTimeMillis();
				diffTime = (curTime - lastTime);
				// Events under 175 ms after the last processed one are dropped without moving
				// lastTime.
				if (diffTime >= MIN_DIFF) {
					lastTime = curTime;
					x = event.values[0];
					y = event.values[1];
					z = event.values[2];
					// Change in the axis sum per millisecond times 10000, e.g. a change of 0.35
					// over 200 ms gives 17; the first processed event compares against zeros.
					int value = (int) (Math.abs(x + y + z - lastX - lastY
							- lastZ) / diffTime * 10000);
					lastX = x;
					lastY = y;
					lastZ = z;

					if (hasInitialized && record != null) {
						record.addValue((int) (value * SENSITIVITY_INDEX));
					}
					try {
						// A full window is consumed by the next processed event, whose own value
						// is not stored in temp.
						if (temp_i >= TEMP_SIZE) {
							temp_i = 0;
							int new_value = Integer.MIN_VALUE;
							for (int i = 0; i < TEMP_SIZE; i++) {
								// Picks the first value at or above MOVEMENT_MAX, else the
								// largest, e.g. with MOVEMENT_MAX 200 and temp 5, 250, 300 the
								// result is 250.
								if (temp[i] >= MOVEMENT_MAX) {
									new_value = temp[i];
									break;
								} else if (temp[i] > new_value) {
									new_value = temp[i];
								}
							}

							if (graph_i >= GRAPH_SIZE_MINUS_ONE) {
								graph_i = 0;
								hasOverFlow = true;
							} else {
								graph_i++;
							}
							graph_y[graph_i] = new_value;
							if (System.currentTimeMillis() - lastLabelTime > 2 * 60 * 1000) {
								graph_x[graph_i] = format.format(Calendar.getInstance().getTime());
								lastLabelTime = System.currentTimeMillis();
								// Save values every ten minutes
								if (System.currentTimeMillis() - lastSave > AUTO_SAVE_INTERVAL) {
									saveRecord(true);
									lastSave = System.currentTimeMillis();
								}
							} else {
								graph_x[graph_i] = "";
							}
							if (RecordMovementService.this.getListener() != null) {
								RecordMovementService.this.getListener().onValueUpdated(new_value);
							}

							// Only fires after initialisation, with the smart alarm on and a
							// window value above the threshold.
							if (hasInitialized && triggerAlarm && new_value > MOVEMENT_THRESHOLD) {
								triggerAlarm();
							}

							if (!hasInitialized && record != null && record.getStartTime() < System.currentTimeMillis()) {
								hasInitialized = true;
							}
						} else {
							temp[temp_i] = value;
							temp_i++;
						}
					} catch (Exception e) {
						SLog.e("Something has went wrong.", e);
					}

				}
			}
		}

		/**
		 * Fires at most once per listener: if the next alarm is within interval, its original time
		 * is stored and it is rescheduled two seconds from now.
		 */
		private void triggerAlarm() {
			SLog.d("Trying to trigger Alarm because of High Movements");
			if (nextAlarmId != null && nextAlarmTime != null && !hasTriggered) {
				if (nextAlarmTime.timeUntil() < interval) {
					AlarmInfo originalInfo = null;
					try {
						DbAccessor db = SleepBotApplication.getAlarmDb(getApplication());
						originalInfo = db.readAlarmInfo(nextAlarmId);
					} catch (Exception e) {
						SLog.e("Something has went wrong.", e);
					}
					// A failed read skips storing the original time, but the alarm is still
					// rescheduled.
					if (originalInfo != null)
						Preferences.setLastMovementAlarmInfo(getApplicationContext(), originalInfo.getTime().calendar().getTimeInMillis(), nextAlarmId, false, System.currentTimeMillis());
					hasTriggered = true;
					alarmService.scheduleAlarmSecondsFromNow(nextAlarmId, 2);
				}
			}
		}

	}
}
