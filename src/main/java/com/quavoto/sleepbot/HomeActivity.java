/*
 * Home screen showing today's total sleep and the current sleep debt, each as an hour and a minute
 * figure. On every resume, initialize() rebuilds the layout, wires the push button and the
 * long-press handlers on both bars, creates a fresh Statistics and calls run(). run() queries the
 * hours provider through update_stat twice, first for today's window and then for the debt window,
 * and stat carries the cursor and totals between the two calls. Resetting debt, the menu actions
 * and the support page's back button all lead back through initialize() or run() to redraw the
 * figures.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.helpers.PushButton;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.helpers.utils.Utilities;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Statistics;

import java.io.IOException;

/**
 * Within this class run() is only called directly, from initialize() and reset_debt(), so it runs
 * on the caller's thread.
 */
public class HomeActivity extends Activity implements Runnable, PushButton.PushButtonEnabledActivity
{
	public static final String TAG = "Home Activity <3 Rowan";
	private TextView today_hour_disp, today_minute_disp, debt_hour_disp, debt_minute_disp;
	/**
	 * These hold today's values first and are then overwritten with the debt values in run().
	 */
	private int hour, minute;
	private Statistics stat;
	private boolean showDebtAlert;
	/**
	 * Stays null until setAlertBuilder is called; once set, it is re-shown on every configuration
	 * change.
	 */
	public AlertDialog.Builder alert;
	/**
	 * Used as the group, item id and order of the first menu item; the second item uses MENU+1 for
	 * all three.
	 */
	public static final int MENU = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// No layout is set here, because initialize() sets it on every onResume.
		super.onCreate(savedInstanceState);
	}
	
	public void initialize()
	{
		// Any setup failure is reported and printed but not rethrown, so the screen may be left
		// partly built.
		try
		{
			super.setContentView(R.layout.home_tab);
			today_hour_disp = (TextView)findViewById(R.id.home_sleep_hour);
			today_minute_disp = (TextView)findViewById(R.id.home_sleep_minute);
			debt_hour_disp = (TextView)findViewById(R.id.home_debt_hour);
			debt_minute_disp = (TextView)findViewById(R.id.home_debt_minute);
			((TextView)findViewById(R.id.home_top_text)).setText(SleepBot.getToday_LocalText());
			((ImageView)findViewById(R.id.home_push_button)).setOnClickListener(SleepBot.pushButton = new PushButton(this));
			
			ImageView debt_bar = (ImageView)findViewById(R.id.sleepdebttable_currentdebtbar);
			debt_bar.setOnLongClickListener(new View.OnLongClickListener(){
				public boolean onLongClick(View v) {
					reset_debt();
					return true;
				}});
			
			ImageView today_bar = (ImageView)findViewById(R.id.sleepdebttable_todayssleepbar);
			today_bar.setOnLongClickListener(new View.OnLongClickListener(){
				public boolean onLongClick(View v) {
					Functions.modify_sleep_session(HomeActivity.this);
					return true;
				}});
			
			// stat must exist before run(), because update_stat stores its cursor on it.
			stat = new Statistics(this);
			run();
		}
		catch(Exception e)
		{
			Utilities.sendDebugReport(e, this, "Failed to start HomeActivity");
			e.printStackTrace();
		}
	}
	
	public void onResume()
	{
		super.onResume();
		initialize();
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
	
	// Re-show the alert dialog after a configuration change
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (alert != null)
		{
			alert.show();
		}
	}

	@Override
	public void run()
	{
		// Cleared first so a failure later in run() leaves no earlier true value behind.
		showDebtAlert = false;
		SleepBot.pushButton.initialize((ImageView)findViewById(R.id.home_push_button));
		
		// Update today's stats ******************
		update_stat(SleepBot.getToday_UTCtime(), SleepBot.getToday_UTCtime() + 86400000L);
		int[] time = Utilities.getFormattedHour(stat.total_hours);
		hour = time[0]; minute = time[1];
		today_hour_disp.setText(Utilities.padTime(hour));
		today_minute_disp.setText(Utilities.padTime(minute));

		// Update the debt stats *****************
		// If there's already a start time use that, unless it lies before the debt range
		long last_reset = Preferences.getResetTime(this);
		// With a debt range of 16, this is today minus 15 days, so the window covers 16 days
		// including today.
		long proposed_16_back = SleepBot.getToday_UTCtime() - Preferences.getDebtRange(this)*86400000L + 86400000L;

		// loooking for the earilest entry time!
		long first_entry_time = getFirstEntry(this) - 86400000L;	

		// With no stored reset, the later of the two starts wins; for example, data that begins 4
		// days ago with a range of 16 starts the window at the first entry.
		if(last_reset == 0) // There have been no reset times!
		{
			// If there is not a full debt range worth of data
			if (proposed_16_back < first_entry_time)
			{
				last_reset = first_entry_time;
			}
			else
			{
				// If there's at least a full debt range worth of data just use that range
				last_reset = proposed_16_back;
			}
		}
		else
		{
			// A stored reset is kept only while it is newer than the range start; a reset 3 days
			// ago with a range of 16 is kept.
			if (proposed_16_back >= last_reset)
			{
				last_reset = proposed_16_back;
			}
		}

		update_stat(last_reset, SleepBot.getToday_UTCtime() + 86400000L);

		// Calculate if we should give the user the option of resetting their debt
		showDebtAlert = stat.needReset(false);

		// Set the debt bars
		time = Utilities.getFormattedHour(stat.getDebt(false));
		hour = time[0]; minute = time[1];
		debt_minute_disp.setText(Utilities.padTime(minute));
		// A negative debt whose hour part is 0 is written as "-0" so the sign still shows.
		if(stat.getDebt(false) < 0 && hour == 0)
		{
			debt_hour_disp.setText("-"+ hour);
		}
		else
		{
			debt_hour_disp.setText(Utilities.padTime(hour));
		}

		if (showDebtAlert)
		{
			// This dialog is not stored in alert, so onConfigurationChanged does not re-show it;
			// confirming only calls Functions.reset_debt and does not rerun run().
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.auto_reset_dialog_title))
			.setMessage(getString(R.string.auto_reset_dialog_body))
			.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Functions.reset_debt(HomeActivity.this);
					dialog.dismiss();
				}})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}})
					.show();
		}
	}
	
	/**
	 * Sorts by awake ascending and takes column 2 of the first row; on an empty table it returns
	 * now plus one day, which run()'s one-day subtraction turns back into now.
	 */
	public static long getFirstEntry(Activity activity)
	{
		// looking for the first entry time from the database
		long first_entry_time;

		Cursor cur = activity.managedQuery(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
				null, null, "awake ASC");

		// Has to be something before the current time
		if(cur.moveToFirst())
			first_entry_time = cur.getLong(2);
		// Be grateful it's one more day in debt. 
		else
			first_entry_time = System.currentTimeMillis() + 86400000L;

		return first_entry_time;
	}

	public void sleep_question(View view)
	{
		Utilities.showConfirmDialog(this, R.string.question_sleep_title, R.string.question_sleep_text);
	}

	public void debt_question(View view)
	{
		Utilities.showConfirmDialog(this, R.string.question_debt_title, R.string.question_debt_text);
	}

	/**
	 * Builds a selection with strict bounds on both ends; for example, start 1000 and end 2000
	 * give "awake<2000 and awake>1000". The cursor is stored on stat before doStatAfter is called
	 * with the same start time.
	 */
	private void update_stat(long startTime, long endTime)
	{
		// An end time of 0 means no upper bound
		if (endTime == 0)
		{
			endTime = Long.MAX_VALUE;
		}
		String query = "awake<" + endTime + " and "
				+ "awake>" + startTime;

		stat.cur = managedQuery(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, query, null,
				"awake DESC");

		stat.doStatAfter(startTime, true);

		// Try it out again if it's null
		if(stat.cur == null)
		{
			// Retries the query once, and closes the activity if the cursor is still null.
			stat.cur = managedQuery(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, query, null,
				"awake DESC");
			stat.doStatAfter(startTime, true);

			// If it's still null, you have other problems than not finding today's/the debt.
			if(stat.cur == null) {finish();}
		}
	}

	public void showIntro(View v)
	{
		startActivity(new Intent(this, Introduction.class));
	}
	
	private WebView intro;
	/**
	 * Replaces the whole home layout with a WebView page until back() calls initialize() again.
	 */
	public void showSupport(View v)
	{
		super.setContentView(R.layout.resources_item);
		intro = (WebView)findViewById(R.id.page);
		intro.setId(1);
		try 
		{
			// An IOException while reading the resource is dropped, so the page simply stays
			// empty.
			intro.loadData(Utilities.getData(this, R.raw.support), "text/html", "utf-8");
		} 
		catch (IOException e){}
		
		intro.invalidate();
	}
	
	public void back(View v)
	{
		initialize();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(MENU, MENU, MENU, getApplication().getText(R.string.setting_menu_home_1)).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(MENU, MENU+1, MENU+1, getApplication().getText(R.string.setting_home_menu_2)).setIcon(android.R.drawable.ic_menu_recent_history);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Returns true for every item, whether or not it matched.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == MENU) // edit
		{
			Functions.modify_sleep_session(this);
		}
		if(item.getItemId() == MENU+1) // reset debt
		{
			reset_debt();
		}
		return true;
	}

	/**
	 * A new Statistics drops the previous cursor and totals before run() recomputes both windows.
	 */
	private void reset_debt() 
	{
		Functions.reset_debt(this);
		stat = new Statistics(this);
		run();
	}

	// The push button hands over its wake-up dialog, re-shown on a configuration change.
	public void setAlertBuilder(AlertDialog.Builder dialog)
	{
		alert = dialog;
	}

	/**
	 * Rebuilds the whole screen, as onResume does.
	 */
	public void refreshContent()
	{
		initialize();
	}
}
