package com.quavoto.sleepbot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.views.GraphView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Overview tab and the graph screen it opens, over three entries of the last three days
 * (7, 8 and 6 hours).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphActivityTest {

	/**
	 * Pixels are compared exactly, so blended edge pixels of the line are not counted.
	 */
	private static final int LINE = 0xFF4FC3F7; // colour graph_line_color
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;

	private MainFragmentActivity main;

	@Before
	public void threeEntries() {
		Preferences.sPrefs = null;
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		long today = Functions.getTodayStartTime();
		// Nights of 7 h (23:00 to 06:00 today), 8 h (22:00 to 06:00 yesterday) and 6 h (00:00 to
		// 06:00 two days ago).
		long[][] entries = { { today - HOUR, today + 6 * HOUR }, { today - DAY - 2 * HOUR, today - DAY + 6 * HOUR },
				{ today - 2 * DAY, today - 2 * DAY + 6 * HOUR } };
		for (long[] entry : entries) {
			ContentValues values = new ContentValues();
			values.put("sleep", entry[0]);
			values.put("awake", entry[1]);
			main.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Draws the view at 480x400 and counts, per column, the pixels in the graph line colour. */
	private static int[] lineColumns(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 400);
		Bitmap bitmap = Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] columns = new int[480];
		for (int x = 0; x < 480; x++)
			for (int y = 0; y < 400; y++)
				if (bitmap.getPixel(x, y) == LINE)
					columns[x]++;
		return columns;
	}

	/**
	 * Highest count within 3 columns either side of x. x must lie in 3..476, or the index goes out
	 * of bounds.
	 */
	private static int around(int[] columns, int x) {
		int most = 0;
		for (int i = x - 3; i <= x + 3; i++)
			most = Math.max(most, columns[i]);
		return most;
	}

	private static int sum(int[] columns) {
		int total = 0;
		for (int c : columns)
			total += c;
		return total;
	}

	private void click(GraphActivity graphs, int text) {
		ArrayList<View> found = new ArrayList<View>();
		graphs.getWindow().getDecorView().findViewsWithText(found, graphs.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// When several views show the text, the last one found is clicked.
		found.get(found.size() - 1).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void overviewCountsTheEntriesAndEachGraphTypeDrawsThem() {
		main.findViewById(R.id.tab3).performClick();
		ShadowLooper.idleMainLooper();
		// The debt window runs from the day before the first entry to today: 4 days, 21 hours.
		assertEquals("5:15", ((TextView) main.findViewById(R.id.average_sleep)).getText().toString());
		// 21 hours slept over 4 days gives the 5:15 average. At 8 hours a day the debt is 32 - 21
		// = 11:00.
		assertEquals("11:00", ((TextView) main.findViewById(R.id.current_debt)).getText().toString());
		assertTrue(sum(lineColumns(main.findViewById(R.id.graph_container))) > 0);

		// A lone night five days ago, with no night beside it.
		ContentValues lone = new ContentValues();
		lone.put("sleep", Functions.getTodayStartTime() - 5 * DAY - HOUR);
		lone.put("awake", Functions.getTodayStartTime() - 5 * DAY + 6 * HOUR);
		main.getContentResolver().insert(HoursProvider.CONTENT_URI, lone);
		// The lone night is inserted before the graph screen opens, so that screen loads four
		// entries.
		main.findViewById(R.id.graph_container).performClick();
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		GraphActivity graphs = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		ViewGroup holder = (ViewGroup) graphs.findViewById(R.id.graph_main);
		GraphView graph = null;
		// If the holder has several GraphViews, the last one is kept.
		for (int i = 0; i < holder.getChildCount(); i++)
			if (holder.getChildAt(i) instanceof GraphView)
				graph = (GraphView) holder.getChildAt(i);

		int[] types = { R.string.TYPE_TIME_TEXT, R.string.TYPE_DURATION_TEXT, R.string.TYPE_SLEEP_TEXT,
				R.string.TYPE_AWAKE_TEXT };
		for (int type : types) {
			click(graphs, type);
			assertTrue(graphs.getString(type), sum(lineColumns(graph)) > 0);
		}

		// The time line marks each night and gives the lone one a dot just above and left of it.
		click(graphs, R.string.TYPE_TIME_TEXT);
		final List<float[]> marks = new ArrayList<float[]>(), dots = new ArrayList<float[]>();
		// This canvas records calls instead of drawing. The centre of each bitmap drawn is a mark,
		// and each circle is a dot.
		graph.draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				marks.add(new float[] { left + bitmap.getWidth() / 2f, top + bitmap.getHeight() / 2f });
			}

			@Override
			public void drawCircle(float x, float y, float radius, Paint paint) {
				dots.add(new float[] { x, y });
			}
		});
		assertEquals(4, marks.size());
		assertEquals(1, dots.size());
		// The first mark drawn is the lone night's. Its dot sits 3 px left of it and 3 px above
		// it.
		assertEquals(marks.get(0)[0] - 3, dots.get(0)[0], 0.01);
		assertEquals(marks.get(0)[1] - 3, dots.get(0)[1], 0.01);

		// Ten days over 430 pixels from x = 30: day i at 30 + i * 430 / 9. The pattern has eleven
		// day columns, at 30 + i * 43, and bars only on the last three.
		click(graphs, R.string.TYPE_PATTERN_TEXT);
		int[] pattern = lineColumns(graph);
		// Day 9 (today) is at x = 417 and has a bar. Day 3 is at x = 159 and has none.
		assertTrue(around(pattern, 30 + 9 * 43) > 0);
		assertEquals(0, around(pattern, 30 + 3 * 43));

		// Debt is 8 hours on the empty days and 2 on the day of 6 hours.
		click(graphs, R.string.TYPE_DEBT_TEXT);
		int[] debt = lineColumns(graph);
		// Integer division: day 1 is at x = 77, and day 7 (two days ago, the 6-hour night) is at x
		// = 364. A 2-hour bar must be under a third of an 8-hour one.
		int empty = around(debt, 30 + 430 / 9), six = around(debt, 30 + 7 * 430 / 9);
		assertTrue(six > 0 && six * 3 < empty);

		Spinner range = (Spinner) graphs.findViewById(R.id.range_spinner);
		// Every range must still draw some line.
		for (int i = 0; i < range.getCount(); i++) {
			range.setSelection(i);
			ShadowLooper.idleMainLooper();
			assertTrue(sum(lineColumns(graph)) > 0);
		}
	}
}
