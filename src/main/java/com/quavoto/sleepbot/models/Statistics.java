/*
 * Turns the inherited sleep records into per-day summaries and aggregate figures for a window of
 * days ending today. A do...Stat entry point computes a start time, then updateAfter calls
 * update_records and updateDates, which builds one empty Stat per calendar day keyed by a
 * "yyyyMMddEE" string. updateStats, or updateRecordStats, then fills those Stats, the running
 * totals and the hour histograms. The average, debt and reset methods only read those totals, so
 * they mean something only after a do...Stat call. getPatternData reads the cursor directly to
 * build chart series of sleep and awake hours per day.
 */
package com.quavoto.sleepbot.models;

import android.app.Activity;

import com.quavoto.sleepbot.utils.Functions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class Statistics extends RecordManager
{
	// variables
	public static final long day_time = 86400000;
	/**
	 * Set once in the constructor; every window end is this value plus one day minus one second.
	 */
	public long time;
	/**
	 * Each constant is a day count times 86,400,000 ms, e.g. 10 × 86,400,000 = 864,000,000.
	 */
	public static final long tenDays = 864000000;
	public static final long thirtyDays = 2592000000L;
	public static final long sixtyDays = 5184000000L;
	public static final long oneEightyDays = 15552000000L;
	/**
	 * Rebuilt by each updateDates call, with one entry per day of the window.
	 */
	private HashMap<String, Stat> stats;
	public ArrayList<String> dates;
	public double total_hours;
	public double total_ratings;
	/**
	 * Bucket i counts days whose total rounds to i hours, and bucket 12 also takes 12 hours or
	 * more; nothing here resets it, so counts add up across calls on one instance.
	 */
	public float[] numPerHour = new float[13];
	/**
	 * Indexed by hour of day (0–23) and filled by updateRecordStats, which never clears them.
	 */
	public float[] numPerSleep = new float[24];
	public float[] numPerAwake = new float[24];

	// constructor
	public Statistics(Activity activity)
	{
		super(activity);
		time = Functions.getTodayStartTime();
	}//constructor
	// public methods

	// database
	public int doNDayTimeStat(int n, boolean goReverse)
	{
		// With n = 7 the start is today's start minus 6 days, so the window holds 7 days including
		// today.
		long start_time = (time - n * day_time + day_time);
		return doStatAfter(start_time, goReverse);
	}//doNDayTimeStat
	public int doAllTimeStat(boolean goReverse)
	{
		long firstEntry = Functions.getFirstEntry(getActivity().getContentResolver());
		// Starts one day before the first entry, so that entry's day falls inside the window.
		long start_time = (firstEntry - day_time);
		return doStatAfter(start_time, goReverse);
	}//doAllTimeStat
	public boolean doNDayRecordStat(int n, boolean goReverse)
	{
		long start_time = (time - n * day_time + day_time);
		return doRecordStatAfter(start_time, goReverse);
	}//doNDayRecordStat
	private boolean doRecordStatAfter(long start_time, boolean goReverse)
	{
		// With no cursor the per-hour histograms are left untouched.
		if (!updateAfter(start_time, goReverse)) return false;//no cursor
		updateRecordStats();
		return true;
	}//doRecordStatAfter
	private boolean updateAfter(long start_time, boolean goReverse)
	{
		// With no cursor, dates and stats keep whatever the previous call built.
		if (cur == null) return false;
		update_records(goReverse);
		// The end is the last second of today: time + 86,400,000 − 1000.
		updateDates(start_time, time + day_time - 1000, goReverse);
		return true;
	}//updateAfter
	public int doStatAfter(long start_time, boolean goReverse)
	{
		if (!updateAfter(start_time, goReverse)) return -1;//no cursor
		if (cur == null) return -1;
		// Returns the number of days in the window, not the number of records.
		return updateStats();
	}//doStatAfter
	public void updateDates(long start_time, long end_time, boolean goReverse)
	{
		dates = new ArrayList<String>();
		stats = new HashMap<String, Stat>();
		SimpleDateFormat date_formatter = new SimpleDateFormat("yyyyMMddEE", Locale.US);
		String temp_date;
		int i = 0;
		// Reverse order lists the newest day first, with index 0, and steps back a fixed 24 hours.
		if (goReverse) for (long t = end_time; t >= start_time; t -= day_time)
		{
			temp_date = date_formatter.format(new Date(t));
			dates.add(temp_date);
			stats.put(temp_date, new Stat(i++));
		}
		else
		{
			// Going forward, a change in the DST offset between steps shifts t by the savings
			// amount; with a 3,600,000 ms saving, entering DST moves t back one hour.
			long last_dst = getDayLightSavings(start_time);
			long current_dst;
			for (long t = start_time; t <= end_time; t += day_time)
			{
				current_dst = getDayLightSavings(t);
				if(current_dst > last_dst) t -= current_dst;
				if(current_dst < last_dst) t += last_dst;
				last_dst = current_dst;
				temp_date = date_formatter.format(new Date(t));
				dates.add(temp_date);
				stats.put(temp_date, new Stat(i++));
			}
		}
	}//updateDates

	/**
	 * force picks the divisor: 42 hours over 7 window days gives 6, but over 6 days in uniqueDates
	 * gives 7.
	 */
	public double getAverageHour(boolean force)
	{
		if (stats == null) return 0;
		if (stats.size() == 0) return 0;
		if (uniqueDates == null) return 0;
		if (uniqueDates.size() == 0) return 0;
		return total_hours / getSize(force);
	}//getAverageHour
	private int getSize(boolean force)
	{
		return (force ? uniqueDates.size() : stats.size());
	}//getSize
	/**
	 * force is not used; only days with a nonzero rating are averaged, and the result is 0 when
	 * none are rated.
	 */
	public double getAverageRating(boolean force)
	{
		if (stats == null) return 0;
		if (stats.size() == 0) return 0;
		if (uniqueDates == null) return 0;
		if (uniqueDates.size() == 0) return 0;
		double rate = 0;
		int num_rated = 0;
		for (Statistics.Stat s : stats.values())
		{
			if (s.rating != 0.0f)
			{
				rate += s.rating;
				num_rated++;
			}
		}
		if (num_rated != 0) rate /= num_rated;
		return rate;
	}//getAverageRating
	public double getDebt(boolean force)
	{
		// With an optimal of 8, 7 days and 50 hours logged, the debt is 8 × 7 − 50 = 6.
		return Preferences.getOptimalHour(getActivity()) * getSize(force) - total_hours;
	}// getDebt
	public boolean needReset(boolean force)
	{
		// True when all hours in the window add up to no more than one optimal night while the
		// window spans at least 5 days.
		return total_hours <= Preferences.getOptimalHour(getActivity()) && getSize(force) >= 5;
	}//needReset
	
	/*
		Iterates through the records and totals the hours and ratings of each awake day,
		so statistics can be displayed by day.
	*/
	private int updateStats()
	{
		total_hours = 0.0f;
		String temp_date, last_date, real_last;
		last_date = "";
		real_last = "";
		double last = 0.0f, curr = 0.0f, last_rate = 0.0f, curr_rate = 0.0f, last_rated = 0.0f, curr_rated = 0.0f;
		int i = 1, r_index = 1, temp_rate;
		SimpleDateFormat date_formatter = new SimpleDateFormat("yyyyMMddEE", Locale.US);
		boolean new_day;
		// Records are grouped by awake date, so records of one day must be adjacent; otherwise
		// that day is recorded more than once.
		for (Record r : records)
		{
			new_day = false;
			temp_date = real_last;//date of the previous record
			real_last = date_formatter.format(r.awake_date);//yyyyMMddEE
			if (!real_last.equals(last_date))//if true then it is a new day
			{
				last_date = real_last;
				new_day = true;
				curr = 0.0f;
				curr_rate = 0.0f;
				curr_rated = 0.0f;
			}//if
			curr += r.getDuration();
			temp_rate = r.getRating();
			if (temp_rate != 0)
			{
				curr_rate += temp_rate;
				curr_rated++;
			}//if
			// A day is stored only when the first record of the next day arrives; temp_date still
			// holds the previous record's date.
			if (new_day && i != 1)//store the finished previous day
			{
				// i is the 1-based position of the current record, passed on as the divisor for
				// the running averages.
				record_this(temp_date, last, last_rated == 0 ? 0 : last_rate / last_rated, i, r_index);
				if (last_rated != 0) r_index++;
			}//if
			last = curr;
			last_rate = curr_rate;
			last_rated = curr_rated;
			// The last record has no successor to flush its day, so it stores its own day here.
			if (i == records.size())
			{
				if (new_day) real_last = last_date;
				record_this(real_last, curr, curr_rated == 0 ? 0 : curr_rate / curr_rated, i, r_index);
				if (curr_rated != 0) r_index++;
			}//if
			i++;
		}// for
		return stats.size();
	}//updateStats

	/* counts in which hour of the day the records were put to sleep and woken up.

	 */
	private void updateRecordStats()
	{
		SimpleDateFormat date_formatter = new SimpleDateFormat("H", Locale.US);
		int temp_i;
		for (Record r : records)
		{
			// Pattern "H" gives 0–23, which is used directly as the array index.
			temp_i = Integer.parseInt(date_formatter.format(r.sleep_date));
			numPerSleep[temp_i] = numPerSleep[temp_i] + 1;
			temp_i = Integer.parseInt(date_formatter.format(r.awake_date));
			numPerAwake[temp_i] = numPerAwake[temp_i] + 1;
		}//for
	}//updateRecordStats

	private void record_this(String date, double temp_curr, double temp_rate, int i, int index)
	{
		// A negative total changes neither the totals nor the histogram.
		if (temp_curr < 0) return;// negative durations are skipped
		Stat stat = stats.get(date);
		// A date with no Stat in the window still adds to the totals and the histogram.
		if (stat != null)
		{
			stat.hour = temp_curr;
			if (temp_rate > 0) stat.rating = temp_rate;
			stat.average_hour = (i != 0 ? total_hours / i : 0);
			stat.average_rating = (i != 0 ? total_ratings / i : 0);
		}//if
		total_hours += temp_curr;
		total_ratings += temp_rate;
		if (temp_curr < 12)
		{
			// Rounding sends 11.6 hours to bucket 12, the same bucket as 12 hours or more.
			int temp_i = (int)Math.round(temp_curr);
			numPerHour[temp_i] = numPerHour[temp_i] + 1;
		}//if
		else numPerHour[12] = numPerHour[12] + 1;
	}//record_this

	// getters
	public HashMap<String, Stat> getStats()
	{
		return stats;
	}//getStats

	/*
		returns the day index, sleep hour and awake hour arrays in that order,
		with the hours given as 24 - hour
	 */
	public float[][] getPatternData(int numdays) throws Exception
	{
		// With no cursor, the result is three empty arrays in the usual shape.
		if (cur == null)
		{
			float temp[] = {};
			float temp2[][] = {temp, temp, temp};
			return temp2;
		}//if
		// With numdays = 7 the start is one second before the midnight 6 days before today.
		long temp_start_time = time + day_time - numdays * day_time - 1000;
		long temp_end_time = time + day_time - 1000;
		long temp_time, temp_time_old;
		// Forward order gives the oldest day index 0, so the indexes rise toward today.
		updateDates(temp_start_time, temp_end_time, false);
		SimpleDateFormat date_formatter = new SimpleDateFormat("yyyyMMddEE", Locale.US);
		String temp_date;
		float temp_float, sleep_hour, awake_hour, temp1[], temp2[], temp3[];
		boolean looping;
		ArrayList<Float> y1_temp = new ArrayList<Float>();
		ArrayList<Float> y2_temp = new ArrayList<Float>();
		ArrayList<Float> index_temp = new ArrayList<Float>();
		int lcv_temp;

		if(cur.moveToFirst())
		{
			do
			{
				temp_time = cur.getLong(1);// sleep date
				temp_time_old = cur.getLong(2);// awake date
				// Sessions with zero or negative length add no points.
				if (temp_time_old - temp_time > 0)
				{
					looping = true;
					lcv_temp = 0;
					// Each pass adds one bar for one calendar day the session touches; the first
					// day starts at the sleep time, and later days start at 0.
					while (temp_time < temp_time_old)// while it is the same sleep-awake session
					{
						lcv_temp++;
						// Stops after 50 days in one session.
						if(lcv_temp > 50) break;// fail safe
						// A session that starts before the window is clipped to the window start.
						temp_time = looping && temp_time < temp_start_time ? temp_start_time : temp_time;
						Date tempDate = new Date(temp_time);
						temp_date = date_formatter.format(tempDate); // yyyyMMDDEE
						// Formatting and parsing back drops the time of day, leaving local
						// midnight.
						temp_time = date_formatter.parse(temp_date).getTime();// yyyyMMDDEE to milliseconds
						// The clipped start is one second before a midnight, so it truncates to
						// the day before the window; skip to the next day and treat it as a
						// continuation with sleep hour 0.
						if (temp_time < temp_start_time)
						{
							temp_time = temp_time + day_time;
							looping = false;
							continue;
						}
						temp_float = stats.get(temp_date).index;
						sleep_hour = looping ? getPartialHour(tempDate) : 0;
						Date awakeDate = new Date(temp_time_old);
						// Uses 24 while the session runs past about 23:00 of this day, else the
						// wake clock time; a session ending 07:30 the next day gives 24 and then
						// 7.5.
						awake_hour = temp_time_old > temp_time + day_time - 3600000L + 1000L ?  24 : getPartialHour(awakeDate);
						y1_temp.add(sleep_hour);
						y2_temp.add(awake_hour);
						index_temp.add(temp_float);
						// daylight savings calculations
						if(getDayLightSavings(temp_time + day_time) < getDayLightSavings(temp_time))
						{
							// These adjustments keep temp_time on local midnight across a DST
							// change before a day is added.
							temp_time += getDayLightSavings(temp_time);
						}// if
						if(getDayLightSavings(temp_time + day_time) > getDayLightSavings(temp_time))
						{
							temp_time -= getDayLightSavings(temp_time);
						}// if
						temp_time = temp_time + day_time;
						looping = false;
					}//while
				}//if
			}//do
			while (cur.moveToNext());
		}//if
		// The cursor is closed here, so later reads of it will fail.
		cur.close();
		int lcv = 0;
		temp1 = new float[y1_temp.size()];
		temp2 = new float[y1_temp.size()];
		temp3 = new float[y1_temp.size()];
		// Values are stored as 24 − hour, so 22.5 becomes 1.5.
		for(float f :y1_temp) temp1[lcv++] = 24 - f;
		lcv = 0;
		for(float f :y2_temp) temp2[lcv++] = 24 - f;
		lcv = 0;
		for(float f :index_temp) temp3[lcv++] = f;
		float temp4[][] = {temp3, temp1, temp2};//index, sleep hour, awake hour
		return temp4;
	}//getPatternData

	private float getPartialHour(Date tempDate)
	{
		SimpleDateFormat time_formatter = new SimpleDateFormat("HHmm", Locale.US);
		String temp_hour = time_formatter.format(tempDate);
		// "0730" becomes 7 + 30 / 60 = 7.5.
		return (float)(Integer.parseInt(temp_hour.substring(0, 2)) + Integer.parseInt(temp_hour.substring(2)) / 60.0);
	}//getPartialHour

	// daylight saving time calculations
	private static TimeZone tz = null;
	public static long getDayLightSavings(long current_time)
	{
		// The default time zone is cached on first use and not read again.
		if (tz == null) tz = Calendar.getInstance().getTimeZone();
		// Returns the zone's DST saving in milliseconds when the instant is in daylight time, else
		// 0.
		return (tz.inDaylightTime(new Date(current_time)) ? tz.getDSTSavings() : 0);
	}//getDayLightSavings

	// public class
	public class Stat
	{
		public double hour = 0.0f;
		public double average_hour = 0.0f;
		public double rating = 0.0f;
		public double average_rating = 0.0f;
		/**
		 * The day's position in the dates list of the updateDates call that made it.
		 */
		public int index;

		// constructor
		public Stat(int index)
		{
			this.index = index;
		}//constructor
	}//Stat
}//Statistics
