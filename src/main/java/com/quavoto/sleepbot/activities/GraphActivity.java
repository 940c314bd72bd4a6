/*
 * Turns sleep records from HoursProvider into value arrays and axis labels for a GraphView, and
 * lets the user pick a graph type and a day range. Each type button, range choice, rating toggle
 * and resume calls graph with the current type and days. graph first rebuilds stat_manager through
 * getStats, using the records inside the day window. It then sends control to one graph_* method,
 * which fills the shared title and passes its arrays to the view. The share button saves the
 * view's PNG together with the current title.
 */
package com.quavoto.sleepbot.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Statistics;
import com.quavoto.sleepbot.utils.AppUtils;
import com.quavoto.sleepbot.utils.FlurryUtil;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.views.GraphView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This creates data for graphs that are drawn in GraphView
 *
 */

public class GraphActivity extends BaseSimpleActivity {

    // METHOD NAMING CONVENTION
    // set_*() changes GraphView values and draws itself
    // graph*() does actual work of setting data to GraphView

    public final static int MAX_DAYS = 6000;

    /**
     * These text fields are filled from string resources in onCreate and become the graph titles.
     */
    public String TYPE_TIME_TEXT;
    public final static int TYPE_TIME = 0;

    public String TYPE_DURATION_TEXT;
    public final static int TYPE_DURATION = 1;

    public String TYPE_SLEEP_TEXT;
    public final static int TYPE_SLEEP = 2;

    public String TYPE_AWAKE_TEXT;
    public final static int TYPE_AWAKE = 3;

    public String TYPE_PATTERN_TEXT;
    public final static int TYPE_PATTERN = 4;

    public String TYPE_DEBT_TEXT;
    public final static int TYPE_DEBT = 5;

    public final static int TYPE_ACCEL = 6;
    public final static int TYPE_SOUND = 7;

    /**
     * Set by each graph_* method before drawing, and given to saveImage when the graph is shared.
     */
    private String title;

    private GraphView graphView;
    private Statistics stat_manager;

    /**
     * Keyed by the date strings in stat_manager.dates, and refilled by graph_time and graph_debt.
     */
    private HashMap<String, Statistics.Stat> records;

    private ArrayList<String> dates;

    private int days;
    private int type;

    /**
     * Static and null until the first getDateString call; after that it is shared by every
     * instance.
     */
    private static Boolean useDDMM = null;

    /**
     * The horizontal date axis shows about this many labels: every (count/8)-th date gets one, so
     * 30 dates give a step of 3 and labels at indices 0, 3, 6 and so on.
     */
    private final static int modVal_hor = 8;

    private CheckBox rating_checkbox;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.graphs);

        // The view is built in code and added to the layout root, so the layout itself holds no
        // graph.
        graphView = new GraphView(this);

        graphView.setDrawingCacheEnabled(true);
        graphView.enableUseBackgroundInsteadOfAxis();
        graphView.setUseVerticalTicker(false);
        graphView.setDrawDisconnectedLines(Preferences.showDisconnectedLines(this));

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.graph_main);
        mainLayout.addView(graphView);

        // Any failure while the controls are being set up is sent as a debug report instead of
        // ending the activity.
        try {
            TYPE_TIME_TEXT = getString(R.string.TYPE_TIME_TEXT);
            TYPE_DURATION_TEXT = getString(R.string.TYPE_DURATION_TEXT);
            TYPE_SLEEP_TEXT = getString(R.string.TYPE_SLEEP_TEXT);
            TYPE_AWAKE_TEXT = getString(R.string.TYPE_AWAKE_TEXT);
            TYPE_PATTERN_TEXT = getString(R.string.TYPE_PATTERN_TEXT);
            TYPE_DEBT_TEXT = getString(R.string.TYPE_DEBT_TEXT);

            findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Functions.saveImage(graphView.getPNG(), GraphActivity.this, title);
                }
            });

            // Choose Range

            Spinner range_spinner = (Spinner) findViewById(R.id.range_spinner);

            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this, R.array.range_choices, android.R.layout.simple_spinner_item);
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            range_spinner.setAdapter(adapter);

            range_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Position 0 graphs all recorded days; positions 1 to 5 set ranges of 10, 30,
                    // 60, 180 and 360 days.
                    switch (pos) {
                        case 0:
                            set_range_all();
                            break;
                        case 1:
                            set_range(10);
                            break;
                        case 2:
                            set_range(30);
                            break;
                        case 3:
                            set_range(60);
                            break;
                        case 4:
                            set_range(180);
                            break;
                        case 5:
                            set_range(360);
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // days is also set directly to 10, to match position 1, so the first graph in onResume
            // uses that range.
            range_spinner.setSelection(1);
            days = 10;
            type = TYPE_TIME;

            rating_checkbox = (CheckBox) this.findViewById(R.id.enable_rating);
            rating_checkbox.bringToFront();
            rating_checkbox.setChecked(Preferences.getGraphTimeRatingOn(this));
            rating_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Preferences.setGraphTimeRatingOn(GraphActivity.this, isChecked);
                    // Redraws at once; graph_time reads this preference to decide whether the
                    // rating series is passed.
                    graph(type, days);
                }
            });
        } catch (Exception e) {
            AppUtils.sendDebugReport(e, this, "Failed to start GraphActivity");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws with the current type and days, so records changed while away are shown.
        graph(type, days);
    }

    /**
     * Only stores the value; the graph stays as it is until the next call to graph.
     */
    public void setDays(int days_set) {
        days = days_set;
    }

    public void set_type_time(View v) {
        type = TYPE_TIME;
        graph(type, days);
        // The checkbox is visible only for the time graph, the only graph that reads the rating
        // preference.
        rating_checkbox.setVisibility(View.VISIBLE);
        FlurryUtil.trackGraphType(type, days);
    }

    public void set_type_duration(View v) {
        type = TYPE_DURATION;
        graph(type, days);
        rating_checkbox.setVisibility(View.INVISIBLE);
        FlurryUtil.trackGraphType(type, days);
    }

    public void set_type_sleep(View v) {
        type = TYPE_SLEEP;
        graph(type, days);
        rating_checkbox.setVisibility(View.INVISIBLE);
        FlurryUtil.trackGraphType(type, days);
    }

    public void set_type_awake(View v) {
        type = TYPE_AWAKE;
        graph(type, days);
        rating_checkbox.setVisibility(View.INVISIBLE);
        FlurryUtil.trackGraphType(type, days);
    }

    public void set_type_pattern(View v) {
        type = TYPE_PATTERN;
        graph(type, days);
        rating_checkbox.setVisibility(View.INVISIBLE);
        FlurryUtil.trackGraphType(type, days);
    }

    public void set_type_debt(View v) {
        type = TYPE_DEBT;
        graph(type, days);
        rating_checkbox.setVisibility(View.INVISIBLE);
        FlurryUtil.trackGraphType(type, days);

    }

    public void set_range(int n_days) {
        setDays(n_days);
        graph(type, days);
        FlurryUtil.trackGraphType(type, days);
    }

    public void set_range_all() {
        // search all data
        days = getAllDays();

        graph(type, days);
        // Tracked with -1 rather than the computed day count, to mark the all-data range.
        FlurryUtil.trackGraphType(type, -1);
    }

    private int getAllDays() {
        // search all data
        int stretch = 10;

        // Sorted by awake ascending, so the first row holds the earliest awake time.
        Cursor cursor = this.getContentResolver().query(
                HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
                null, null, "awake ASC"
        );

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();

            // Reads the value at projection index 2 of the first row and treats it as a time in
            // milliseconds.
            int position = 2;
            long earliest_time = cursor.getLong(position);
            long current_time = Functions.getTodayStartTime();
            long diff_time = current_time - earliest_time;
            // Whole days since that time, plus two. For example, 3.5 days before the start of
            // today gives 3 + 2 = 5; a time later than the start of today gives 0 + 2 = 2.
            long diff_days = diff_time / 86400000L + 2;

            stretch = Math.abs((int) diff_days);
        }
        cursor.close();

        // Anything above 6000 becomes 5990; with no rows the default of 10 is kept.
        if (stretch > MAX_DAYS) stretch = MAX_DAYS - 10;
        return stretch;
    }

    private boolean graph(int type, int days) {
        boolean ok = false;
        // getStats is evaluated first, so stat_manager is rebuilt for every type. For the pattern
        // type getStats returns false, and the pattern is drawn anyway.
        if (getStats(days) || type == TYPE_PATTERN) { // Pattern graph can run without stats
            if (type == TYPE_TIME) { // Display Day vs Time
                graph_time(days);
            }
            if (type == TYPE_DURATION) { // Display Duration
                graph_duration(days);
            }
            if (type == TYPE_SLEEP) {
                graph_hour(true, days);
            }
            if (type == TYPE_AWAKE) {
                graph_hour(false, days);
            }
            if (type == TYPE_PATTERN) {
                graph_pattern(days);
            }
            if (type == TYPE_DEBT) {
                graph_debt(days);
            }
            // Redraws the view; the method returns true only when a graph was set.
            graphView.invalidate();
            ok = true;
        }
        return ok;
    }

    private void graph_pattern(int days) {
        float[][] data;
        try {
            // If pattern data cannot be built, three empty rows are graphed instead.
            data = stat_manager.getPatternData(days);
        } catch (Exception e) {
            e.printStackTrace();
            data = new float[][]{{}, {}, {}};
        }
        ArrayList<String> dates = stat_manager.dates;

        String[] horlabels = new String[dates.size()];

        // Fewer than 8 dates give a step of 0, which is raised to 1 so that every date is labelled
        // and no modulo by zero happens.
        int mod_value = dates.size() / modVal_hor;
        if (mod_value == 0) mod_value = 1;

        int i = 0;
        for (String str : dates) {
            horlabels[i] = (
                    i % mod_value != 0
            ) ? "" : getDateString(str);
            i++;
        }

        setTitleRangePortion(TYPE_PATTERN_TEXT);

        graphView.set_pattern(data, title, horlabels, getLabelDistribY(getApplicationContext()), TYPE_PATTERN, days, 12, 12, null);
    }

    private String setTitleRangePortion(String range) {
        title = range;
        return range;
    }

    /**
     * Chooses 24-hour or 12-hour labels from the preference; both arrays have 25 entries with
     * every third one named.
     */
    public static String[] getLabelDistribY(Context c) {
        if (Preferences.getUse24(c)) return GraphLabels.distribution_y_24;

        return GraphLabels.distribution_y_12;
    }

    /**
     * Returns 24 hourly labels, named every three hours, in 24-hour or 12-hour form.
     */
    public static String[] getLabelPatternX(Context c) {
        if (Preferences.getUse24(c)) return GraphLabels.pattern_x_24;

        return GraphLabels.pattern_x_12;
    }

    private void graph_hour(boolean sleeping, int days) {

        float[] numPer;

        if (sleeping) {
            numPer = stat_manager.numPerSleep;
        } else {
            numPer = stat_manager.numPerAwake;
        }

        // Starting at the integer extremes makes the first element set both bounds.
        float max = -Integer.MAX_VALUE;
        float min = Integer.MAX_VALUE;

        for (float aNumPer : numPer) {
            if (max < aNumPer) max = aNumPer;
            if (min > aNumPer) min = aNumPer;
        }

        // range is max minus min, truncated; h_u, the truncated maximum, becomes the top of the
        // vertical axis.
        int range = (int) (max - min);
        int h_u = (int) max;

        // Labels are indexed from the top: index 0 is h_u and index h_u is 0. The loop also writes
        // index 0. For example, a maximum of 13.7 gives h_u 13 and a step of 2, which labels 0, 2,
        // … 12 and leaves the top entry blank.
        String[] verlabels = new String[h_u + 1];
        verlabels[0] = String.valueOf(h_u);

        // Only label every mod_value-th step
        int mod_value = h_u / 6;
        if (mod_value == 0) mod_value = 1;

        for (int i = h_u, h = 0; h <= h_u; i--, h++) {
            verlabels[i] = h % mod_value != 0 ? "" : String.valueOf(h);
        }

        setTitleRangePortion((sleeping) ? TYPE_SLEEP_TEXT : TYPE_AWAKE_TEXT);

        graphView.set(numPer, title, getLabelPatternX(getApplicationContext()), verlabels, type, days, h_u, range, null);
    }

    private void graph_duration(int days) {

        // Thirteen duration buckets on the horizontal axis, the last one for 12 hours or more.
        String[] horlabels = {"0", "1", "2", "3", "4", "5", "6", "7",
                "8", "9", "10", "11", "12+"};

        float[] numPer = stat_manager.numPerHour;

        float max = -Integer.MAX_VALUE;
        float min = Integer.MAX_VALUE;
        for (float aNumPer : numPer) {
            if (max < aNumPer) max = aNumPer;
            if (min > aNumPer) min = aNumPer;
        }

        int range = (int) (max - min);
        int h_u = (int) max;

        String[] verlabels = new String[h_u + 1];
        verlabels[0] = String.valueOf(h_u);

        // Only label every mod_value-th step
        int mod_value = h_u / 10;
        if (mod_value == 0) mod_value = 1;

        for (int i = h_u, h = 0; h <= h_u; i--, h++) {
            verlabels[i] = (h % mod_value != 0) ? "" : String.valueOf(h);
        }

        setTitleRangePortion(TYPE_DURATION_TEXT);
        graphView.set(numPer, title, horlabels, verlabels, TYPE_DURATION, days, h_u, range, null);
    }

    private void graph_time(int days) {
        records = stat_manager.getStats();
        dates = stat_manager.dates;

        float[] record = new float[dates.size()];

        String[] horlabels = new String[dates.size()];

        int mod_value = dates.size() / modVal_hor;
        if (mod_value == 0) mod_value = 1;

        int i = 0;

        float[] ratings = new float[dates.size()];

        for (String date : dates) {
            // One point per date: the hours slept and the rating from that date's Stat.
            Statistics.Stat st = records.get(date);
            record[i] = (float) st.hour;
            ratings[i] = (float) st.rating;
            horlabels[i] = (i % mod_value != 0) ? "" : getDateString(date);
            i++;
        }

        // A fixed 0–12 scale with "12+" at the top and then 11 down to 0, so index 12 is "0".
        String[] verlabels = new String[12 + 1];
        verlabels[0] = "12+";

        for (int j = 11, h = 1; j >= 0; j--, h++) {
            verlabels[h] = String.valueOf(j);
        }

        setTitleRangePortion(TYPE_TIME_TEXT);
        // The rating series is passed only when the checkbox preference is on.
        graphView.set(record, title, horlabels, verlabels, TYPE_TIME, days, 12, 12, Preferences.getGraphTimeRatingOn(this) ? ratings : null);
    }

    private void graph_debt(int days) {
        records = stat_manager.getStats();
        dates = stat_manager.dates;

        float optimalHour = Preferences.getOptimalHour(this);

        float[] record = new float[dates.size()];

        String[] horlabels = new String[dates.size()];

        int mod_value = dates.size() / modVal_hor;
        if (mod_value == 0) mod_value = 1;
        int i = 0;

        float[] ratings = new float[dates.size()];

        for (String date : dates) {
            Statistics.Stat st = records.get(date);
            // Debt is the optimal hours minus the hours slept, floored at zero. For example, an
            // optimum of 8 with 6.5 slept gives 1.5, and 9 slept gives 0.
            record[i] = (float) (optimalHour - st.hour);
            ratings[i] = (float) st.rating;
            if (record[i] < 0) record[i] = 0;
            horlabels[i] = (i % mod_value != 0) ? "" : getDateString(date);
            i++;
        }

        String[] verlabels = new String[12 + 1];
        verlabels[0] = "12+";

        for (int j = 11, h = 1; j >= 0; j--, h++) {
            verlabels[h] = String.valueOf(j);
        }

        setTitleRangePortion(TYPE_DEBT_TEXT);
        // Unlike the time graph, this one always passes ratings, whatever the checkbox says.
        graphView.set(record, title, horlabels, verlabels, TYPE_DEBT, days, 12, 12, ratings);
    }

    /**
     * Expects at least 10 characters. Characters 4–5 and 6–7 are joined with a slash (day first
     * when the saved format starts with "dd"), then characters 8–9 follow after a space.
     */
    private String getDateString(String date) {
        if (useDDMM == null) {
            useDDMM = Preferences.getDateFormat(this).substring(0, 2).equals("dd");
        }
        return (
                useDDMM
                        ? // DD/MM
                        date.substring(6, 8) + "/" + date.substring(4, 6)
                        : // MM/DD
                        date.substring(4, 6) + "/" + date.substring(6, 8)
        ) + " " + date.substring(8, 10);
    }

    // test all types of sleep hours for false readings
    private boolean getStats(int days) {
        boolean go_on = true;
        boolean ret = false;

        // A new Statistics object is made on each call, so no results carry over from the previous
        // graph.
        stat_manager = new Statistics(this);

        // The window runs from the start of tomorrow back to (days − 1) days before the start of
        // today; 10 days means today and the nine days before it. Both bounds are exclusive.
        long to_time = Functions.getTodayStartTime() + 86400000L;
        long from_time = Functions.getTodayStartTime() - days * 86400000L + 86400000L;

        stat_manager.cur = this.getContentResolver().query(
                HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
                "awake<" + to_time + " and awake>" + from_time,
                null, "awake DESC"
        );

        // For the pattern type nothing is computed here and false is returned, leaving the cursor
        // on stat_manager.
        if (type != TYPE_PATTERN) {
            if (type == TYPE_TIME || type == TYPE_DURATION || type == TYPE_DEBT) {
                // Time, duration and debt use the per-day time statistic, where -1 means no usable
                // data; other types use the record statistic.
                if ((stat_manager.doNDayTimeStat(days, false)) == -1) go_on = false;
            } else {
                // The record statistic reports directly whether there is data to graph.
                go_on = stat_manager.doNDayRecordStat(days, false);
            }
            stat_manager.cur.close();
            ret = go_on;
        }
        return ret;
    }

    /**
     * Constant label tables for the pattern's hour axis and the distribution axis, in 12-hour and
     * 24-hour forms.
     */
    public interface GraphLabels {
        String[] pattern_x_12 = {"12am", "", "", "3am", "", "", "6am", "", "", "9am", "", "", "12pm", "", "", "3pm", "", "", "6pm", "", "", "9pm", "", ""};
        String[] pattern_x_24 = {"0:00", "", "", "3:00", "", "", "6:00", "", "", "9:00", "", "", "12:00", "", "", "15:00", "", "", "18:00", "", "", "21:00", "", ""};
        String[] distribution_y_12 = {"", "", "2am", "", "", "5am", "", "", "8am", "", "", "11am", "", "", "2pm", "", "", "5pm", "", "", "8pm", "", "", "11pm", ""};
        String[] distribution_y_24 = {"", "", "02:00", "", "", "05:00", "", "", "08:00", "", "", "11:00", "", "", "14:00", "", "", "17:00", "", "", "20:00", "", "", "23:00", ""};
    }
}
