/*
 * Writes sleep periods into the device calendar and lists the user's calendars, using raw URIs and
 * column names against the calendar content provider. getCalendarUriBase probes which provider
 * authority answers, and the other two methods build their URIs from that base. When no authority
 * answers, they return false or null instead of throwing.
 */
package com.quavoto.sleepbot.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.quavoto.sleepbot.R;

public class CalendarUtils {
    private static final String TAG = "CalendarUtils";

    /**
     * Inserts one event titled "Sleep", with note as its description and sleep and awake as its
     * start and end in epoch milliseconds. Returns true only when the insert yields a row URI. No
     * provider, a null result or any exception gives false.
     */
    public static boolean insertEntry(Context context, int calendar_ID, String note, long sleep, long awake) {
    	boolean result = false;
    	Uri retval = null;
    	
    	try {
    		ContentValues event = new ContentValues();
    		event.put("calendar_id", calendar_ID);
    		event.put("title", "Sleep");
    		event.put("description", note);

    		event.put("dtstart", sleep);
    		event.put("dtend", awake);
    		event.put("eventStatus", 1);
    		event.put("transparency", 1);
    		event.put("visibility", 0);

    		String calendar_url = getCalendarUriBase(context);
    		if (calendar_url == null){
    			return false;
    		}
    		Uri eventsUrl = Uri.parse(calendar_url + "/events");
    		retval = context.getContentResolver().insert(eventsUrl, event);

    		result = retval != null;
    	} catch (Exception e){
    		result = false;
    	}

    	return result;
    }
    
	/**
	 * Returns two parallel arrays, names then ids, for calendars whose selected flag is 1. Index 0
	 * is always the no-sync entry with id "-1", so two selected calendars give arrays of length 3.
	 * Returns null when no provider is found or no calendar is selected.
	 */
	public static String[][] getCalendarList(Activity context){
		String[] calendarIdArray = null;
		String[] calendarNameArray = null;
		String[] projection = new String[] {
                "_id",
                "name"
        };
        String calendar_url = getCalendarUriBase(context);
        if (calendar_url == null){
			Log.i(TAG, "Device Does not Support Calendars");	
			return null;
        } else {
	        Uri calendars = Uri.parse(calendar_url + "/calendars");	
			String strSelection = "selected=1";//have to be selected
	
	        Cursor managedCursor = context.getContentResolver().query(calendars, projection, strSelection, null, null);
            if (managedCursor.getCount() == 0){
                managedCursor.close();
                return null;
        	}
            
            calendarNameArray = new String[managedCursor.getCount() + 1];
            calendarIdArray = new String[calendarNameArray.length];
            
            //0 option for no sync
            int i = 0;
            calendarNameArray[i] = context.getString(R.string.pref_synch_cal_no_synch);
            calendarIdArray[i] = "-1";
            if (managedCursor.moveToFirst()){
            	int nameIndex = managedCursor.getColumnIndex("name"); 
            	int idIndex = managedCursor.getColumnIndex("_id"); 
            	do {
            		calendarNameArray[i+1] = managedCursor.getString(nameIndex);
            		calendarIdArray[i+1] = managedCursor.getString(idIndex);
            		i++;
            	} while(managedCursor.moveToNext());
            	
            }
            managedCursor.close();
        }
        return new String[][] {calendarNameArray, calendarIdArray};
    }
	
    public static String getCalendarUriBase(Context context) {
        Uri calendars = Uri.parse("content://calendar/calendars");
        Cursor managedCursor = null;
        try {
            managedCursor = context.getContentResolver().query(calendars, null,null, null, null);
            if (managedCursor != null) {
                managedCursor.close();
                return "content://calendar";
            }

            calendars = Uri.parse("content://com.android.calendar/calendars");
            managedCursor = context.getContentResolver().query(calendars, null,null, null, null);
            if (managedCursor != null) {
                managedCursor.close();
                return "content://com.android.calendar";
            }
        } catch (Exception e) {
        }

        return null;
    }
}
