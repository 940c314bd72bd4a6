/*
 * Exercises the entry list tab of the main screen. It covers adding, editing and deleting entries
 * through EntryEditActivity, a tap that lands while a refresh is still pending, and the statistics
 * share, Facebook post, CSV export and date range. Setup makes AsyncTask work run at once and
 * switches to the list tab. Opening a started intent checks that the provider's MIME type resolves
 * to the editor before building it. The row helper idles the main looper so pending refreshes
 * reach the list first.
 */
package com.quavoto.sleepbot.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.EntryEditActivity;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Record;
import com.quavoto.sleepbot.utils.BuildInfo;
import com.quavoto.sleepbot.utils.Functions;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.google.common.util.concurrent.MoreExecutors;

@RunWith(RobolectricTestRunner.class)
public class EntryListFragmentTest {

	/**
	 * The main screen each test drives, and the entry list inside it.
	 */
	private MainFragmentActivity main;
	private ListView list;

	@Before
	public void startOnEntries() {
		Preferences.sPrefs = null;
		// A direct executor runs each AsyncTask's background work at once, on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
		main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// The second tab holds the entry list.
		main.findViewById(R.id.tab2).performClick();
		ShadowLooper.idleMainLooper();
		list = (ListView) main.findViewById(android.R.id.list);
	}

	/** Builds the activity that the next intent started by the main screen resolves to. */
	private Activity openStarted() {
		// The started intent carries only a URI, so a copy gets its type from HoursProvider before
		// resolving, while the editor itself is built with the intent as started.
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		// As the system does, the provider's MIME type picks the activity.
		Intent typed = new Intent(intent).setDataAndType(intent.getData(), main.getContentResolver().getType(intent.getData()));
		ResolveInfo info = main.getPackageManager().resolveActivity(typed, 0);
		assertEquals(EntryEditActivity.class.getName(), info.activityInfo.name);
		return Robolectric.buildActivity(EntryEditActivity.class, intent).setup().get();
	}

	/**
	 * Opens the date picker behind the given view and sets only the year, month and day taken from
	 * time.
	 */
	private void setDate(Activity activity, int id, long time) {
		activity.findViewById(id).performClick();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private Record row(int position) {
		ShadowLooper.idleMainLooper();
		return (Record) list.getAdapter().getItem(position);
	}

	@Test
	public void addEditAndDeleteShowInTheList() {
		// A new entry opens the editor with default times; saved with only a note added, it lasts
		// 8 hours.
		main.findViewById(R.id.add_data).performClick();
		Activity editor = openStarted();
		((EditText) editor.findViewById(R.id.note)).setText("nap");
		editor.findViewById(R.id.save).performClick();
		assertTrue(editor.isFinishing());
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("nap", row(0).getNote());
		assertEquals(8.0, row(0).getDuration(), 0.01);

		list.performItemClick(null, 0, 0);
		editor = openStarted();
		// A wake day before the sleep day shows the error and saves nothing.
		Record before = row(0);
		// One day before the sleep time puts the wake day ahead of the sleep day.
		setDate(editor, R.id.awakedateDisplay, before.get_sleep_time() - 86400000L);
		editor.findViewById(R.id.save).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.error_message_line).getVisibility());
		assertEquals(editor.getString(R.string.error_invalid_time),
				((TextView) editor.findViewById(R.id.error_message_body)).getText().toString());
		assertFalse(editor.isFinishing());
		setDate(editor, R.id.awakedateDisplay, before.get_awake_time());
		// With the wake date restored and sleep moved a day earlier, the 8-hour entry becomes 8 +
		// 24 = 32 hours.
		setDate(editor, R.id.sleepdateDisplay, before.get_sleep_time() - 86400000L);
		assertEquals(View.GONE, editor.findViewById(R.id.error_message_line).getVisibility());
		((EditText) editor.findViewById(R.id.note)).setText("long nap");
		editor.findViewById(R.id.save).performClick();
		assertEquals("long nap", row(0).getNote());
		assertEquals(32.0, row(0).getDuration(), 0.01);

		// A long click opens a popup whose edit item also opens the editor.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.edit).performClick();
		editor = openStarted();
		// Delete asks for confirmation; after the positive button the list is empty.
		editor.findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0, list.getAdapter().getCount());
	}

	private Uri addEntry(long sleep, long awake, String note) {
		ContentValues values = new ContentValues();
		values.put("sleep", sleep);
		values.put("awake", awake);
		values.put("note", note);
		return main.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
	}

	@Test
	public void aTapWhileTheListRefreshesOpensTheEntryShown() {
		long today = Functions.getTodayStartTime();
		// Yesterday 23:00 to 07:00, counted from the start of today.
		Uri shown = addEntry(today - 86400000L - 3600000L, today - 86400000L + 7 * 3600000L, "shown");
		ShadowLooper.idleMainLooper();
		List<Runnable> refreshes = new ArrayList<Runnable>();
		// From here background work is only collected, so the list refresh triggered by the next
		// insert is held back.
		ShadowPausedAsyncTask.overrideExecutor(refreshes::add);
		// A newer entry comes first once its refresh is shown; a tap before then opens the row on screen.
		addEntry(today - 3600000L, today + 6 * 3600000L, "newer");
		ShadowLooper.idleMainLooper();
		// The held tasks run now, but what they post to the main looper is not handled before the
		// tap, so row 0 on screen is still the older entry.
		for (Runnable refresh : refreshes)
			refresh.run();
		list.performItemClick(null, 0, 0);
		// The started intent must point at the entry that was on screen.
		assertEquals(shown, Shadows.shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void statisticsShareFacebookAndCsvExportCarryTheEntries() throws Exception {
		long today = Functions.getTodayStartTime();
		// The time format shows durations as hours and minutes.
		Preferences.getEditor(main).putString(main.getString(R.string.pref_hourly_format_entry_list), "time").commit();
		// 23:00 yesterday to 06:20 today is 7 h 20 min, shown as 07:20 and exported as 7.33 hours.
		addEntry(today - 3600000L, today + 6 * 3600000L + 1200000L, "first");
		addEntry(today - 86400000L - 3600000L, today - 86400000L + 7 * 3600000L, "second");
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getAdapter().getCount());
		TextView hours = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_hour);
		assertEquals("07:20", hours.getText().toString());

		main.findViewById(R.id.showStat).performClick();
		AlertDialog stats = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button shares the summary through a chooser, whose wrapped intent carries
		// the text.
		stats.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.summary_num_records) + " 2\n"));

		// The Facebook stand-in is never logged in, so the post ends in a toast of its failure.
		main.findViewById(R.id.showStat).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Facebook sign-in is not available", ShadowToast.getTextOfLatestToast());

		// Export needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main.findViewById(R.id.export).performClick();
		assertEquals(main.getString(R.string.export_good), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		File[] files = new File(BuildInfo.dirExport()).listFiles();
		assertEquals(1, files.length);
		List<String> lines = Files.readAllLines(files[0].toPath());
		// One line comes before the two entries, which are listed newest first.
		assertEquals(3, lines.size());
		assertTrue(lines.get(1).endsWith(",23:00,06:20,7.33,first"));
		assertTrue(lines.get(2).endsWith(",23:00,07:00,8.0,second"));

		// Ending the range at today's start leaves only yesterday's entry.
		setDate(main, R.id.to, today);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("second", row(0).getNote());
	}
}
