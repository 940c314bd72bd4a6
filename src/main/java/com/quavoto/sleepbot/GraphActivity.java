/*
 * Shows the user's sleep records as one of six graph kinds over a chosen number of days, drawn by
 * a GraphView that sits inside a gesture overlay. Button handlers and swipe gestures change the
 * shared type and days fields, then call graph. graph rebuilds SleepBot's shared Statistics object
 * from a content-provider query in getStats, then hands off to one graph_* method, which turns the
 * statistics into data arrays and axis labels for graphView. onCreate must run first, since it
 * builds the view, toast and checkbox that the handlers use. The options menu saves the graph as
 * an image or shows help text.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.views.GraphView;
import com.quavoto.sleepbot.utils.FlurryUtil;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.helpers.utils.Utilities;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Statistics;

import java.util.ArrayList;
import java.util.HashMap;

public class GraphActivity extends Activity implements GestureOverlayView.OnGesturePerformedListener,
		View.OnLongClickListener {
	public final static String TAG = Utilities.getTag(GraphActivity.class);
	/**
	 * Aim for about eight date labels on the horizontal axis: with 40 dates the step is 40/8 = 5,
	 * so every fifth date gets a label and the rest stay blank.
	 */
	private static final int	modVal_hor = 8;
	
	/**
	 * One toast is reused for range changes, so each change replaces its text instead of queuing a
	 * new toast.
	 */
	private Toast dayChangeToast;
	private GraphView graphView;
	private GestureLibrary mLibrary;
	/**
	 * Title of the graph built last; the share menu item also uses it as the image name.
	 */
	private String title;
	private CheckBox rating_checkbox;
	/**
	 * Filled from stat_manager by graph_time and graph_debt; each string in dates is a key into
	 * this map.
	 */
	private HashMap<String, Statistics.Stat> records;
	private ArrayList<String> dates;
	public static int MENU = SleepBot.MENU_TERTIARY;
	
	/**
	 * Static cache of the day/month order, read once by getDateString and then kept for the life
	 * of the process, so later preference changes are not seen here.
	 */
	private static Boolean useDDMM = null;

	/**
	 * Current graph kind (one of the TYPE_ constants) and range in days, shared by every handler
	 * and by onResume.
	 */
	private int type, days;
	public final static int TYPE_TIME = 0;
	public final static int TYPE_DURATION = 1;
	public final static int TYPE_SLEEP = 2;
	public final static int TYPE_AWAKE = 3;
	public final static int TYPE_PATTERN = 4;
	public final static int TYPE_DEBT = 5;

	/**
	 * Upper bound on the range: getAllDays clamps to it, and zooming out past it falls back to
	 * getAllDays.
	 */
	public final static int MAX_DAYS = 2000;
	
	public String TYPE_TIME_TEXT, TYPE_DURATION_TEXT, TYPE_SLEEP_TEXT,
		TYPE_AWAKE_TEXT, TYPE_PATTERN_TEXT, TYPE_DEBT_TEXT; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graphs);
		try {
			TYPE_TIME_TEXT = getString(R.string.TYPE_TIME_TEXT);
			TYPE_DURATION_TEXT = getString(R.string.TYPE_DURATION_TEXT);
			TYPE_SLEEP_TEXT = getString(R.string.TYPE_SLEEP_TEXT);
			TYPE_AWAKE_TEXT = getString(R.string.TYPE_AWAKE_TEXT);
			TYPE_PATTERN_TEXT = getString(R.string.TYPE_PATTERN_TEXT);
			TYPE_DEBT_TEXT = getString(R.string.TYPE_DEBT_TEXT);
	
			dayChangeToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	
			// Start with a 10-day times graph, first drawn by onResume.
			days = 10;
			type = TYPE_TIME;
	
			graphView = new GraphView(this);
			// Keeps a cached bitmap of the drawn view.
			graphView.setDrawingCacheEnabled(true);
	
			// The overlay wraps graphView so single-stroke swipes over the graph are caught and
			// kept from the view, with the stroke itself hidden.
			GestureOverlayView gestures = new GestureOverlayView(this);
			gestures.setOrientation(LinearLayout.HORIZONTAL);
			gestures.setEventsInterceptionEnabled(true);
			gestures.setGestureVisible(false);
			gestures.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_SINGLE);
			gestures.addView(graphView);
	
			mLibrary = GestureLibraries.fromRawResource(this, R.raw.graph_gestures);
			// If the gesture set cannot be loaded the activity finishes, but the rest of onCreate
			// still runs because finish returns normally.
			if (!mLibrary.load()) {
				finish();
			}
			gestures.addOnGesturePerformedListener(this);
	
			RelativeLayout graph = (RelativeLayout) findViewById(R.id.graph_main);
			graph.addView(gestures);
			rating_checkbox = (CheckBox)findViewById(R.id.enable_rating);
			// Lifts the checkbox above the overlay that was just added to the same layout.
			rating_checkbox.bringToFront();
			rating_checkbox.setChecked(Preferences.getGraphTimeRatingOn(this));
			rating_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Preferences.setGraphTimeRatingOn(GraphActivity.this, isChecked);
					// Redraws at once with the current type and range, so the ratings appear or
					// disappear right away.
					graph(type, days);
				}
			});
		} catch(Exception e) {
			Utilities.sendDebugReport(e, this,"Failed to start GraphActivity");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			graph(type, days);
		} catch(Exception e){
			Utilities.sendDebugReport(e, this,"Failed to resume GraphActivity");
		}
	}

	/**
	 * Stores the range and shows it in the toast but does not redraw, so callers follow it with
	 * graph.
	 */
	public void setDays(int n) {
		this.days = n;
		dayChangeToast.setText(getString(R.string.current_view_graph, n));
		dayChangeToast.show();
	}

	/**
	 * Each set_type_* handler takes a View so it can serve as a layout click handler; it sets the
	 * type, redraws and logs the choice.
	 */
	public void set_type_time(View v) {
		type = TYPE_TIME;
		graph(type, days);
		// Only the times graph offers the rating overlay, so only this handler shows the checkbox
		// again.
		rating_checkbox.setVisibility(View.VISIBLE);
		FlurryUtil.trackGraphType(type, days);
	}
	public void set_type_duration(View v) {
		type = TYPE_DURATION;
		graph(type, days);
		// no rating for x-scale
		rating_checkbox.setVisibility(View.INVISIBLE);
		FlurryUtil.trackGraphType(type, days);
	}
	public void set_type_sleep(View v) {
		type = TYPE_SLEEP;
		graph(type, days);
		// no rating for x-scale
		rating_checkbox.setVisibility(View.INVISIBLE);
		FlurryUtil.trackGraphType(type, days);
	}
	public void set_type_awake(View v) {
		type = TYPE_AWAKE;
		graph(type, days);
		// no rating for x-scale
		rating_checkbox.setVisibility(View.INVISIBLE);
		FlurryUtil.trackGraphType(type, days);
	}
	public void set_type_pattern(View v) {
		type = TYPE_PATTERN;
		graph(type, days);
		// no rating for x-scale
		rating_checkbox.setVisibility(View.INVISIBLE);
		FlurryUtil.trackGraphType(type, days);
	}
	public void set_type_debt(View v) {
		type = TYPE_DEBT;
		graph(type, days);
		// no rating for x-scale
		rating_checkbox.setVisibility(View.INVISIBLE);
		FlurryUtil.trackGraphType(type, days);
	}
	public void set_range_10(View v) {
		setDays(10);
		graph(type, days);
		FlurryUtil.trackGraphType(type, days);
	}
	public void set_range_30(View v) {
		setDays(30);
		graph(type, days);
		FlurryUtil.trackGraphType(type, days);
	}
	public void set_range_60(View v) {
		setDays(60);
		graph(type, days);
		FlurryUtil.trackGraphType(type, days);
	}
	public void set_range_180(View v) {
		setDays(180);
		graph(type, days);
		FlurryUtil.trackGraphType(type, days);
	}
	public void set_range_360(View v) {
		setDays(360);
		graph(type, days);
		FlurryUtil.trackGraphType(type, days);
	}
	public void set_range_all(View v) {
		setDays(getAllDays());
		graph(type, days);
		// just track it's "all"
		FlurryUtil.trackGraphType(type, -1);
	}
	
	/**
	 * Counts whole days from the oldest awake time to today. For example, a gap of 5.4 days
	 * divides to 5 with integer division, and adding 2 gives 7.
	 */
	private int getAllDays() {
		int days = 10;
		// could do "SELECT min(awake)"
		Cursor c = managedQuery( HoursProvider.CONTENT_URI, 
				HoursProvider.HoursColumn.PROJECTION, null, null, "awake ASC");
			// With an empty table the default of 10 days is kept; the cursor is closed only on
			// this branch, once the activity no longer manages it.
			if(c.getCount() != 0 ) {
				c.moveToFirst();
				// +2 to round, column 2 holds the awake time
				days = (int)(( SleepBot.getToday_UTCtime() - c.getLong( 2 ))/86400000l + 2l);
				// A record later than today would give a negative count; abs makes it positive.
				days = Math.abs(days);
				stopManagingCursor(c);
				c.close();
			}
		if (days > MAX_DAYS)
			days = MAX_DAYS-10;
		return days;
	}
	
	/**
	 * Returns whether anything was drawn. If the statistics fail, the view keeps its old graph and
	 * is not invalidated.
	 */
	private boolean graph(int type, int days) {
		// type is one of integer values defined in this class
		if ( getStats(days) || (type == TYPE_PATTERN)) {
			if (type == TYPE_TIME) graph_time(days);
			if (type == TYPE_DURATION) graph_duration(days);
			if (type == TYPE_SLEEP) graph_hour(true,days);
			if (type == TYPE_AWAKE) graph_hour(false,days);
			if (type == TYPE_PATTERN) graph_distribution(days);
			if (type == TYPE_DEBT) graph_debt(days);
			graphView.invalidate(); // indicate for onDraw
			return true;
		}
		return false;
	}
	
	/**
	 * If fetching the pattern throws, an empty 3×0 array is drawn instead, so the view gets no
	 * points rather than the activity failing.
	 */
	private void	graph_distribution(int nDays) {
		float[][] pattern;
		try {
			pattern = SleepBot.stat_manager.getPatternData(nDays);
		} catch (Exception e) {
			e.printStackTrace();
			pattern = new float[3][0];
		}
		
		ArrayList<String> pattern_dates = SleepBot.stat_manager.dates;
		String[] hor_labels = new String[pattern_dates.size()]; //string of date month-date
		
		int i=0;
		int mod_value;
		mod_value = pattern_dates.size()/modVal_hor;
		if (mod_value == 0) mod_value = 1;
		
		for(String date:pattern_dates){
			// Only every mod_value-th date gets a label; the others get empty strings so the array
			// still has one entry per date.
			hor_labels[i] = i%mod_value==0 ? getDateString(date) : "";
			i++;
		}

		setTitleRangePortion(TYPE_PATTERN_TEXT);
		graphView.set_pattern(pattern, title, hor_labels,
				getLabelDistribY_(getApplicationContext()), TYPE_PATTERN, nDays,12,12,null);
	}
	
	/**
	 * Stores desc as the current title and returns it; the share item reads the field later.
	 */
	private String setTitleRangePortion(String desc){
		title = desc;
		return title;
	}
	
	/**
	 * Each x array has 24 entries, one per hour, with a label every third hour. Each y array has
	 * 25 entries, labelled every fourth entry from index 1.
	 */
	public interface GraphLabels {
		public static final String[] pattern_x_12 = {
				 "12am","","","3am","","","6am","","","9am","","","12pm","","","3pm","","","6pm","","","9pm","","",};
		public static final String[] pattern_x_24 = {
				 "0:00","","","3:00","","","6:00","","","9:00","","","12:00","","","15:00","","","18:00","","","21:00","","",};
		public static final String[] distribution_y_12_ = {
				 "","1am","","","","5am","","","","9am","","","","1pm","","","","5pm","","","","9pm","","","",};
		public static final String[] distribution_y_24_ = {
				 "","01:00","","","","05:00","","","","09:00","","","","13:00","","","","17:00","","","","21:00","","","",};
	}
	
	// get labels based on user prefs
	public static String[] getLabelDistribY_(Context c){	 
		// The array is picked by the user's 24-hour clock preference.
		return (Preferences.getUse24(c)) ? GraphLabels.distribution_y_24_ :
			GraphLabels.distribution_y_12_;
	}

	public static String[] getLabelPatternX(Context c){
		return (Preferences.getUse24(c)) ? GraphLabels.pattern_x_24 :
			GraphLabels.pattern_x_12;
	}

	// bedtime, wake hour
	private void graph_hour(boolean asleep,int nDays) {
		// Counts per clock hour of bedtimes or of wake times, filled in stat_manager by getStats.
		float[] rawdata;
		if (asleep) {
			rawdata = SleepBot.stat_manager.numPerSleep;
		} else {
			rawdata = SleepBot.stat_manager.numPerAwake;
		}
		// x labels, draw ever n-hr since probably not too many hours
		float data_max = Integer.MIN_VALUE;
		float data_min = Integer.MAX_VALUE;
		
		for (int i = 0, ii = rawdata.length; i<ii; i++){
			if (data_max < rawdata[i]) {
				data_max = rawdata[i];
			}
			if (data_min > rawdata[i]) {
				data_min = rawdata[i];
			}
		}
		int data_max_int = (int)data_max;
		// One y label per whole count from 0 to the maximum, with index 0 drawn at the top.
		String[] y_labels = new String[data_max_int + 1];
		String[] x_labels = getLabelPatternX(getApplicationContext());
		
		y_labels[0] = String.valueOf(data_max_int);
		int mod_value = data_max_int/6; //6 y values
		mod_value = mod_value==0 ? 1 : mod_value;
		
		// Fills labels from the bottom up. With a maximum of 12 the step is 2: index 12 gets "0",
		// index 11 gets "", and so on up to index 0, which gets "12".
		for (int i = data_max_int, j=0; j<=data_max_int; i--,j++) {
			y_labels[i] = j%mod_value==0 ? String.valueOf(j) : "";
		}
		
		setTitleRangePortion(asleep ? TYPE_SLEEP_TEXT : TYPE_AWAKE_TEXT);
		// The maximum and the spread between the largest and smallest count are passed as
		// truncated ints.
		graphView.set(rawdata,title, x_labels, y_labels, type,nDays, 
				data_max_int, (int) (data_max - data_min),null);
	}
	
	private void graph_duration(int nDays) {
		// Thirteen hour buckets; the last one covers 12 hours or more.
		String[] labels = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12+"};
		float[] rawdata = SleepBot.stat_manager.numPerHour;
		
		float data_max = Integer.MIN_VALUE;
		float data_min = Integer.MAX_VALUE;
		
		for(float v : rawdata) { // for-each loop
			if (data_max < v) {
				data_max = v;
			}
			if (data_min > v) {
				data_min = v;
			}
		}
		
		int data_max_int = (int)data_max;
		String[] y_labels = new String[data_max_int + 1];
		y_labels[0] = String.valueOf(data_max_int);
		
		// About ten labelled ticks: a maximum of 25 gives a step of 2, so 0, 2, 4 … are shown.
		int mod_value = data_max_int/10; //10 y values
		mod_value = (mod_value==0) ? 1 : mod_value;
		
		for (int i = data_max_int, j=0; j<=data_max_int; i--,j++) {
			y_labels[i] = j%mod_value==0 ? String.valueOf(j) : "";
		}

		setTitleRangePortion(TYPE_DURATION_TEXT);
		graphView.set(rawdata, title,labels, y_labels, TYPE_DURATION, nDays,
				data_max_int, (int) (data_max - data_min), null);
	}
	
	private void graph_time(int nDays) {
		// Hours slept per date; each date is looked up in records, so every entry in dates must
		// have a record.
		records = SleepBot.stat_manager.getStats();
		dates = SleepBot.stat_manager.dates;
		float[] data = new float[dates.size()];
		String[] labels = new String[dates.size()];
		int i = 0;
		int mod_value;
		mod_value = dates.size()/modVal_hor;
		mod_value = (mod_value==0)? 1 : mod_value;
		for(String date:dates){
			data[i] = (float)(records.get(date).hour);
			labels[i] = i%mod_value==0 ? getDateString(date) : "";
			i++;
		}
		// A fixed 0–12 axis: index 0 is "12+" at the top, and indexes 1 to 12 hold 11 down to 0.
		int data_max = 12;
		String[] y_labels = new String[data_max + 1];		
		y_labels[0] = "12+";
		
		for (int hour = data_max-1, j=1; hour>=0; hour--,j++) {
			y_labels[j] = String.valueOf(hour);
		}

		setTitleRangePortion(TYPE_TIME_TEXT);
		// Ratings are passed only when the checkbox preference is on; otherwise null is passed.
		boolean allowRating = Preferences.getGraphTimeRatingOn(this);
		if (allowRating) {
			float[] ratings = new float[dates.size()];
			i = 0;
			for(String date:dates){
				ratings[i++] = (float)(records.get(date).rating);
			}
			graphView.set(data, title, labels, y_labels, TYPE_TIME, nDays,
					data_max, data_max, ratings);
		} else {
			graphView.set(data, title, labels, y_labels, TYPE_TIME, nDays,
					data_max, data_max, null);			
		}
	}
	
	/**
	 * Debt per date is the optimal hours minus the hours slept, floored at zero. With 8 optimal,
	 * 6.5 slept gives 1.5 and 9 slept gives 0.
	 */
	private void graph_debt(int nDays) {
		records = SleepBot.stat_manager.getStats();
		dates = SleepBot.stat_manager.dates;
		float optimalHour = Preferences.getOptimalHour(this);
		// sleep debt data
		float[] data = new float[dates.size()];
		float[] ratings = new float[dates.size()];
		String[] labels = new String[dates.size()];
		int i = 0;
		int mod_value;
		mod_value = dates.size()/modVal_hor;
		mod_value = (mod_value==0)? 1 : mod_value;
		for(String date:dates){
			data[i] = (float)(optimalHour-records.get(date).hour);
			ratings[i] = (float)(records.get(date).rating);
			
			if ( data[i] < 0) 
				data[i] = 0; // over sleep = no debt
			
			labels[i] = i%mod_value==0 ? getDateString(date) : "";
			i++;
		}
		int data_max = 12;
		String[] y_labels = new String[data_max + 1];
		y_labels[0] = "12+";
		
		for (int hour = data_max-1, j=1; hour>=0; hour--,j++) {
			y_labels[j] = String.valueOf(hour);
		}
		setTitleRangePortion(TYPE_DEBT_TEXT);
		graphView.set(data, title, labels, y_labels, TYPE_DEBT,nDays, 
				data_max, data_max,ratings);
	}
	
	/**
	 * Joins characters 4–5 and 6–7 with a slash, in the order the preference picks, then adds a
	 * space and characters 8–9, so the string needs at least 10 characters.
	 */
	private String getDateString(String date) {
		// save the dd/mm or mm/dd format
		if(useDDMM == null)
			useDDMM = Preferences.getDateFormat(this).substring(0,2).equals("dd");
		
		String day = useDDMM? date.substring(6, 8) + "/" + date.substring(4, 6)
				: date.substring(4, 6) + "/" + date.substring(6, 8);
		return day + " " + date.substring(8, 10);
	}

	/**
	 * Replaces the shared stat_manager on every call and queries records whose awake time lies
	 * after today's value minus (days − 1) days and before today's value plus one day, a window of
	 * days day-lengths.
	 */
	private boolean getStats(int days) {
		SleepBot.stat_manager = new Statistics(this);
		long firstday_utc = ( SleepBot.getToday_UTCtime() - (long)days*86400000l + 86400000l);
		SleepBot.stat_manager.cur = managedQuery( HoursProvider.CONTENT_URI,
				HoursProvider.HoursColumn.PROJECTION, "awake<"+ (SleepBot.getToday_UTCtime()+86400000l) +
				" and awake>"+firstday_utc, null, "awake DESC");
		if(type == TYPE_PATTERN) { // for pattern fetch within function
			// Returning false still lets graph() draw the pattern, since graph() also checks the
			// type; the pattern data is fetched inside graph_distribution, which closes the cursor.
			stopManagingCursor(SleepBot.stat_manager.cur);
			return false;
		} else if(type == TYPE_TIME || type == TYPE_DURATION || type == TYPE_DEBT) {
			// The time, duration and debt kinds succeed unless the time statistics return -1;
			// bedtime and wake-time kinds use the record statistics instead.
			return SleepBot.stat_manager.doNDayTimeStat(days, false) != -1;
		} else {
			return SleepBot.stat_manager.doNDayRecordStat(days, false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Three items in group MENU with ids MENU, MENU+1 and MENU+2; onOptionsItemSelected
		// matches these same ids.
		menu.add(MENU, MENU, MENU, R.string.share).setIcon(android.R.drawable.ic_menu_gallery);
		menu.add(MENU, MENU + 1, MENU + 1, R.string.menu_graph_help).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(MENU, MENU + 2, MENU + 2, R.string.menu_graph_expl).setIcon(
				android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog.Builder alt_bld = null;
		String title = "";
		String text = "";
		// Share saves the graph's PNG under the current title and returns without a dialog.
		if (item.getItemId() == MENU) {
			Functions.saveImage(graphView.getPNG(), this, this.title);
			return true;
		}
		if (item.getItemId() == MENU + 1) {
			title = getString(R.string.graph_help_title);
			text = getString(R.string.graph_help);
		}
		// The explanation text depends on the graph kind now shown.
		if (item.getItemId() == MENU + 2) {
			if (type == TYPE_TIME) {
				title = getString(R.string.TYPE_TIME_TEXT);
				text = getString(R.string.graph_time);
			}
			if (type == TYPE_DURATION) {
				title = getString(R.string.TYPE_DURATION_TEXT);
				text = getString(R.string.graph_duration);
			}
			if (type == TYPE_SLEEP) {
				title = getString(R.string.TYPE_SLEEP_TEXT);
				text = getString(R.string.graph_sleep);
			}
			if (type == TYPE_AWAKE) {
				title = getString(R.string.TYPE_AWAKE_TEXT);
				text = getString(R.string.graph_awake);
			}
			if (type == TYPE_PATTERN) {
				title = getString(R.string.TYPE_PATTERN_TEXT);
				text = getString(R.string.graph_pattern);
			}
		}
		// The help and explanation items both end here in a dialog whose button only dismisses it.
		alt_bld = new AlertDialog.Builder(this);
		alt_bld.setTitle(title).setMessage(text)
				.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		alt_bld.show();
		return true;
	}

	/* Touch modifiers, zoom for now */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Only the best match is used. It must score above 1.0 and must not be named "future" or
		// "past"; zoom out widens the range by 10 days and zoom in narrows it by 10.
		ArrayList<Prediction> predictions = mLibrary.recognize(gesture);
		if (predictions.size() > 0) {
			Prediction prediction = predictions.get(0);
			if (prediction.score > 1.0 && !prediction.name.equals("future")
					&& !prediction.name.equals("past")) {
				if (prediction.name.equals("zoom out")) {
					// days is raised before setDays runs, so the toast shows the new value; at
					// MAX_DAYS or more it resets to the full range of records.
					setDays(days += 10);
					if (days >= MAX_DAYS) {
						days = getAllDays();
						Toast.makeText(this, getString(R.string.graph_maximum_range), Toast.LENGTH_SHORT).show();
					}
					graph(type, days);
				} else if (prediction.name.equals("zoom in")) {
					// Going from 10 down to 0 resets the range to 10 and shows the minimum-range
					// toast without redrawing.
					setDays(days -= 10);
					if (days > 0) {
						if (days >= MAX_DAYS) {
							days = getAllDays();
							// days overflow in display
							Toast.makeText(this, getString(R.string.graph_maximum_range), Toast.LENGTH_SHORT).show();
						} else {
							graph(type, days);
						}
					} else {
						days = 10;
						Toast.makeText(this, getString(R.string.graph_minimum_range), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	@Override
	public boolean onLongClick(View v) {
		// Long clicks are not consumed.
		return false;
	}
	@Override
	public void onStart() {
		super.onStart();
		// The analytics session opens in onStart and closes in onStop, so each visible period gets
		// one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
		FlurryAgent.onEvent(getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
