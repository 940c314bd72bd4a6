/*
 * Reaches the device calendar content provider to list selectable calendars and to insert sleep
 * sessions as events. getCalendarUriBase probes two provider authorities and returns the first
 * that answers; both other methods build their URIs on it and give up when it is null.
 */
package com.quavoto.sleepbot.extras;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.quavoto.sleepbot.R;

public class CalendarUtils
{

	private static final String TAG = "CalendarUtils";

	/**
	 * Returns true only when the provider hands back a row URI; any exception, or no calendar
	 * provider, yields false. sleep and awake become the event's start and end.
	 */
	public static boolean insertEntry(Activity context, int cid, String note, long sleep, long awake)
	{
		Uri url = null;
		try
		{
			ContentValues event = new ContentValues();
			event.put("calendar_id", cid);

			event.put("title", "Sleep");

			event.put("description", note);

			event.put("dtstart", sleep);
			event.put("dtend", awake);

			event.put("eventStatus", 1);
			event.put("transparency", 1);
			event.put("visibility", 0);

			String uriBase = getCalendarUriBase(context);
			if ( uriBase == null )
				return false;

			Uri calEvent = Uri.parse(uriBase + "/events");
			url = context.getContentResolver().insert(calEvent, event);
		} catch (Exception e)
		{
		}

		return (url != null);
	}

	public static String[][] getCalendarList(Activity context)
	{
		String projection[] = { "_id", "name" };

		String uriBase = getCalendarUriBase(context);

		if ( uriBase == null )
		{
			Log.i(TAG, "Device Does not Support Calendars");
			return null;
		} else
		{
			Uri calendars = Uri.parse(uriBase + "/calendars");

			// Only calendars with selected=1 are listed.
			Cursor managedCursor = context.managedQuery(calendars, projection, "selected=1", null, null);
			String[][] out = null;
			if ( managedCursor.getCount() == 0 )
				return null;

			// Row 0 holds names and row 1 the matching ids, one slot longer than the cursor so
			// index 0 is the no-sync choice with id -1; two calendars give arrays of length 3.
			out = new String[2][];
			out[0] = new String[managedCursor.getCount() + 1];
			out[1] = new String[out[0].length];

			out[0][0] = context.getString( R.string.pref_synch_cal_no_synch );
			out[1][0] = "-1";
			int count = 0;
			if ( managedCursor.moveToFirst() )
			{
				int nameColumn = managedCursor.getColumnIndex("name");
				int idColumn = managedCursor.getColumnIndex("_id");
				do
				{
					out[0][count + 1] = managedCursor.getString(nameColumn);
					out[1][count + 1] = managedCursor.getString(idColumn);
					count++;
				} while (managedCursor.moveToNext());
			}
			// The activity requeries the cursors it manages when it restarts, so this one is taken
			// out of its care before it is closed.
			context.stopManagingCursor(managedCursor);
			managedCursor.close();
			return out;
		}
	}

	public static String getCalendarUriBase(Activity context)
	{

		String calendarUriBase = null;
		// The older authority is tried first and the newer one only when that query returns null;
		// exceptions are swallowed, leaving null.
		Uri calendars = Uri.parse("content://calendar/calendars");
		Cursor managedCursor = null;
		try
		{
			managedCursor = context.managedQuery(calendars, null, null, null, null);
			if ( managedCursor != null )
				calendarUriBase = "content://calendar";
			else
			{
				calendars = Uri.parse("content://com.android.calendar/calendars");
				managedCursor = context.managedQuery(calendars, null, null, null, null);
				if ( managedCursor != null )
					calendarUriBase = "content://com.android.calendar";
			}
		} catch (Exception e)
		{
		}
		return calendarUriBase;
	}
}
