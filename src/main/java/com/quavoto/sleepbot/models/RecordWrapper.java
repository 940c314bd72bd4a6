/*
 * Turns a cursor of records into list rows, grouping consecutive entries by their short wake date
 * and tracking each day's remaining sleep debt against the preferred optimal hours, along with
 * totals and averages. refresh rebuilds the list and creates a new RecordAdapter over it, and
 * getAdapter returns null until the first refresh. The adapter only shows strings already worked
 * out in make_map.
 */
package com.quavoto.sleepbot.models;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordWrapper {

	private final static String place_holder = "";
	private final Context context;
	private final boolean useDecimal;
	/**
	 * The debt each day starts from, taken from the optimal-hour preference.
	 */
	float initial_debt;
	private RecordAdapter adapter;
	public ArrayList<Record> records;
	public float avg_nap_time;
	public float avg_daily;
	public float total_hour, total_days;

	public RecordWrapper(Activity context) {
		this.context = context;
		initial_debt = Preferences.getOptimalHour(context);
		useDecimal = Preferences.useDecimalFormatForEntryListHour(context);
	}

	public void refresh(Cursor cur) {
		make_map(cur);
		this.adapter = new RecordAdapter();
		this.adapter.setRecords(records);
	}

	/**
	 * With an optimal of 8 and one day holding 6 h and 1.5 h entries, the first row shows the date
	 * and a running debt of 2, and the second row shows a blank date and 0.5. Only the last row of
	 * each day gets a debt string; the others keep null.
	 */
	private void make_map(Cursor cur) {
		this.avg_nap_time = 0;
		this.total_hour = 0;
		this.total_days = 0;
		this.records = new ArrayList<Record>();
		if (cur.moveToFirst()) {
			String last_date = place_holder;
			double debt = initial_debt;
			String lastdebt = place_holder;
			avg_nap_time = 0;
			total_hour = 0;
			total_days = 0;
			do {
				boolean changed = false;
				Record record = new Record(context, cur);
				double hour = record.getDuration();
				total_hour += hour;
				String temp_date = record.get_short_awake_formatted();
				// Grouping compares only with the previous row, so same-day rows that are not
				// adjacent in the cursor start separate groups.
				if (!temp_date.equals(last_date)) {
					last_date = temp_date;
					changed = true;
					debt = initial_debt;
				} else {
					temp_date = place_holder;
				}
				debt -= hour;
				record.displayDate = temp_date;
				record.setDisplayHour(formatHour(hour));
				// A new day means the row just added was the last of the previous day, so it
				// receives that day's final debt saved in lastdebt, and the closed day is counted.
				if (changed && !cur.isFirst()) {
					records.get(records.size() - 1).setDisplayDebt(lastdebt);
					total_days++;
				}
				// The final row closes the last day itself, because no later row will do it.
				if (cur.isLast()) {
					record.setDisplayDebt(formatDebt(debt));
					total_days++;
				} else {
					lastdebt = formatDebt(debt);
				}
				records.add(record);
			} while (cur.moveToNext());
			// avg_nap_time is averaged per entry and avg_daily per day; avg_daily is not cleared
			// at the start, so an empty cursor leaves its earlier value.
			if (records.size() != 0)
				avg_nap_time = total_hour / records.size();
			if (total_days != 0) {
				avg_daily = (total_hour / total_days);
			}
		}
	}

	/**
	 * An oversleep gives a negative debt; the magnitude is formatted and a leading minus is added,
	 * so the sign never ends up inside the hour part.
	 */
	private String formatDebt(double debtHour) {
		if (debtHour < 0) {
			return "-" + formatHour(-debtHour);
		} else {
			return formatHour(debtHour);
		}
	}

	/**
	 * The non-decimal form rounds to the nearest minute. For example, 7.5 shows 07:30, while the
	 * decimal form shows 7.5.
	 */
	private String formatHour(double time) {
		
		if (useDecimal) {
			return Record.getHourFormat().format(time);
		}else{
			int[] hourParts = AppUtils.getFormattedHour(time);
			return AppUtils.padTime(hourParts[0]) + ":" + AppUtils.padTime(hourParts[1]);
		}
	}

	public ListAdapter getAdapter() {
		return adapter;
	}


	/**
	 * The observer methods store nothing, so a view is never told about changes; refresh replaces
	 * this adapter instead of updating it, and the list must be handed the new one from
	 * getAdapter.
	 */
	public class RecordAdapter implements ListAdapter {
		public List<Record> records;
		private LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public void setRecords(List<Record> records) {
			this.records = records;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int i) {
			return true;
		}

		@Override
		public int getCount() {
			return this.records.size();
		}

		@Override
		public Object getItem(int i) {
			return records.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Uses the database id, which matches hasStableIds returning true.
			return records.get(i).getId();
		}

		@Override
		public int getItemViewType(int i) {
			return 0;
		}

		public class RecordItemTag {
			TextView date, sleep, wake, length, debt, note;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			RecordItemTag tag;
			// A recycled row keeps its holder in the tag, so findViewById runs only when a row is
			// first inflated.
			if (view == null) {
				view = inflater.inflate(R.layout.record_item, viewgroup, false);
				tag = new RecordItemTag();
				tag.note = (TextView) view.findViewById(R.id.row_note);
				tag.date = (TextView) view.findViewById(R.id.row_date);
				tag.sleep = (TextView) view.findViewById(R.id.row_sleep);
				tag.wake = (TextView) view.findViewById(R.id.row_awake);
				tag.length = (TextView) view.findViewById(R.id.row_hour);
				tag.debt = (TextView) view.findViewById(R.id.row_debt);
				view.setTag(tag);
			} else {
				tag = (RecordItemTag) view.getTag();
			}
			Record r = (Record) getItem(i);
			tag.date.setText(r.displayDate);
			tag.sleep.setText(r.get_sleep_text());
			tag.wake.setText(r.get_awake_text());
			tag.length.setText(r.getDisplayHour());
			tag.debt.setText(r.getDisplayDebt());
			// A row with a note shows an asterisk; the single space keeps the cell from being
			// empty.
			tag.note.setText((r.getNote() == null || r.getNote().length() == 0) ? " " : "*");
			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return records.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver arg0) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver arg0) {

		}
	}
}
