/*
 * This project's replacement of the embedded alarm-clock component (its code can't be had).
 * AlarmInfo is one stored alarm: its row id, time of day, on/off state and name. Alarms are one-shot.
 */
package com.ralrevo.android.alarmclock;

public final class AlarmInfo {
	private long alarmId = -1;
	private AlarmTime time;
	private boolean enabled;
	private final String name;
	/** Absolute time an armed alarm rings at when snoozed or moved, else 0. */
	long fireAt;

	public AlarmInfo(AlarmTime time, boolean enabled, String name) {
		this.time = time;
		this.enabled = enabled;
		this.name = name;
	}

	public long getAlarmId() {
		return alarmId;
	}

	void setAlarmId(long alarmId) {
		this.alarmId = alarmId;
	}

	public AlarmTime getTime() {
		return time;
	}

	public void setTime(AlarmTime time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public boolean enabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** When the alarm rings next: its moved time if still ahead, else its time of day. */
	long nextFire() {
		return fireAt > System.currentTimeMillis() ? fireAt : time.calendar().getTimeInMillis();
	}
}
