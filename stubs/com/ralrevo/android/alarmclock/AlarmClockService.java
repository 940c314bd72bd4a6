/*
 * This project's replacement of the embedded alarm-clock component (its code can't be had).
 * AlarmClockService arms the stored alarms with AlarmManager, announces each change with the
 * ALARM_CHANGED broadcast, and shows the next alarm in a notification and on the lock screen.
 * Its AlarmReceiver opens the ringing screen when an alarm fires and re-arms after boot.
 */
package com.ralrevo.android.alarmclock;

import java.util.Arrays;
import java.util.HashMap;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.models.Preferences;

public class AlarmClockService extends Service {
	public static volatile boolean isRunning;
	static final String ACTION_ALARM_CHANGED = "com.ralrevo.android.alarmclock.ALARM_CHANGED";
	static final String ACTION_FIRE = "com.ralrevo.android.alarmclock.FIRE";
	static final String EXTRA_ID = "alarm_id";
	/** The "command" extra that refreshes the notification and lock screen text. */
	static final int COMMAND_REFRESH = 2;
	private static final int NOTIFICATION_ID = 0x414c41;
	private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

	/** The wake-up punch (RESET_MOVEMENT_ALARM) puts to rest an alarm the smart trigger moved. */
	private final BroadcastReceiver wakeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			resetMovementAlarm(context);
		}
	};

	private class LocalClock extends Binder implements AlarmClockServiceBinder.Clock {
		@Override
		public void scheduleAlarm(long alarmId) {
			schedule(AlarmClockService.this, alarmId);
		}

		@Override
		public void unscheduleAlarm(long alarmId) {
			unschedule(AlarmClockService.this, alarmId);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		IntentFilter filter = new IntentFilter("RESET_MOVEMENT_ALARM");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(wakeReceiver, filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(wakeReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(wakeReceiver);
		isRunning = false;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getIntExtra("command", 0) == COMMAND_REFRESH)
			refreshNotification(this);
		else
			rearmAll(this);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalClock();
	}

	/** Turns the alarm on at its next time of day. */
	static void schedule(Context context, long id) {
		AlarmInfo info = DbAccessor.shared(context).readAlarmInfo(id);
		if (info != null)
			scheduleAt(context, id, info.getTime().calendar().getTimeInMillis());
	}

	/** Turns the alarm on at an absolute time (snooze, smart trigger). */
	static void scheduleAt(Context context, long id, long millis) {
		if (DbAccessor.shared(context).setState(id, true, millis))
			arm(context, id, millis);
		changed(context);
	}

	static void unschedule(Context context, long id) {
		((AlarmManager) context.getSystemService(ALARM_SERVICE)).cancel(ringIntent(context, id));
		DbAccessor.shared(context).setState(id, false, 0);
		changed(context);
	}

	/** The alarm has rung and is dismissed: one-shot alarms turn off. */
	static void acknowledge(Context context, long id) {
		unschedule(context, id);
		resetMovementAlarm(context);
	}

	/** Once awake, an alarm the smart trigger moved is turned off and the move marked as handled. */
	static void resetMovementAlarm(Context context) {
		HashMap<String, Long> moved = Preferences.getLastMovementAlarmInfo(context);
		if (moved == null || moved.get("reset") != 0)
			return;
		AlarmInfo info = DbAccessor.shared(context).readAlarmInfo(moved.get("id"));
		if (info != null && info.enabled())
			unschedule(context, info.getAlarmId());
		Preferences.setLastMovementAlarmInfo(context, moved.get("time"), moved.get("id"), true, moved.get("setTime"));
	}

	static void rearmAll(Context context) {
		for (AlarmInfo info : DbAccessor.shared(context).readAlarms())
			if (info.enabled())
				arm(context, info.getAlarmId(), info.nextFire());
		refreshNotification(context);
	}

	private static PendingIntent ringIntent(Context context, long id) {
		Intent intent = new Intent(context, AlarmReceiver.class).setAction(ACTION_FIRE).putExtra(EXTRA_ID, id);
		return PendingIntent.getBroadcast(context, (int) id, intent, FLAGS);
	}

	private static PendingIntent listIntent(Context context) {
		return PendingIntent.getActivity(context, 0, new Intent(context, ActivityAlarmClock.class), FLAGS);
	}

	private static void arm(Context context, long id, long millis) {
		AlarmManager manager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		PendingIntent ring = ringIntent(context, id);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				manager.setAlarmClock(new AlarmManager.AlarmClockInfo(millis, listIntent(context)), ring);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				manager.setExact(AlarmManager.RTC_WAKEUP, millis, ring);
			else
				manager.set(AlarmManager.RTC_WAKEUP, millis, ring);
		} catch (SecurityException e) {
			// exact alarms not allowed: an inexact one still rings
			manager.set(AlarmManager.RTC_WAKEUP, millis, ring);
		}
	}

	private static void changed(Context context) {
		context.sendBroadcast(new Intent(ACTION_ALARM_CHANGED).setPackage(context.getPackageName()));
		refreshNotification(context);
	}

	/**
	 * NOTIFICATION_ICON (default on) shows the next alarm in an ongoing notification. LOCK_SCREEN,
	 * by its index in lock_screen_values (countdown, time, both, nothing, custom), sets the lock
	 * screen's next-alarm text; the custom text shows while an alarm is pending, or always if
	 * CUSTOM_LOCK_PERSISTENT.
	 */
	static void refreshNotification(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AlarmTime next = new PendingAlarmList(DbAccessor.shared(context)).nextAlarmTime();
		NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		if (next != null && prefs.getBoolean("NOTIFICATION_ICON", true)) {
			manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.alarmclock_notification)
					.setContentTitle(context.getString(R.string.next_alarm))
					.setContentText(next.localizedString(context)).setOngoing(true)
					.setContentIntent(listIntent(context)).getNotification());
		} else {
			manager.cancel(NOTIFICATION_ID);
		}
		int mode = Arrays.asList(context.getResources().getStringArray(R.array.lock_screen_values))
				.indexOf(prefs.getString("LOCK_SCREEN", ""));
		if (mode < 0)
			return;
		String text = "";
		if (mode == 4) {
			if (next != null || prefs.getBoolean("CUSTOM_LOCK_PERSISTENT", false))
				text = prefs.getString("CUSTOM_LOCK_SCREEN", "");
		} else if (next != null && mode == 0) {
			text = next.timeUntilString(context);
		} else if (next != null && mode == 1) {
			text = next.localizedString(context);
		} else if (next != null && mode == 2) {
			text = next.localizedString(context) + " (" + next.timeUntilString(context) + ")";
		}
		try {
			Settings.System.putString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, text);
		} catch (RuntimeException e) {
			// needs WRITE_SETTINGS, which newer systems do not grant
		}
	}

	/** Rings an alarm when AlarmManager fires it. */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_FIRE.equals(intent.getAction())) {
				((PowerManager) context.getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alarmclock:ring").acquire(10000);
				Preferences.setIsAlarmShowing(context, true);
				context.startActivity(new Intent(context, ActivityAlarmNotification.class)
						.putExtra(EXTRA_ID, intent.getLongExtra(EXTRA_ID, -1))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION));
			}
		}
	}
}
