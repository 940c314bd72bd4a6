/*
 * Handles an alarm-setting intent carrying android.provider.AlarmClock extras. Without extras or
 * an hour it just opens ActivityAlarmClock; otherwise onCreate turns the hour and minute into a
 * time and hands it to makeAlarm. makeAlarm starts and binds AlarmClockService and scans the alarm
 * database for an alarm with the same name, which it retimes, or one less than a minute off, which
 * it keeps as is. When neither exists it adds a new alarm, then schedules each found or added
 * alarm through the binder and shows a toast. A message containing "go to sleep", while
 * Functions.isAwake holds, also switches on sleep-tracking preferences and sends an ACTION_RUN
 * intent to this package with the "Sleep" extra.
 */
package com.quavoto.sleepbot.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.AlarmClock;
import android.widget.Toast;

import com.ralrevo.android.alarmclock.ActivityAlarmClock;
import com.ralrevo.android.alarmclock.AlarmClockService;
import com.ralrevo.android.alarmclock.AlarmClockServiceBinder;
import com.ralrevo.android.alarmclock.AlarmInfo;
import com.ralrevo.android.alarmclock.AlarmTime;
import com.ralrevo.android.alarmclock.DbAccessor;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.SleepBotApplication;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SetAlarmActivity extends Activity {
	/**
	 * Lower-case phrases matched with contains() against the lower-cased EXTRA_MESSAGE; the last
	 * three each switch on one preference.
	 */
	private static final String GO_TO_SLEEP = "go to sleep";
	private static final String ALARM = "smart alarm";
	private static final String SOUND = "sound";
	private static final String MOVEMENT = "movement";

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			startActivity(new Intent(this, ActivityAlarmClock.class));
			finish();
		} else {
			Calendar calendar = Calendar.getInstance();
			// -1 marks a missing hour and sends the flow back to the alarm list further down; a
			// missing minute just means :00.
			int hour = extras.getInt(AlarmClock.EXTRA_HOUR, -1);
			int minute = extras.getInt(AlarmClock.EXTRA_MINUTES, 0);
			if (hour != -1) {
				int cHour = calendar.get(Calendar.HOUR_OF_DAY);
				int cMinute = calendar.get(Calendar.MINUTE);
				if (cHour < hour || (cHour == hour && cMinute <= cMinute)) {
					calendar.add(Calendar.DATE, 1);
				}
				// Only hour, minute and second of this calendar reach makeAlarm, which builds an
				// AlarmTime from those fields alone, so the day shift above does not change what
				// is stored.
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, 0);
			}
			String message = extras.getString(AlarmClock.EXTRA_MESSAGE);
			boolean skipUI = extras.getBoolean(AlarmClock.EXTRA_SKIP_UI, false);
			SLog.d("Got alarm intent {} {} {} {}", String.valueOf(hour), String.valueOf(minute),
					message, String.valueOf(skipUI));
			if (hour == -1) {
				startActivity(new Intent(this, ActivityAlarmClock.class));
				finish();
			} else {
				// The alarm is made before the message check, so a "go to sleep" message still
				// creates or retimes an alarm.
				makeAlarm(calendar, message);
				if (message != null) {
					message = message.toLowerCase(Locale.US);
					// Example: "Go to sleep with smart alarm and sound" lowers to text containing
					// "go to sleep", "smart alarm" and "sound", which turns on smart alarm and
					// voice recording but not movement.
					if (message.contains(GO_TO_SLEEP) && Functions.isAwake(this)) {
						if (message.contains(ALARM))
							Preferences.setSmartAlarm(this, true);
						if (message.contains(SOUND))
							Preferences.setRecordVoice(this, true);
						if (message.contains(MOVEMENT))
							Preferences.setRecordMovement(this, true);
						startActivity(new Intent(Intent.ACTION_RUN).setPackage(getPackageName())
								.putExtra("Sleep", true)
								.putExtra("debug", "alarm1"));
						finish();
						// Returning here skips the skipUI branch, so the sleep intent replaces the
						// alarm list screen.
						return;
					}
				}
				if (skipUI) {
					finish();
				} else {
					startActivity(new Intent(this, ActivityAlarmClock.class));
					finish();
				}
			}
		}
	}

	// try to find an existing matching alarm, or create a new one
	private boolean makeAlarm(Calendar calendar, String message) {
		if (!AlarmClockService.isRunning) {
			startService(new Intent(this, AlarmClockService.class));
		}
		// The binder is kept in the field so unbindWait can release it on the read-failure path
		// and at the end.
		service = new AlarmClockServiceBinder(this.getApplicationContext());
		service.bind();
		AlarmTime time = new AlarmTime(calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
		DbAccessor alarm_db = SleepBotApplication.getAlarmDb(this.getApplication());
		List<Long> alarms = alarm_db.getAllAlarms();
		// A value of true means the alarm's name equals the message and it must be moved to the
		// new time; false means it is only scheduled as it stands.
		HashMap<AlarmInfo, Boolean> qualified_alarms = new HashMap<AlarmInfo, Boolean>();
		for (Long alarmId : alarms) {
			try {
				AlarmInfo alarm = alarm_db.readAlarmInfo(alarmId.longValue());
				// A null or empty message never matches by name, so unnamed requests can only
				// reuse an existing alarm through the time check below.
				if (message != null && message.length() > 0
						&& message.equals(alarm.getName())) {
					// found a matching alarm - modify it to the new time
					qualified_alarms.put(alarm, true);
					continue;
				}
				// otherwise, check that we aren't creating anything similar
				long diff = alarm.getTime().timeUntil() - time.timeUntil();
				// An alarm whose timeUntil differs from the new time's by under 1000*60 counts as
				// the same alarm, so a repeated request does not add a duplicate.
				if (Math.abs(diff) < 1000 * 60) {
					qualified_alarms.put(alarm, false);
					continue;
				}
			} catch (Exception e) {
				SLog.e("Something went wrong.", e);
				// Any read failure aborts without creating or scheduling anything and unbinds the
				// service.
				service.unbindWait();
				return false;
			}
		}
		if (qualified_alarms.isEmpty()) {
			// need to create a new alarm entry
			AlarmInfo alarm = new AlarmInfo(time, true, message);
			// If addAlarm returns false the map stays empty and the loops below schedule nothing.
			if (alarm_db.addAlarm(alarm)) {
				qualified_alarms.put(alarm, false);
			}
		}
		// adjust alarm times
		Iterator<AlarmInfo> alarm_i = qualified_alarms.keySet().iterator();
		while (alarm_i.hasNext()) {
			AlarmInfo alarm = alarm_i.next();
			// Only name matches are rewritten in the database; near-duplicates keep their stored
			// time.
			if (qualified_alarms.get(alarm)) {
				alarm.setTime(time);
				alarm_db.writeAlarmInfo(alarm.getAlarmId(), alarm);
			}
		}
		// schedule all
		alarm_i = qualified_alarms.keySet().iterator();
		while (alarm_i.hasNext()) {
			AlarmInfo alarm = alarm_i.next();
			try {
				SLog.d("scheduled alarm!");
				// Scheduling goes through the bound clock when the binder has one, otherwise
				// through the binder's own scheduleAlarm.
				if (service.clock() != null) {
					service.clock().scheduleAlarm(alarm.getAlarmId());
				} else {
					service.scheduleAlarm(alarm.getAlarmId());
				}
			} catch (RemoteException e) {
				SLog.e("Something went wrong.", e);
				return false;
			}
		}
		service.unbindWait();
		Toast.makeText(
				this,
				getString(R.string.alarm_scheduled) + ": "
						+ time.localizedString(this.getApplicationContext()) + " ("
						+ time.timeUntilString(this.getApplicationContext()) + ")",
				Toast.LENGTH_LONG).show();
		return true;
	}

	private AlarmClockServiceBinder service;
}
