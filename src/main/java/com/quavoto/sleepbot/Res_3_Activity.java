/*
 * Shows the string array passed under the "tips" extra as a list, one row per string using
 * tip_item, with type-to-filter turned on, and runs a FlurryAgent session between onStart and
 * onStop.
 */
package com.quavoto.sleepbot;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.flurry.android.FlurryAgent;

public class Res_3_Activity extends ListActivity
{
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both the extras and the "tips" array must be present.
		Bundle extras = getIntent().getExtras();

		setListAdapter(new ArrayAdapter<String>(this, R.layout.tip_item, extras
				.getStringArray("tips")));
		// Lets the user narrow the rows by typing while the list has focus.
		getListView().setTextFilterEnabled(true);
	}

	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
		FlurryAgent.onEvent(this.getClass().getSimpleName());
	}

	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
