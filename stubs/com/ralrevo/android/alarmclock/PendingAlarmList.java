/*
 * This project's replacement of the embedded alarm-clock component (its code can't be had).
 * PendingAlarmList is a snapshot of the stored alarms: the enabled one that rings first.
 */
package com.ralrevo.android.alarmclock;

public final class PendingAlarmList {
	private Long nextId;
	private long nextMillis;

	public PendingAlarmList(DbAccessor db) {
		for (AlarmInfo info : db.readAlarms()) {
			long at = info.nextFire();
			if (info.enabled() && (nextId == null || at < nextMillis)) {
				nextId = info.getAlarmId();
				nextMillis = at;
			}
		}
	}

	/** The next alarm's time, or null when none is pending. */
	public AlarmTime nextAlarmTime() {
		return nextId == null ? null : AlarmTime.fromMillis(nextMillis);
	}

	public Long nextAlarmId() {
		return nextId;
	}
}
