/*
 * This project's replacement of the embedded alarm-clock component (its code can't be had).
 * AlarmClockServiceBinder binds AlarmClockService and schedules alarms. Each call takes effect in this
 * process before it returns, bound or not, so the next PendingAlarmList already sees it.
 */
package com.ralrevo.android.alarmclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public final class AlarmClockServiceBinder {
	/** What the bound service offers. */
	public interface Clock {
		void scheduleAlarm(long alarmId) throws RemoteException;

		void unscheduleAlarm(long alarmId) throws RemoteException;
	}

	private final Context context;
	private volatile Clock clock;
	private boolean bound;
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			clock = service instanceof Clock ? (Clock) service : null;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			clock = null;
		}
	};

	public AlarmClockServiceBinder(Context context) {
		this.context = context.getApplicationContext();
	}

	public synchronized void bind() {
		if (!bound)
			bound = context.bindService(new Intent(context, AlarmClockService.class), connection,
					Context.BIND_AUTO_CREATE);
	}

	/** Unbinds; every call has already taken effect, so there is nothing to wait for. */
	public synchronized void unbindWait() {
		if (bound) {
			bound = false;
			clock = null;
			try {
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
				// not bound any more
			}
		}
	}

	/** The bound service, or null while not connected. */
	public Clock clock() {
		return clock;
	}

	public void scheduleAlarm(long alarmId) {
		AlarmClockService.schedule(context, alarmId);
	}

	public void unscheduleAlarm(long alarmId) {
		AlarmClockService.unschedule(context, alarmId);
	}

	/** Rings the alarm that many seconds from now instead of at its time. */
	public void scheduleAlarmSecondsFromNow(long alarmId, int seconds) {
		AlarmClockService.scheduleAt(context, alarmId, System.currentTimeMillis() + seconds * 1000L);
	}
}
