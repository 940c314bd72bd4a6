/*
 * Answers a data-request broadcast with a JSON string of recent sleep records. onReceive passes
 * the intent to exec, which reads the requested action from the intent extras. For the last-period
 * action it queries the hours content provider for records that woke inside the configured debt
 * range, newest first, and copies each record's awake and sleep values into a JSON array. exec
 * then adds the array and its length to the reply object; any other action yields an empty array
 * and a total of zero.
 */
package com.quavoto.sleepbot.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;

import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAPI extends BroadcastReceiver {
	public static final String REQUEST_ACTION = "com.quavoto.sleepbot.DATA";
	private static final String DATA_ACTION = "DATA";
	private static final String LAST_PERIOD = "LAST_PERIOD"; 
	/**
	 * Holds the last requested action between calls.
	 */
	private String action;
	Activity context;

	public DataAPI( Activity ctx ) {
		super();
		this.context = ctx;
	}

	@Override
	public void onReceive( Context context, Intent intent ) {
		// The JSON text becomes the broadcast's result data, which is how the reply reaches the
		// sender of an ordered broadcast.
		setResultData( exec( intent ) );
	}

	public String exec( Intent intent ) {
		action = intent.getStringExtra( DATA_ACTION );
		JSONObject obj = new JSONObject();
		JSONArray values = new JSONArray();

		if ( action.equals( LAST_PERIOD ) ) {
			long startTime = Functions.getTodayStartTime();
			// With a debt range of 7, the window starts six days before the start of today after
			// the next step, so it covers six earlier days plus today up to now.
			startTime -= Preferences.getDebtRange( context ) * DateUtils.DAY_IN_MILLIS;
			startTime += DateUtils.DAY_IN_MILLIS; // not include today

			String where = "awake<" + System.currentTimeMillis() + " and awake>" + startTime;
			Cursor cur = context.getContentResolver().query( HoursProvider.CONTENT_URI,
					HoursProvider.HoursColumn.PROJECTION,
					where , null , "awake DESC");
			if ( cur != null ) {

				// With no matching rows the reply is a bare empty object, without values or total.
				if ( !cur.moveToFirst() ) {
					cur.close();
					return obj.toString();
				}

				do {

					// JSON entry for one DB record
					JSONObject record = new JSONObject();

					try {
						// Both times are read as strings from the provider's projection.
						record.put( "awake", cur.getString( HoursProvider.HoursColumn.AWAKE_COLUMN ) );
						record.put( "sleep", cur.getString( HoursProvider.HoursColumn.SLEEP_COLUMN ) );
						

					} catch ( JSONException e ) {
						// A failed put still lets the partly filled record be added to the array.
						e.printStackTrace();
					}

					values.put( record );
				} while ( cur.moveToNext() );
				cur.close();
			}

		}
		try {
			obj.put( "values", values );
			obj.put( "total", values.length() );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}

		return obj.toString();

	}
}
