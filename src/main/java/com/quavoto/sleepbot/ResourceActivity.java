/*
 * Resources tab with three collapsible summaries, each toggled together with its arrow through a
 * flag in visibilities. Its buttons open the guides list (Res_1_Activity), the articles list
 * (Res_2_Activity), the tips list (Res_3_Activity with the tips array as an extra), or the health
 * challenge through SleepBot.showHealthInfo. It also runs a FlurryAgent session between onStart
 * and onStop.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class ResourceActivity extends Activity
{
	static final String TAG = "ResourceActivity: SleepBot <3 Rowan";
	/**
	 * One flag per summary_clickN at index N-1, true while that summary is expanded.
	 */
	boolean[] visibilities;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infomation_tab);
		((TextView)findViewById(R.id.tracking_top_text)).setText(R.string.resources);
		// All three flags start false, meaning collapsed.
		visibilities = new boolean[3];
	}

	public void summary_click1(View v)
	{
		TextView tv = ((TextView)findViewById(R.id.resources_1_summary));
		ImageView im = (ImageView)findViewById(R.id.link_arrow_1);

		// Flips summary 1 and its arrow between shown and hidden, then stores the new state.
		if (!visibilities[0])
		{
			tv.setVisibility(View.VISIBLE);
			im.setImageResource(R.drawable.arrow_selected);
		}
		else
		{
			tv.setVisibility(View.GONE);
			im.setImageResource(R.drawable.arrow_unselected);
		}
		visibilities[0] = !visibilities[0];
	}
	public void summary_click2(View v)
	{
		TextView tv = ((TextView)findViewById(R.id.resources_2_summary));
		ImageView im = (ImageView)findViewById(R.id.link_arrow_2);
		
		if (!visibilities[1])
		{
			tv.setVisibility(View.VISIBLE);
			im.setImageResource(R.drawable.arrow_selected);
		}
		else
		{
			tv.setVisibility(View.GONE);
			im.setImageResource(R.drawable.arrow_unselected);
		}
		visibilities[1] = !visibilities[1];
	}
	
	public void summary_click3(View v)
	{
		TextView tv = ((TextView)findViewById(R.id.resources_3_summary));
		ImageView im = (ImageView)findViewById(R.id.link_arrow_3);
		
		if (!visibilities[2])
		{
			tv.setVisibility(View.VISIBLE);
			im.setImageResource(R.drawable.arrow_selected);
		}
		else
		{
			tv.setVisibility(View.GONE);
			im.setImageResource(R.drawable.arrow_unselected);
		}
		visibilities[2] = !visibilities[2];
	}

	public void start_activity_1(View v)
	{
		Intent intent = new Intent(this, Res_1_Activity.class);
		startActivity(intent);
	}

	public void start_activity_2(View v)
	{
		Intent intent = new Intent(this, Res_2_Activity.class);
		startActivity(intent);
	}

	public void start_activity_3(View v)
	{
		Intent intent = new Intent(this,Res_3_Activity.class);
		// Passes the tips array under the "tips" key, which Res_3_Activity reads in onCreate.
		intent.putExtra("tips", getResources().getStringArray(R.array.tips));
		startActivity(intent);
	}

	/**
	 * Opens the tip list with the "tips" array that Res_3_Activity expects.
	 */
	public void start_activity_4(View v)
	{
		Intent intent = new Intent(this,Res_3_Activity.class);
		intent.putExtra("tips", getResources().getStringArray(R.array.tips));
		startActivity(intent);
	}
	
	public void start_health_challenge(View v)
	{
		// Passes "list" as the second argument.
		SleepBot.showHealthInfo(this, "list");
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
