/*
 * Holds one sleep entry as sleep and wake times in epoch milliseconds, and derives durations, day
 * keys and display text from them. Each time setter also refreshes the matching Date and HH:mm
 * text, so the three stay in step. Instances are built empty, from two times, or from a cursor row
 * read by fixed column positions. Date patterns come from Preferences through the Context given at
 * construction. The static date_format is shared by all records and is reassigned by every
 * constructor, so the most recent context's pattern applies to all of them.
 */
package com.quavoto.sleepbot.models;

import android.content.Context;
import android.database.Cursor;

import com.quavoto.sleepbot.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Single sleep record
 */
public class Record {

	/**
	 * Date format yyyyMMdd, no special chars
	 */
	public static final String GLOBAL_DATE_FORMAT = "yyyyMMdd";
	public static final String GRAPH_DATE_FORMAT = "yyyyMMddEE";
	public static final String FULL_DATE_FORMAT = "yyyyMMddHHmm";

	/**
	 * Static and shared by every instance; init overwrites it on each construction, while
	 * title_date_format is built once and then kept.
	 */
	private static SimpleDateFormat date_format;
	private static SimpleDateFormat time_format;
	private static SimpleDateFormat title_date_format;

	/**
	 * Locale.US keeps the yyyyMMdd key in ASCII digits, so day keys compare equally whatever the
	 * device locale.
	 */
	private static final SimpleDateFormat global_date_format = new SimpleDateFormat(GLOBAL_DATE_FORMAT, Locale.US);

	private static final SimpleDateFormat table_time_format = new SimpleDateFormat("HH:mm", Locale.US);
	private static final DecimalFormat hour_format = new DecimalFormat("#0.0");
	private String displayHour;
	private String displayDebt;
	public String displayDate;
	public int index;

	public Date sleep_date;
	public Date awake_date;
	protected String awake_Localtext;
	protected String sleep_Localtext;

	protected long sleep_time;
	protected long awake_time;
	protected long offset;
	protected String sleep_text;
	protected String awake_text;
	protected String note;
	protected int _id;
	protected Context context;
	protected int rating;
	protected boolean hasMovement;
	protected boolean hasVoice;
	private SimpleDateFormat short_date_format;

	/**
	 * The context must be assigned before getShortDateFormat runs, because that method reads the
	 * preference through it.
	 */
	private void init(Context c) {
		this.context = c;
		getShortDateFormat();
		date_format = getDateFormat(c);
		hasMovement = false;
		hasVoice = false;
	}

	public static SimpleDateFormat getTitleDateFormat(Context context) {
		// The context argument is not used; the pattern is fixed and only the month name follows
		// the default locale.
		return new SimpleDateFormat("MMMM d", Locale.getDefault());
	}

	public static SimpleDateFormat getDateFormat(Context context) {
		return new SimpleDateFormat(Preferences.getDateFormat(context), Locale.getDefault());
	}

	/**
	 * Lazily built per instance, but init already calls it, so it exists from construction onward.
	 */
	public SimpleDateFormat getShortDateFormat() {
		if (short_date_format == null)
			short_date_format = new SimpleDateFormat(Preferences.getShortDateFormat(context), Locale.getDefault());
		return short_date_format;
	}

	public SimpleDateFormat getTitleDateFormat() {
		if (title_date_format == null)
			title_date_format = getTitleDateFormat(context);
		return title_date_format;
	}

	public SimpleDateFormat getDateFormat() {
		if (date_format == null)
			date_format = getDateFormat(context);
		return date_format;
	}

	public Record(Context context) {
		init(context);
		setSleepTime(0L);
		setAwakeTime(0L);
	}

	public Record(Context context, long sleep_time, long awake_time) {
		init(context);
		setSleepTime(sleep_time);
		setAwakeTime(awake_time);
	}

	/**
	 * Column positions used: 0 id, 1 sleep, 2 awake, 3 note, 8 movement, 9 voice, 10 rating, 13
	 * offset; any positive movement or voice value counts as true.
	 */
	public Record(Context context, Cursor cursor) {
		init(context);
		setAwakeTime(cursor.getLong(2));
		setSleepTime(cursor.getLong(1));
		setNote(cursor.getString(3));
		setID(cursor.getInt(0));
		setRating(cursor.getInt(10));
		setOffset(cursor.getLong(13));
		setMovement(cursor.getInt(8) > 0);
		setVoice(cursor.getInt(9) > 0);
	}

	/**
	 * Zero or negative ratings are ignored and the previous value, 0 by default, is kept; the
	 * argument is returned, not the stored rating.
	 */
	public int setRating(int rating) {
		if (rating > 0)
			this.rating = rating;
		return rating;
	}

	public int getRating() {
		return this.rating;
	}

	/**
	 * A time of 0 still yields a Date and text for the epoch; sleep_text uses whatever formatter
	 * getTimeFormat holds at this moment.
	 */
	public long setSleepTime(long time) {
		this.sleep_time = time;
		this.sleep_date = new Date(time);
		this.sleep_text = getLocalString(sleep_date);
		return this.sleep_time;
	}

	public long setAwakeTime(long time) {
		this.awake_time = time;
		this.awake_date = new Date(time);
		this.awake_text = getLocalString(awake_date);
		return this.awake_time;
	}

	public long setOffset(long offset) {
		this.offset = offset;
		return offset;
	}

	private String getLocalString(Date time) {
		return getTimeFormat().format(time);
	}

	/**
	 * Keys the record by its wake day, so a night that ends after midnight is filed under the
	 * morning it ended.
	 */
	public String getCorrespondingDate() {
		return global_date_format.format(this.awake_date);
	}

	/**
	 * Returns -1 when either time is unset or the wake time comes first; for example 23:00 to
	 * 06:30 is 27,000,000 ms, divided by 3,600,000 gives 7.5.
	 */
	public double getDuration() {
		if (sleep_time == 0L || awake_time == 0L || awake_time < sleep_time)
			return -1.0d;
		return (awake_time - sleep_time) / 3600000d;
	}

	/**
	 * Cuts the decimal string to four characters without rounding: 7.2566 becomes "7.25", 10.5
	 * stays "10.5", and -1 becomes "-1.0".
	 */
	public String getDuration_formatted() {
		String temp = String.valueOf(getDuration());
		return temp.substring(0, Math.min(temp.length(), 4));
	}

	public String getDuration_text() {
		double duration = getDuration();
		int hour = (int) duration;
		// Rounds to the nearest minute, so 7.999 hours gives 60 minutes, carried into the hour.
		int min = (int) ((duration - hour) * 60 + .5);

		if (min == 60) {
			min = 0;
			hour++;
		}

		// The singular resource is chosen only for exactly 1; 0 and every other count use the
		// plural.
		int hour_t = hour != 1 ? R.string.hours : R.string.hour;
		int min_t = min != 1 ? R.string.minutes : R.string.minute;

		return (context.getString(hour_t, hour) + " " + context.getString(min_t, min));
	}

	/**
	 * Uses the same minute rounding and carry as getDuration_text, with fixed English units, for
	 * example "7h 30m".
	 */
	public String getDuration_text_h_m() {
		double duration = getDuration();
		int hour = (int) duration;
		int min = (int) ((duration - hour) * 60 + .5);
		if (min == 60) {
			min = 0;
			hour++;
		}
		return hour + "h " + min + "m";
	}

	public Record setID(int id) {
		this._id = id;
		return this;
	}

	public int getId() {
		return _id;
	}

	public String get_sleep_text() {
		return table_time_format.format(sleep_date);
	}

	public String get_awake_text() {
		return table_time_format.format(awake_date);
	}

	public Date get_sleep_date() {
		return sleep_date;
	}

	public Date get_awake_date() {
		return awake_date;
	}

	public long get_sleep_time() {
		return sleep_time;
	}

	public long get_awake_time() {
		return awake_time;
	}

	/**
	 * Converts to whole seconds since the epoch; integer division drops the milliseconds.
	 */
	public long get_sleep_time_x() {
		return this.sleep_time/1000;
	}

	public long get_awake_time_x() {
		return this.awake_time/1000;
	}

	public String get_short_awake_formatted() {
		return getShortDateFormat().format(awake_date);
	}

	public String get_awake_formatted() {
		// Reads the shared static date_format directly, so the result follows the pattern set by
		// the most recently constructed record.
		return date_format.format(awake_date);
	}

	public String get_sleep_formatted() {
		return date_format.format(sleep_date);
	}

	public String getNote() {
		return note != null ? note : "";
	}

	/**
	 * With a threshold of 10, a 12-character note becomes its first 7 characters plus "...", which
	 * is 10 in total; a note exactly 10 long is trimmed too, and a threshold below 3 gives just
	 * "...".
	 */
	public String getNote(int trim_threshold) {
		String note = getNote();
		int length = note.length();
		if (length >= trim_threshold)
			note = note.substring(0, Math.max(0, trim_threshold - 3)) + "...";
		return note;
	}

	public Record setNote(String note) {
		this.note = note;
		return this;
	}

	@Override
	public String toString() {
		String index_string = getCorrespondingDate();
		// From the yyyyMMdd key, characters 4 to 6 are the month and the rest the day, which gives
		// "MM/dd".
		String entry_date = index_string.substring(4, 6) + "/" + index_string.substring(6);
		return "Sleep Entry " + entry_date + " | " + get_sleep_text() + " ~ " + get_awake_text() + " (" + getDuration_text_h_m() + ")"
				+ (getNote().length() == 0 ? "" : "" + ",  " + note);
	}

	/**
	 * Lazily created and shared by all records; setTimeFormat changes sleep_text and awake_text
	 * only for times set afterward, while get_sleep_text and get_awake_text always use
	 * table_time_format.
	 */
	public static SimpleDateFormat getTimeFormat() {
		if (time_format == null) {
			time_format = new SimpleDateFormat("HH:mm", Locale.US);
		}
		return time_format;
	}

	public static void setTimeFormat(SimpleDateFormat time_format) {
		Record.time_format = time_format;
	}

	public static DecimalFormat getHourFormat() {
		return hour_format;
	}

	public Record setMovement(boolean hasMovement) {
		this.hasMovement = hasMovement;
		return this;
	}

	public Record setVoice(boolean hasVoice) {
		this.hasVoice = hasVoice;
		return this;
	}

	public boolean hasMovement() {
		return this.hasMovement;
	}

	public boolean hasVoice() {
		return this.hasVoice;
	}

	public String getDisplayHour() {
		return displayHour;
	}

	public void setDisplayHour(String displayHour) {
		this.displayHour = displayHour;
	}

	public String getDisplayDebt() {
		return displayDebt;
	}

	public void setDisplayDebt(String displayDebt) {
		this.displayDebt = displayDebt;
	}
}
