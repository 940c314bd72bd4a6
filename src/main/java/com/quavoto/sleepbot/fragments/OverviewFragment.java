/*
 * Shows the user's recent sleep on the overview screen: a graph of the last ten days and two text
 * lines with average sleep and sleep debt. Each time the fragment resumes it redraws both and
 * registers an observer on the hours content URI, and it removes that observer on pause, so the
 * screen redraws on data changes only while visible. A stored preference picks either a duration
 * bar graph or a sleep pattern graph. Each chart builds a Statistics object over a queried cursor,
 * reads its dates and values, then closes the cursor.
 */
package com.quavoto.sleepbot.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.GraphActivity;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Statistics;
import com.quavoto.sleepbot.utils.CrashUtils;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;
import com.quavoto.sleepbot.utils.Utils;
import com.quavoto.sleepbot.views.GraphView;

import java.util.ArrayList;
import java.util.HashMap;

public class OverviewFragment extends BaseFragment {
	
	
	/**
	 * Set in onActivityCreated and used as the Context for every query and preference read, so
	 * graph and refreshTextViews must not run before it.
	 */
	private MainFragmentActivity mActivity;
	private View mView;
	private GraphView graphView;
	private TextView debtTextView, averageTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.overview, null);
		graphView = (GraphView) mView.findViewById(R.id.graph_container);
		debtTextView = (TextView) mView.findViewById(R.id.current_debt);
		averageTextView = (TextView) mView.findViewById(R.id.average_sleep);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (MainFragmentActivity) getActivity();
		graphView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(mActivity, GraphActivity.class));
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume so the observer never calls graph() while the
		// fragment is paused.
		mActivity.getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	public void onResume() {
		super.onResume();
		graph();
		refreshTextViews();
		// notifyForDescendants is true, so changes to URIs under CONTENT_URI also trigger a
		// redraw.
		mActivity.getContentResolver().registerContentObserver(HoursProvider.CONTENT_URI, true, observer);
	}
	
	/**
	 * The Handler binds to the looper of the thread that constructs the fragment, and onChange is
	 * posted there, so the view updates run on that thread.
	 */
	private OverViewContentObserver observer = new OverViewContentObserver(new Handler());
	
	private class OverViewContentObserver extends ContentObserver {
        public OverViewContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Sends the Uri form of the callback to the one-argument form so either dispatch path
            // causes one redraw.
            onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange) {
        	graph();
            refreshTextViews();
        }
    }
	
	private void graph(){
		try{
            graphView.setDrawDisconnectedLines(Preferences.showDisconnectedLines(mActivity));
			// A value of "1" draws the pattern graph and "0" the duration graph; any other value
			// leaves the graph as it was.
			String graphType = Preferences.getDefaultGraph(mActivity);
            if(graphType.equals("1"))
            	graph_pattern(graphView);
            if(graphType.equals("0"))
            	graph_duration(graphView);
        } catch(Exception e) {
        	// Any exception from either chart is logged here rather than thrown out of onResume or
        	// onChange.
        	CrashUtils.logException("Cannot execute graph." , e);
        }
	}
	
	private void graph_duration(GraphView graphView){
		
		Activity activity = getActivity();
		if (activity == null){
			Crashlytics.logException(new RuntimeException("Activity was not attached."));
			return;
		}
		
		Statistics stat_manager = new Statistics(mActivity);
        ArrayList<String> dates;
	    HashMap<String, Statistics.Stat> records;
	    // 86400000 ms is one day, so the window runs from nine days before today's start to the
	    // end of today, ten days in all, newest first.
	    stat_manager.cur = mActivity.getContentResolver()
				.query(HoursProvider.CONTENT_URI,
						HoursProvider.HoursColumn.PROJECTION,
						"awake<" + (Functions.getTodayStartTime() + 86400000L)
						+ " and awake>" + (Functions.getTodayStartTime() - 86400000L * 10 + 86400000L),
						null, "awake DESC");
	    stat_manager.doNDayTimeStat(10, false);
	    records = stat_manager.getStats();
	    dates = stat_manager.dates;
	    if(stat_manager.cur != null) stat_manager.cur.close();
	    
	    if(dates != null){
			float[] data = new float[dates.size()];
			String[] horlabels = new String[dates.size()];
			int counter = 0;
			for(String date : dates){
				Statistics.Stat stat = records.get(date);
				data[counter] = (float) stat.hour;
				// Dates are read with characters 4-5 as month and 6-7 as day; a format starting
				// with "dd" gives day/month labels, any other format month/day.
				if(Preferences.getDateFormat(mActivity).substring(0, 2).equals("dd")) // d/m
					horlabels[counter] = date.substring(6, 8) + "/" + date.substring(4, 6);
				else // m/d
					horlabels[counter] = date.substring(4, 6) + "/" + date.substring(6, 8);
				counter++;
			}
			
			// Thirteen axis labels from top to bottom, with the top one standing for twelve hours
			// or more.
			String[] verlabels = new String[] {"12+", "11", "10", "9", "8", "7", "6", "5", "4", "3", "2", "1", "0"};
			graphView.setTitleAlign(Paint.Align.CENTER);
			graphView.set(data, getString(R.string.overview_graph_title), horlabels, verlabels, GraphActivity.TYPE_TIME, 10, 12, 12, null);
		}
	}
	
	private void refreshTextViews(){
		Statistics stats_manager = Functions.getStatsWithResetTime(mActivity);
		String average = Utils.numberToHours(stats_manager.getAverageHour(false));
		averageTextView.setText(average);
		String debt = Utils.numberToHours(stats_manager.getDebt(false));
		debtTextView.setText(debt);
		if(stats_manager.cur != null) stats_manager.cur.close();
	}
	
	public void graph_pattern(GraphView g){
		Statistics stats_manager = new Statistics(mActivity);
		// 864000000L is ten days, so this bound is also nine days before today's start, the same
		// window as graph_duration.
		stats_manager.cur = mActivity.getContentResolver()
				.query(HoursProvider.CONTENT_URI,
						HoursProvider.HoursColumn.PROJECTION,
						"awake<" + (Functions.getTodayStartTime() + 86400000L)
						+ " and awake>" + (Functions.getTodayStartTime() - 864000000L + 86400000L),
						null, "awake DESC");
        float[][] vals;
        try {
        	vals = stats_manager.getPatternData(10);
        } catch (Exception e) {
        	SLog.e("Wtf: {}",e);
        	// Three empty series stand in for the pattern data so set_pattern still runs and draws
        	// an empty chart.
        	vals = new float[][]{new float[0], new float[0], new float[0]};
        }
        
        ArrayList<String> dates = stats_manager.dates;
        stats_manager.cur.close();
		
		String[] horlabels = new String[dates.size()];
		int counter = 0;
		// Labels only every Nth date so about ten labels are shown; with 25 dates N is 2 and
		// indices 0, 2, 4 … get labels, and with fewer than ten dates N becomes 1 and every date
		// is labeled.
		int mod_value = dates.size() / 10;
		if(mod_value == 0) mod_value = 1;
		boolean dd = Preferences.getDateFormat(mActivity).substring(0, 2).equals("dd");
		for(String date : dates){
			horlabels[counter] = counter % mod_value != 0 ? "" : dd? date.substring(6, 8) + "/" + date.substring(4, 6) : date.substring(4, 6) + "/" + date.substring(6, 8);
			counter++;
		}
		g.setTitleAlign(Paint.Align.CENTER);
		g.set_pattern(vals, getString(R.string.DURATION_GRAPH_DEFAULT), horlabels, GraphActivity.getLabelDistribY(mActivity), GraphActivity.TYPE_PATTERN, 10, 12, 12, null);
	}
	
}
