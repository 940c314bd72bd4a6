/*
 * Loads records from the cursor that callers assign to the public cur field, keeps them in a list
 * along with the set of distinct wake-day keys, and exposes their wake and sleep times as parallel
 * arrays. update_records must run before getUniqueDateN or getTimeArrays, because records and
 * uniqueDates stay null until then.
 */
package com.quavoto.sleepbot.models;

import android.app.Activity;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;

public class RecordManager {

	public ArrayList<Record> records;
	public HashSet<String> uniqueDates;
	protected int count;
	public Cursor cur;
	private Activity act;

	public RecordManager(Activity act){
		setActivity(act);
	}

	public int getUniqueDateN(){
		return uniqueDates.size();
	}

	protected boolean update_records(boolean backwards) {
		// count comes from the previous load, 0 the first time, so it is only a sizing hint; the
		// list and set are reset even when the cursor is null, which leaves them empty after a
		// failed load.
		records = new ArrayList<Record>(count);
		uniqueDates = new HashSet<String>();
		if (cur == null)
			return false;
		count = cur.getCount();
		// Walking backwards gives the list in reverse cursor order. In both directions only the
		// times, id and rating are copied, not the note, offset or flags.
		if (backwards) {
			if (!cur.moveToLast())
				return false;
			do {
				Record record = new Record(getActivity());
				record.setSleepTime(cur.getLong(1));
				record.setAwakeTime(cur.getLong(2));
				// Keyed by wake day, so two records that wake on the same day count once in
				// getUniqueDateN.
				uniqueDates.add(record.getCorrespondingDate());
				record.setID(cur.getInt(0));
				record.setRating(cur.getInt(10));
				this.records.add(record);
			} while (cur.moveToPrevious());
		} else {
			if (!cur.moveToFirst())
				return false;
			do {
				Record record = new Record(getActivity());
				record.setSleepTime(cur.getLong(1));
				record.setAwakeTime(cur.getLong(2));
				record.setID(cur.getInt(0));
				uniqueDates.add(record.getCorrespondingDate());
				record.setRating(cur.getInt(10));
				this.records.add(record);
			} while (cur.moveToNext());
		}
		return true;
	}

	/***
	 *
	 * @return double array of [0] awake array times and [1] sleep array times, necessary for statistical calculations
	 */
	public long[][] getTimeArrays() {
		// Column i in both rows belongs to the same record; an empty list gives two arrays of
		// length zero.
		long[][] returns = new long[2][records.size()];
		int index = 0;
		for (Record record : records) {
			returns[0][index] = record.get_awake_time();
			returns[1][index] = record.get_sleep_time();
			index++;
		}
		return returns;
	}

	public Activity getActivity() {
		return act;
	}

	public void setActivity(Activity act) {
		this.act = act;
	}
}
