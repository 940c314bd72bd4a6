/*
 * Judges whether a proposed sleep start time is plausible by comparing its hour with the user's
 * sleep records from the last 21 days. isPossible loads the matching records into a Statistics
 * cursor and lets it build per-hour counts. It then passes the sleep counts to getLikelihood,
 * which sums neighbour-weighted fractions, and compares the total with total_limit.
 */
package com.quavoto.sleepbot.detection;

import android.app.Activity;
import android.text.format.DateUtils;

import com.quavoto.sleepbot.SleepBot;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Statistics;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SmartVerifier {
	
	private static final int days = 21;
	private static final int threshold = 10;
	private static final double total_limit = 0.1;
	

	public static boolean isPossible(Activity context, long lastIdle, long sleepTime) {
		Statistics stat_manager = new Statistics(context);

		// This is today minus 20 days. With the query's upper bound of today plus one day, the
		// window spans 21 days.
		long fromTime = SleepBot.getToday_UTCtime() - days*DateUtils.DAY_IN_MILLIS +DateUtils.DAY_IN_MILLIS;
		stat_manager.cur = context.managedQuery(HoursProvider.CONTENT_URI, 
	                HoursProvider.HoursColumn.PROJECTION, 
	                "awake<" + (SleepBot.getToday_UTCtime()+DateUtils.DAY_IN_MILLIS) +" and awake>"+fromTime,null,
	                "awake DESC");
	
		int numEntries = stat_manager.cur.getCount();
		
		//Too few entries to judge yet, so be generous
		if(numEntries < threshold)
			return true;
		
		//Get the n Day Histogram stats
		stat_manager.doNDayRecordStat(days, false);
		
		
		SimpleDateFormat hour_source = new SimpleDateFormat("H");	
		
		// Hour of day, 0 to 23, in the device's default time zone, used as the centre index into
		// the per-hour sleep counts.
		int guess = Integer.parseInt(hour_source.format(new Date(sleepTime)));
		
		//Now, compare our guess with the likelihood getLikelihood
		double likelihood = getLikelihood(stat_manager.numPerSleep, numEntries, stat_manager.numPerAwake, guess);

		if(likelihood < total_limit){
			return false;
		}
		
		return true;
	}
	
	
	private static double getLikelihood(float[] sleep, int numEntries, float[] awake, int guess) {
		
		//Weighted sum of the sleep chances over the three hours before and after the guessed hour
		double total = 0;

		// Neighbouring hours wrap around midnight. For example, guess 1 gives 0, 23 and 22 before
		// and 2, 3 and 4 after.
		int before1;
		if(guess == 0)
			before1 = 23;
		else
			before1 = guess - 1;
		int before2;
		if(before1 == 0)
			before2 = 23;
		else
			before2 = before1 - 1;
		int before3;
		if(before2 == 0)
			before3 = 23;
		else
			before3 = before2 - 1;
		int after1;
		if(guess == 23)
			after1 = 0;
		else
			after1 = guess + 1;
		int after2;
		if(after1 == 23)
			after2 = 0;
		else
			after2 = after1 + 1;
		int after3 = after2 == 23 ? 0 : after2 + 1;
		
		double[] output = new double[7];
		output[0] = getChancesFor(sleep[before3], numEntries);
		output[1] = getChancesFor(sleep[before2], numEntries);
		output[2] = getChancesFor(sleep[before1], numEntries);
		output[3] = getChancesFor(sleep[guess], numEntries);
		output[4] = getChancesFor(sleep[after1], numEntries);
		output[5] = getChancesFor(sleep[after2], numEntries);
		output[6] = getChancesFor(sleep[after3], numEntries);

		// The weights are 0.2, 0.5, 1, 1, 1, 0.5 and 0.2. If only the guessed hour has sleeps, 2
		// sleeps out of 20 entries give 0.1, which just meets total_limit.
		total += output[0] * 0.2;
		total += output[1] * 0.5;
		total += output[2];
		total += output[3];
		total += output[4];
		total += output[5] * 0.5;
		total += output[6] * 0.2;

		return total;
	}

	private static double getChancesFor(float f, int numEntries) {
		// Fraction of all fetched entries. numEntries is at least 10 here, so there is no division
		// by zero.
		return f/numEntries;
	}
}
