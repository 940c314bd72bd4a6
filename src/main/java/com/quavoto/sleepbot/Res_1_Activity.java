/*
 * A list screen whose entries either open an HTML page from a raw resource or expand and collapse
 * a short summary. setResources chooses the list layout and the page resources, and subclasses
 * override it to reuse all the other behaviour. onCreate calls setResources and then back(null),
 * so the list is showing on start.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.helpers.utils.Utilities;

import java.io.IOException;

public class Res_1_Activity extends Activity 
{
	/**
	 * Layout resource that back() shows; setResources sets it.
	 */
	protected int back;
	/**
	 * One flag per summary_N at index N-1, true while that summary is expanded.
	 */
	protected boolean[] visibilities;
	
	/**
	 * Raw HTML resource ids, where show_N loads shows[N-1].
	 */
	protected int[] shows;
	protected WebView intro;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before back(), which reads the back field that setResources sets.
		setResources();
		back(null);
	}
	
	protected void setResources()
	{
		shows = new int[4];
		back = R.layout.guides;
		
		shows[0] = R.raw.guides_caffeine;
		shows[1] = R.raw.guides_foods;
		shows[2] = R.raw.guides_besides;
		shows[3] = R.raw.guides_hygiene;
	}
	
	/**
	 * Replaces the list with a WebView page; back() brings the list back.
	 */
	public void showWeb(int res)
	{
		setContentView(R.layout.resources_item);
		intro = (WebView)findViewById(R.id.page);
		intro.setId(1);
		try 
		{
			intro.loadData(Utilities.getData(this, res), "text/html", "utf-8");
		} 
		catch (IOException e){}
		
		intro.invalidate();
	}

	public void back(View v)
	{
		setContentView(back);
		
		// Fresh flags, all false, matching the newly inflated list.
		visibilities = new boolean[5];
	}
	
	public void show_1(View v)
	{
		showWeb(shows[0]);
		// Logs which entry was opened by adding its number to the class name.
		FlurryAgent.onEvent(this.getClass().getSimpleName() + " 1");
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
	
	public void summary_1(View v)
	{
		TextView tv = ((TextView)findViewById(R.id.resources_summary_1));
		ImageView im = (ImageView)findViewById(R.id.resource_act_arrow_1);
	
		// Flips the summary and its arrow between shown and hidden, then stores the new state.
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
	
	public void show_2(View v)
	{
		showWeb(shows[1]);
		FlurryAgent.onEvent(this.getClass().getSimpleName() + " 2");
	}
	
	public void summary_2(View v)
	{
		TextView tv = ((TextView)findViewById(R.id.resources_summary_2));
		ImageView im = (ImageView)findViewById(R.id.resource_act_arrow_2);
	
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
	
	public void show_3(View v)
	{
		showWeb(shows[2]);
		FlurryAgent.onEvent(this.getClass().getSimpleName() + " 3");
	}
	
	public void summary_3(View v)
	{
		TextView tv = ((TextView)findViewById(R.id.resources_summary_3));
		ImageView im = (ImageView)findViewById(R.id.resource_act_arrow_3);
	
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
	
	public void show_4(View v)
	{
		showWeb(shows[3]);
		FlurryAgent.onEvent(this.getClass().getSimpleName() + " 4");
	}
	
	public void show_5(View v)
	{
		showWeb(shows[4]);
		FlurryAgent.onEvent(this.getClass().getSimpleName() + " 5");
	}
	
	public void summary_4(View v)
	{
		TextView tv = ((TextView)findViewById(R.id.resources_summary_4));
		ImageView im = (ImageView)findViewById(R.id.resource_act_arrow_4);
	
		if (!visibilities[3])
		{
			tv.setVisibility(View.VISIBLE);
			im.setImageResource(R.drawable.arrow_selected);
		}
		else
		{
			tv.setVisibility(View.GONE);
			im.setImageResource(R.drawable.arrow_unselected);
		}
		visibilities[3] = !visibilities[3];
	}
	
	/**
	 * Same toggle as summary_1, using flag 4.
	 */
	public void summary_5(View v)
	{
		TextView tv = ((TextView)findViewById(R.id.resources_summary_5));
		ImageView im = (ImageView)findViewById(R.id.resource_act_arrow_5);
	
		if (!visibilities[4])
		{
			tv.setVisibility(View.VISIBLE);
			im.setImageResource(R.drawable.arrow_selected);
		}
		else
		{
			tv.setVisibility(View.GONE);
			im.setImageResource(R.drawable.arrow_unselected);
		}
		visibilities[4] = !visibilities[4];
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
