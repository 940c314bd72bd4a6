/*
 * Builds the home tracking screen: a GraphView is created once in onCreate and refilled on every
 * resume with either a sleep duration chart or a sleep pattern chart of the last ten days, chosen
 * by the default graph preference. Both chart builders query HoursProvider for rows whose awake
 * time falls in that window, hand the cursor to a Statistics object that is also published as
 * SleepBot.stat_manager, and turn its date keys into sparse axis labels. Button handlers open the
 * history, movement history, add-entry and extra-graph screens, and the options menu edits a sleep
 * session or saves the graph as an image.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.views.GraphView;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.helpers.utils.Utilities;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Statistics;
import com.quavoto.sleepbot.tracking.MovementHistoryActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the default graph of the last ten days and links to the history and
 * graph screens.
 */
public class TrackingActivity extends Activity {

    public static final String TAG = "Tracking Activity";

    /**
     * Menu.FIRST is 1, so this is 13; it serves as group, id and order of the edit item, and MENU
     * + 1 identifies the save item.
     */
    private static final int MENU = Menu.FIRST + 12;

    private GraphView graphView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tracking_default_graph);

        ((TextView) findViewById(R.id.tracking_top_text)).setText(SleepBot
                .getToday_LocalText());

        graphView = new GraphView(this);
        // Keeps a cached bitmap of the rendered graph, which the save menu item exports through
        // getPNG.
        graphView.setDrawingCacheEnabled(true);
        LinearLayout ll = (LinearLayout) findViewById(R.id.graph_main);
        ll.addView(graphView);
    }

    /**
     * Rebuilds the chart on every resume, so data added or changed on screens started from here
     * shows when the user returns.
     */
    public void onResume() {
        super.onResume();
        graph();
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();
        FlurryAgent.onEvent(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public void view_history(View view) {
        Intent i = new Intent(this, TrackingData.class);
        startActivity(i);
    }

    /**
     * Called when user clicks on button to view movement history
     * 
     * @param view
     */
    public void view_movement_history(View view) {
        Intent i = new Intent(this, MovementHistoryActivity.class);
        startActivity(i);
    }

    public void add_data(View v) {
        // Implicit insert intent on the hours content URI; the system picks whichever activity
        // handles inserts for that URI.
        Intent i = new Intent(Intent.ACTION_INSERT, HoursProvider.CONTENT_URI);
        startActivity(i);
    }

    private void graph() {
        // Value "1" draws the pattern chart and "0" the duration chart; any other value leaves the
        // graph data as it was, though it is still invalidated.
        String graphType = Preferences.getDefaultGraph(this);

        if (graphType.equals("1")) {
            // pattern
            graph_pattern(graphView, this);
        }

        if (graphType.equals("0")) {
            graph_duration(graphView, this);

        }
        graphView.invalidate();
    }

    public void more_graphs(View v) {
        Intent intent = new Intent(this, com.quavoto.sleepbot.activities.GraphActivity.class);
        startActivity(intent);
    }

    // ////////////////////////////////////////////////////////
    // ///////////////DURATION GRAPH METHOD ///////////////////
    // ////////////////////////////////////////////////////////

    private void graph_duration(GraphView graph, Activity activity) {
        Statistics tracking = new Statistics(this);
        // Static shared reference, replaced on each redraw, so code reading SleepBot.stat_manager
        // sees the statistics of the latest chart.
        SleepBot.stat_manager = tracking;

        HashMap<String, Statistics.Stat> stats;
        ArrayList<String> dates;
        Statistics.Stat stat;

        // One day is 86,400,000 ms and ten days 864,000,000, which stays below the int limit;
        // start is nine days before today's time value and the query's upper bound one day after
        // it, a ten-day window.
        long start = SleepBot.getToday_UTCtime() - 24 * 3600 * 1000 * 10
                + 24 * 3600 * 1000;
        tracking.cur = getContentResolver().query(HoursProvider.CONTENT_URI,
                HoursProvider.HoursColumn.PROJECTION,
                "awake"
                        + "<"
                        + (SleepBot.getToday_UTCtime() + 24 * 3600 * 1000)
                        + " and " + "awake" + ">"
                        + start, null, "awake"
                        + " DESC");
        // The cursor must be assigned before this call and is closed right after it; dates and
        // stats are then read from the same object.
        tracking.doNDayTimeStat(10, false);
        tracking.cur.close();

        // data points to graph
        stats = tracking.getStats();
        dates = tracking.dates;

        float[] data = new float[dates.size()];
        String[] horlabels = new String[dates.size()];
        String[] verlabels = new String[12 + 1];
        float[] feel_ratings = new float[dates.size()];
        int i = 0;

        // Labels only every div-th date so about ten show: 25 dates give div 2, labelling indices
        // 0, 2, 4 and so on; fewer than ten dates give 0, raised to 1 so every date is labelled
        // and the modulo never divides by zero.
        int div = dates.size() / 10;
        if (div == 0)
            div = 1;

        for (String key : dates) {
            stat = stats.get(key);
            data[i] = (float) stat.hour;
            feel_ratings[i] = (float) stat.rating;

            if (i % div != 0)
                horlabels[i] = "";
            else if (Preferences.getDateFormat(activity).substring(0, 2)
                    .equals("dd")) {
                // Keys are sliced by position, characters 6 to 7 and 4 to 5, and the two parts are
                // swapped depending on whether the date format preference starts with dd.
                horlabels[i] = key.substring(6, 8) + "/" + key.substring(4, 6);
            } else {
                horlabels[i] = key.substring(4, 6) + "/" + key.substring(6, 8);
            }
            i++;
        }
        // vertical labels
        i = 1;
        // Fills all 13 slots from top to bottom: 12+, then 11 down to 0.
        verlabels[0] = "12+";
        for (int hour = 11; hour >= 0; hour--) {
            verlabels[i] = String.valueOf(hour);
            i += 1;
        }
        graphView.set(data,
                getString(R.string.DURATION_GRAPH_DEFAULT), horlabels,
                verlabels, GraphActivity.TYPE_TIME, 10, 12, 12, feel_ratings);
    }

    // ////////////////////////////////////////////////////////
    // ///////////////PATTERN GRAPH METHOD ///////////////////
    // ////////////////////////////////////////////////////////

    public static void graph_pattern(GraphView g, Activity context) {
        // Static so it can fill any GraphView for any activity; it uses the same ten-day awake
        // window as the duration chart.
        Statistics tracking = new Statistics(context);
        SleepBot.stat_manager = tracking;

        long start = (SleepBot.getToday_UTCtime() - 24 * 3600 * 1000 * 10 + 24 * 3600 * 1000);
        // getPatternData closes the cursor.
        tracking.cur = context.getContentResolver().query(HoursProvider.CONTENT_URI,
                HoursProvider.HoursColumn.PROJECTION,
                "awake"
                        + "<"
                        + (SleepBot.getToday_UTCtime() + 24 * 3600 * 1000)
                        + " and " + "awake" + ">"
                        + start, null, "awake"
                        + " DESC");

        float[][] pattern_data;
        try {
            // On any failure the chart gets three empty series instead, so the screen still draws,
            // with no data.
            pattern_data = tracking.getPatternData(10);
        } catch (Exception e) {
            e.printStackTrace();
            pattern_data = new float[][] { new float[0], new float[0],
                    new float[0] };
        }
        ArrayList<String> dates = tracking.dates;
        // dates to show in first graph
        String[] horlabels = new String[dates.size()];

        int i = 0;
        int div = dates.size() / 10;
        if (div == 0)
            div = 1;

        // Computed once before the loop, unlike the duration builder, which reads the preference
        // for each labelled date.
        boolean dd = Preferences.getDateFormat(context).substring(0, 2)
                .equals("dd");
        for (String key : dates) {

            if (i % div == 0) {
                if (dd) {
                    horlabels[i] = key.substring(6, 8) + "/"
                            + key.substring(4, 6);
                } else {
                    horlabels[i] = key.substring(4, 6) + "/"
                            + key.substring(6, 8);
                }

            } else {
                horlabels[i] = "";
            }
            i++;
        }

        // No feel ratings are passed for the pattern chart, and the vertical labels come from
        // GraphActivity rather than being built here.
        g.set_pattern(pattern_data,
                context.getString(R.string.DURATION_GRAPH_DEFAULT),
                horlabels, GraphActivity.getLabelDistribY_(context), GraphActivity.TYPE_PATTERN, 10,
                12, 12, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(MENU, MENU, MENU,
                getApplication().getText(R.string.setting_menu_home_1))
                .setIcon(android.R.drawable.ic_menu_edit);
        menu.add(MENU, MENU + 1, MENU + 1,
                getString(R.string.menu_graph_save)).setIcon(
                android.R.drawable.ic_menu_gallery);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Failures while editing a session are sent as a debug report instead of propagating out
        // of the menu handler.
        if (item.getItemId() == MENU) {
            try {
                Functions.modify_sleep_session(this);
            } catch (Exception e) {
                Utilities.sendDebugReport(e, this,
                        "Modifying Sleep Session Failed");
            }
        }
        if (item.getItemId() == MENU + 1) {
            // This is the only path that returns false; every other path reports the item as
            // handled.
            if (graphView == null) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.toast_graph_not_found),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            // Exports the graph under the fixed name CurrentPeriodSleepPattern, whichever chart
            // type is currently drawn.
            Functions.saveImage(graphView.getPNG(), this, "CurrentPeriodSleepPattern");
        }
        return true;
    }
}
