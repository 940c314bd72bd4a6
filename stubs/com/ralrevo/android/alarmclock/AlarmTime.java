/*
 * This project's replacement of the embedded alarm-clock component (its code can't be had).
 * AlarmTime is a time of day (hour, minute, second) that rings at its next occurrence from now.
 */
package com.ralrevo.android.alarmclock;

import java.util.Calendar;
import java.util.Date;

import android.content.Context;
import android.text.format.DateFormat;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.models.Preferences;

public final class AlarmTime {
	private final int hour;
	private final int minute;
	private final int second;

	public AlarmTime(int hourOfDay, int minute, int second) {
		this.hour = hourOfDay;
		this.minute = minute;
		this.second = second;
	}

	static AlarmTime fromMillis(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return new AlarmTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	int hour() {
		return hour;
	}

	int minute() {
		return minute;
	}

	int second() {
		return second;
	}

	/** A new Calendar at the next occurrence after now: today, else tomorrow. */
	public Calendar calendar() {
		Calendar now = Calendar.getInstance();
		Calendar c = (Calendar) now.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		c.set(Calendar.MILLISECOND, 0);
		if (!c.after(now))
			c.add(Calendar.DATE, 1);
		return c;
	}

	public long timeUntil() {
		return calendar().getTimeInMillis() - System.currentTimeMillis();
	}

	public String localizedString(Context context) {
		return localizeString(context, calendar().getTimeInMillis());
	}

	public static String localizeString(Context context, long millis) {
		return DateFormat.getTimeFormat(context).format(new Date(millis));
	}

	/** For example "8 hours 12 minutes", rounded up to the minute. */
	public String timeUntilString(Context context) {
		long minutes = (timeUntil() + 59999) / 60000;
		int h = (int) (minutes / 60);
		int m = (int) (minutes % 60);
		String text = h == 0 ? "" : context.getString(h == 1 ? R.string.hour : R.string.hours, h);
		if (m != 0 || h == 0)
			text += (h == 0 ? "" : " ") + context.getString(m == 1 ? R.string.minute : R.string.minutes, m);
		return text;
	}

	/** Start of the smart-alarm window: this alarm less the smart-alarm interval. */
	public AlarmTime earlyAlarmTime(Context context) {
		Calendar c = calendar();
		c.add(Calendar.MINUTE, -Preferences.getSmartAlarmInterval(context));
		return fromMillis(c.getTimeInMillis());
	}
}
