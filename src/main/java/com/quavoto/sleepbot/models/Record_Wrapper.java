package com.quavoto.sleepbot.models;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleAdapter;

import com.quavoto.sleepbot.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Record_Wrapper {
   public ArrayList<Record> records;
   public ArrayList<Map<String, ?>> l;
   HashMap<String, String> titleMap;
   SimpleAdapter adapter;
   Context context;
   Cursor cur;
   int layout;

   public float avg_nap_time;
   public float total_hour;
   public float total_days;
   public float avg_daily;

   float initial_debt;
   static final String place_holder = "";
   static final String[] titles = { "Date", "Sleep", "Awake", "Hours Slept",
           "Debt", place_holder };
   static final int[] col = { R.id.row_date, R.id.row_sleep, R.id.row_awake,
           R.id.row_hour, R.id.row_debt, R.id.row_note };
   private boolean empty;

   public Record_Wrapper(Cursor cur, Activity context, int layout) {
      this.cur = cur;
      this.layout = layout;
      this.context = context;
      this.initial_debt = Preferences.getOptimalHour(context);

      this.avg_nap_time = 0;
      this.total_hour = 0;
      this.total_days = 0;

      l = new ArrayList<Map<String, ?>>();
      records = new ArrayList<Record>();

      titleMap = new HashMap<String, String>();
      titleMap.put(titles[0], titles[0]);
      titleMap.put(titles[1], titles[1]);
      titleMap.put(titles[2], titles[2]);
      titleMap.put(titles[3], titles[3]);
      titleMap.put(titles[4], titles[4]);
      titleMap.put(titles[5], titles[5]);

      make_map();
      adapter = new SimpleAdapter(context, l, layout, titles, col);
   }

   public SimpleAdapter getAdapter() {
      return adapter;
   }

   public boolean isEmpty() {
      return this.empty;
   }

   /**
    * Builds one list row per record. The date and debt are shown once per awake date, and each
    * day's debt starts from the optimal hours and is reduced by every record sharing that date.
    */
   private void make_map() {
      if (cur.moveToFirst()) {
         // The empty flag depends only on column 4 of the first row. No rows leaves it false.
         this.empty = cur.getString(4) == null;

         String last_date = "";
         DecimalFormat hour_format = Record.getHourFormat();
         double debt = initial_debt;
         double hour;
         String temp_date;
         String lastdebt = "";
         this.avg_nap_time = 0;
         this.total_hour = 0;
         this.total_days = 0;
         boolean changed;

         do {
            Record r = new Record(context);
            r.setSleepTime(cur.getLong(1));
            r.setAwakeTime(cur.getLong(2));
            r.setID(cur.getInt(0));
            hour = r.getDuration();
            total_hour += hour;
            temp_date = r.get_awake_formatted();

            if (!temp_date.equals(last_date)) {
               last_date = temp_date;
               changed = true;
               debt = initial_debt;
            } else {
               changed = false;
               // Repeated dates are blanked so only the first row of a day shows the date.
               temp_date = place_holder;
            }

            debt -= hour;
            HashMap<String, Comparable> hm = new HashMap<String, Comparable>();
            hm.put(titles[0], temp_date);
            hm.put(titles[1], r.get_sleep_text());
            hm.put(titles[2], r.get_awake_text());
            hm.put(titles[3], hour_format.format(hour));

            String tempNote = cur.getString(3);
            if (tempNote != null && tempNote.length() != 0) {
               hm.put(titles[5], "*");
            } else {
               hm.put(titles[5], place_holder);
            }

            // the previous row closes its day, so it gets that day's debt
            if (changed && !cur.isFirst()) {
               ((HashMap) this.l.get(this.l.size() - 1)).put(titles[4], lastdebt);
               this.total_days++;
            }

            // The last row has no following day to close it, so it takes its own debt and counts
            // as a day.
            if (cur.isLast()) {
               hm.put(titles[4], hour_format.format(debt));
               this.total_days++;
            }

            l.add(hm);
            records.add(r);

            // Saved after this row so that the next row, if it starts a new date, can put it on
            // this one.
            lastdebt = hour_format.format(debt);
         } while (cur.moveToNext());

         // Both averages divide only when their divisor is nonzero, so zero rows leave them
         // unchanged.
         if (this.records.size() != 0)
            this.avg_nap_time = this.total_hour / this.records.size();

         if (this.total_days != 0)
            this.avg_daily = this.total_hour / this.total_days;
      }
   }
}
