/*
 * Turns the rows of a caller-supplied cursor into Record objects and exposes their times as
 * parallel arrays; the public cur field must be set before update_records, and getTimeArrays reads
 * the list that call builds.
 */
package com.quavoto.sleepbot.models;

import android.app.Activity;
import android.database.Cursor;

import java.util.ArrayList;

public class Record_Manager {
   public ArrayList<Record> records;
   protected int count;
   protected Activity activity;
   public Cursor cur;

   public Record_Manager(Activity activity) {
      this.activity = activity;
   }

   /**
    * Rebuilds records from cur, last row first when desc is true; returns false for a null or
    * empty cursor, leaving an empty list. Columns: 0 id, 1 sleep, 2 awake, 10 rating.
    */
   protected boolean update_records(boolean desc) {
      boolean bStatus = false;

      records = new ArrayList<Record>(count);
      if (cur == null) {
         bStatus = false;
      } else {
         count = cur.getCount();
         bStatus = true;

         if (desc) {
            if (cur.moveToLast()) {
               do {
                  Record r = new Record(activity);
                  r.setSleepTime(cur.getLong(1));
                  r.setAwakeTime(cur.getLong(2));
                  r.setID(cur.getInt(0));
                  r.setRating(cur.getInt(10));
                  records.add(r);
               } while (cur.moveToPrevious());

            } else bStatus = false;
         } else if (cur.moveToFirst()) {
            do {
               Record r = new Record(activity);
               r.setSleepTime(cur.getLong(1));
               r.setAwakeTime(cur.getLong(2));
               r.setID(cur.getInt(0));
               r.setRating(cur.getInt(10));
               records.add(r);
            } while (cur.moveToNext());
         } else bStatus = false;
      }
      return bStatus;
   }

   /**
    * Row 0 holds awake times and row 1 sleep times, each at its record's index.
    */
   public long[][] getTimeArrays() {
      long[][] result = new long[2][records.size()];
      int i = 0;
      for (Record r : records) {
         result[0][i] = r.get_awake_time();
         result[1][i++] = r.get_sleep_time();
      }
      return result;
   }
}
