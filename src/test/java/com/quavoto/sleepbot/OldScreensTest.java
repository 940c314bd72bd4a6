/*
 * Robolectric tests for the app's older screens and helpers. Each test starts activities through
 * open, then drives clicks and checks views, started intents, dialogs, toasts and provider rows.
 * night inserts one sleep entry into HoursProvider and returns its URI, and text reads a
 * TextView's string. Entry times are built as HOUR and DAY offsets from the current time or from
 * Functions.getTodayStartTime(), so the expected debts and ranges follow from those offsets. The
 * @Before step runs before every test and resets the cached preferences and the API address.
 */
package com.quavoto.sleepbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.quavoto.sleepbot.cloud.ApiCaller;
import com.quavoto.sleepbot.db.AidsProvider;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.detection.SmartVerifier;
import com.quavoto.sleepbot.helpers.DataManager;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.tracking.MovementHistoryActivity;
import com.quavoto.sleepbot.utils.Functions;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

	@Before
	public void freshPreferences() {
		// Clearing the static sPrefs field keeps a Preferences object from an earlier test from
		// carrying over into this one.
		Preferences.sPrefs = null;
		// The old launcher's update check goes to this machine, where nothing answers.
		System.setProperty(ApiCaller.API_PROPERTY, "http://127.0.0.1:9/");
	}

	/**
	 * setup() takes the activity through create, start, resume and visible. Idling the main looper
	 * then runs any work posted during startup, so assertions see the finished screen.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void everyOlderScreenOpensWhenStartedByItsClass() {
		// This bare Activity is only a Context for building intents and reaching resources and the
		// content resolver. It is never set up.
		Activity app = Robolectric.buildActivity(Activity.class).get();
		Class<?>[] screens = { SleepBot.class, HomeActivity.class, TrackingActivity.class, TrackingData.class,
				GraphActivity.class, ResourceActivity.class, Res_1_Activity.class, Res_2_Activity.class,
				Introduction.class, Quiz.class, TopInfoActivity.class, VisitSite.class, SearchActivity.class,
				SettingActivity.class, SettingAdvancedActivity.class, UpdateActivity.class, AidsListActivity.class,
				com.quavoto.sleepbot.activities.HomeActivity.class,
				com.quavoto.sleepbot.activities.EntryListActivity.class,
				MovementHistoryActivity.class };
		// Each listed screen is started with an explicit intent and no extras. It must not be
		// finishing, must have a content view and must have shown no alert dialog.
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			Activity activity = open((Class<Activity>) screen, new Intent(app, screen));
			assertFalse(screen.getName(), activity.isFinishing());
			assertNotNull(screen.getName(), activity.getWindow().getDecorView().findViewById(android.R.id.content));
			// The old screens report a failure while opening in an error dialog.
			assertNull(screen.getName(), ShadowAlertDialog.getLatestAlertDialog());
		}
		// Res_3_Activity is checked on its own because it needs the tips string array as its
		// "tips" extra.
		assertFalse(open(Res_3_Activity.class, new Intent(app, Res_3_Activity.class).putExtra("tips",
				app.getResources().getStringArray(R.array.tips))).isFinishing());

		// One aid named Tea is inserted, and the URI the insert returns becomes the data of an
		// ACTION_EDIT intent for the editor.
		ContentValues aid = new ContentValues();
		aid.put(AidsProvider.AidsColumn.NAME, "Tea");
		Intent edit = new Intent(Intent.ACTION_EDIT, app.getContentResolver().insert(AidsProvider.CONTENT_URI, aid))
				.setClass(app, AidsEditActivity.class);
		assertFalse(open(AidsEditActivity.class, edit).isFinishing());
		// A new aid is one row, however often its editor comes back to the front.
		Intent insert = new Intent(Intent.ACTION_INSERT, AidsProvider.CONTENT_URI).setClass(app, AidsEditActivity.class);
		// Tea plus the row from this insert editor make 2. A second row created by the pause and
		// resume would make the count 3.
		Robolectric.buildActivity(AidsEditActivity.class, insert).setup().pause().resume();
		Cursor aids = app.getContentResolver().query(AidsProvider.CONTENT_URI, null, null, null, null);
		assertEquals(2, aids.getCount());
		aids.close();

		// Facebook is never logged in: the login screen says so and closes.
		assertTrue(open(com.quavoto.sleepbot.facebook.ActivityAuth.class,
				new Intent(app, com.quavoto.sleepbot.facebook.ActivityAuth.class)).isFinishing());
		// Only the existence of a toast is checked, not its wording.
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oldLauncherShowsItsFourTabsAndTheTipJar() {
		// With a null intent, Robolectric gives the activity a default one.
		SleepBot bot = open(SleepBot.class, null);
		TabHost tabs = bot.getTabHost();
		String[] tags = { "home", "track", "info", "setting" };
		Class<?>[] targets = { com.quavoto.sleepbot.activities.HomeActivity.class, TrackingActivity.class,
				ResourceActivity.class, com.quavoto.sleepbot.activities.SettingActivity.class };
		for (int i = 0; i < tags.length; i++) {
			// Each tab spec's content is read back as the intent it launches. Its class name is
			// compared to the expected target, and the intent is then opened to check that the
			// target stays open.
			Intent content = Shadows.shadowOf(Shadows.shadowOf(tabs).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(targets[i].getName(), content.getComponent().getClassName());
			assertFalse(open(targets[i].asSubclass(Activity.class), content).isFinishing());
		}
		assertEquals("home", tabs.getCurrentTabTag());

		// First start: the introduction opens over the tabs.
		assertEquals(Introduction.class.getName(),
				Shadows.shadowOf(bot).getNextStartedActivity().getComponent().getClassName());

		// The tip jar holds one of the tips and slides open from its handle.
		ViewGroup jar = (ViewGroup) bot.findViewById(R.id.jar_list);
		// The tip is read from the second child of the jar's first child, which must be a TextView
		// or the cast fails.
		TextView tip = (TextView) ((ViewGroup) jar.getChildAt(0)).getChildAt(1);
		assertTrue(Arrays.asList(bot.getResources().getStringArray(R.array.tips)).contains(tip.getText().toString()));
		// The jar starts gone, and a click on the first child of bottomPanel makes it visible.
		assertEquals(View.GONE, jar.getVisibility());
		((ViewGroup) bot.findViewById(R.id.bottomPanel)).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, jar.getVisibility());
	}

	@Test
	public void introductionLeadsToTheQuizWhoseAnswersGiveABand() {
		// A click on take_quiz must start Quiz. That same intent is then used to open the quiz.
		Introduction intro = open(Introduction.class, null);
		intro.findViewById(R.id.take_quiz).performClick();
		Intent next = Shadows.shadowOf(intro).getNextStartedActivity();
		assertEquals(Quiz.class.getName(), next.getComponent().getClassName());

		Quiz quiz = open(Quiz.class, next);
		CharSequence[] bands = quiz.getResources().getTextArray(R.array.quiz_results_text);
		TextView result = (TextView) quiz.findViewById(R.id.quiz_result_value);
		int[] answers = { R.id.quiz_ans_1, R.id.quiz_ans_2, R.id.quiz_ans_3, R.id.quiz_ans_4, R.id.quiz_ans_5,
				R.id.quiz_ans_6, R.id.quiz_ans_7, R.id.quiz_ans_8 };
		// Eight answers of 3 points: above 20, the highest band.
		for (int id : answers)
			((Spinner) quiz.findViewById(id)).setSelection(3);
		// Idling the main looper lets any work posted by the selection changes run before the
		// score button is clicked.
		ShadowLooper.idleMainLooper();
		quiz.findViewById(R.id.show_score).performClick();
		// The result text is the score followed directly by the band text: 8 × 3 = 24 gives
		// bands[3].
		assertEquals("24" + bands[3], result.getText().toString());
		// Two of them changed to 0: 18 points, the band of 11 to 20; an answer counts once.
		((Spinner) quiz.findViewById(R.id.quiz_ans_1)).setSelection(0);
		((Spinner) quiz.findViewById(R.id.quiz_ans_2)).setSelection(0);
		ShadowLooper.idleMainLooper();
		quiz.findViewById(R.id.show_score).performClick();
		// Six answers of 3 give 18 and bands[2]. A total carried over from the first click would
		// not produce 18.
		assertEquals("18" + bands[2], result.getText().toString());
	}

	@Test
	public void trackingDataListsTheEntriesOfItsRange() {
		// Two nights fall within the last 30 hours, and the third is 50 days back.
		long now = System.currentTimeMillis();
		night(now - 30 * HOUR, now - 22 * HOUR);
		night(now - 9 * HOUR, now - 2 * HOUR);
		// older than the default range of one month
		night(now - 50 * DAY, now - 50 * DAY + 8 * HOUR);
		TrackingData data = open(TrackingData.class, null);
		ListView list = (ListView) data.findViewById(android.R.id.list);
		// Only the two recent nights are listed. The summary starts with the record-count label
		// followed directly by 2.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(data.getSummary().startsWith(data.getString(R.string.summary_num_records) + "2"));
	}

	@Test
	public void oldEntryListOpensTheEntryItShowsWhileItRefreshes() {
		// overrideExecutor sends each AsyncTask's background work into this list instead of
		// running it, so the test decides when each refresh runs.
		List<Runnable> refreshes = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(refreshes::add);
		long now = System.currentTimeMillis();
		Uri shown = night(now - 30 * HOUR, now - 22 * HOUR);
		ActivityController<com.quavoto.sleepbot.activities.EntryListActivity> entries = Robolectric
				.buildActivity(com.quavoto.sleepbot.activities.EntryListActivity.class).setup();
		// Running the refresh queued by the first start and idling the looper delivers its result,
		// so the list shows the older entry.
		refreshes.remove(0).run();
		ShadowLooper.idleMainLooper();
		// A newer entry comes first once the refresh on return is shown; a tap before then opens the row on screen.
		night(now - 9 * HOUR, now - 2 * HOUR);
		// The pause and resume queue a second refresh. Its background part runs, but the looper is
		// not idled, so its result stays undelivered and the list still shows the older entry at
		// position 0.
		entries.pause().resume();
		refreshes.remove(0).run();
		entries.get().getListView().performItemClick(null, 0, 0);
		// The opened entry's data must be the URI of the row on screen, not that of the newer
		// entry inserted afterwards.
		assertEquals(shown, Shadows.shadowOf(entries.get()).getNextStartedActivity().getData());
	}

	@Test
	public void trackingAndResourceButtonsOpenTheirScreens() {
		TrackingActivity tracking = open(TrackingActivity.class, null);
		int[] buttons = { R.id.view_history, R.id.view_movement_history, R.id.more_graphs };
		Class<?>[] screens = { TrackingData.class, MovementHistoryActivity.class,
				com.quavoto.sleepbot.activities.GraphActivity.class };
		// getNextStartedActivity takes intents off a queue in start order, so each button's check
		// reads the intent that its own click started.
		for (int i = 0; i < buttons.length; i++) {
			tracking.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					Shadows.shadowOf(tracking).getNextStartedActivity().getComponent().getClassName());
		}

		ResourceActivity resources = open(ResourceActivity.class, null);
		View summary = resources.findViewById(R.id.resources_3_summary);
		((View) resources.findViewById(R.id.link_arrow_3).getParent()).performClick();
		assertEquals(View.VISIBLE, summary.getVisibility());
		resources.findViewById(R.id.start_activity_3).performClick();
		// The intent started by start_activity_3 opens a tips list with one row per entry of the
		// tips array.
		Res_3_Activity tips = open(Res_3_Activity.class, Shadows.shadowOf(resources).getNextStartedActivity());
		assertEquals(resources.getResources().getStringArray(R.array.tips).length,
				tips.getListView().getAdapter().getCount());
		// start_activity_4 is called directly as an onClick handler with a null view. It must also
		// open the tips list holding every tip.
		resources.start_activity_4(null);
		tips = open(Res_3_Activity.class, Shadows.shadowOf(resources).getNextStartedActivity());
		assertEquals(resources.getResources().getStringArray(R.array.tips).length,
				tips.getListView().getAdapter().getCount());

		Res_1_Activity guides = open(Res_1_Activity.class, null);
		guides.findViewById(R.id.show_1).performClick();
		// After show_1 is clicked, the view can no longer be found, so the screen's content was
		// replaced. The back button brings it back.
		assertNull(guides.findViewById(R.id.show_1));
		guides.findViewById(R.id.back).performClick();
		assertNotNull(guides.findViewById(R.id.show_1));
	}

	@Test
	public void oldHomeButtonAndWidgetUpdaterPunch() {
		HomeActivity home = open(HomeActivity.class, null);
		// The first punch leaves the user asleep. Opening WidgetUpdater then punches back to
		// awake, and one entry is stored.
		home.findViewById(R.id.home_push_button).performClick();
		assertFalse(Functions.isAwake(home));

		open(WidgetUpdater.class, null);
		ShadowLooper.idleMainLooper();
		assertTrue(Functions.isAwake(home));
		Cursor entries = home.getContentResolver().query(HoursProvider.CONTENT_URI, null, null, null, null);
		assertEquals(1, entries.getCount());
		entries.close();
	}

	@Test
	public void oldSettingsStartTheScreenDetectionWhenAutoPunchIsOn() {
		SettingActivity settings = open(SettingActivity.class, null);
		// commit writes "1" under the screen-detection key while the settings screen is open, and
		// the screen must react by starting ScreenService.
		PreferenceManager.getDefaultSharedPreferences(settings).edit()
				.putString(settings.getString(R.string.pref_screen_detection), "1").commit();
		assertEquals(com.quavoto.sleepbot.detection.ScreenService.class.getName(),
				Shadows.shadowOf(settings).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void oldSettingsApp2SdFetchesThePackageOverHttps() {
		SettingAdvancedActivity settings = open(SettingAdvancedActivity.class, null);
		// The preference click is delivered through onPreferenceTreeClick rather than by touching
		// the preference list.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(),
				settings.findPreference(settings.getString(R.string.pref_app2sd)));
		// Confirming the dialog must start an activity whose data URI uses the https scheme.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("https", Shadows.shadowOf(settings).getNextStartedActivity().getData().getScheme());
	}

	/**
	 * HOUR and DAY are in milliseconds, the unit of the stored sleep and wake times.
	 */
	private static final long HOUR = 3600000L, DAY = 24 * HOUR;

	/**
	 * Inserts one entry with the given sleep and wake times through the application's resolver and
	 * returns the new row's URI.
	 */
	private static Uri night(long sleep, long awake) {
		ContentValues values = new ContentValues();
		values.put(HoursProvider.HoursColumn.SLEEP, sleep);
		values.put(HoursProvider.HoursColumn.AWAKE, awake);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(HoursProvider.CONTENT_URI, values);
	}

	/**
	 * The view with this id must be a TextView, or the cast throws ClassCastException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void screenOffSleepIsLikelyOnlyNearTheUsualBedtime() {
		long today = Functions.getTodayStartTime();
		// Each night runs from 23:00 to 07:00, ending on each of the ten days before today.
		for (int day = 1; day <= 10; day++)
			night(today - day * DAY - HOUR, today - day * DAY + 7 * HOUR);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// 23:00 last night matches the usual bedtime, while 11:00 today is four hours after the
		// usual wake time and so is not likely sleep.
		assertTrue(SmartVerifier.isPossible(screen, 0, today - HOUR));
		assertFalse(SmartVerifier.isPossible(screen, 0, today + 11 * HOUR));
	}

	@Test
	public void oldHomesOfferTheResetOnceAndSignTheDebt() {
		long today = Functions.getTodayStartTime();
		// Each night is one hour, from 06:00 to 07:00, on each of the five days before today. The
		// new home screen must show exactly one dialog.
		for (int day = 1; day <= 5; day++)
			night(today - day * DAY + 6 * HOUR, today - day * DAY + 7 * HOUR);
		open(com.quavoto.sleepbot.activities.HomeActivity.class, null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// All entries are removed so the next case starts from a single entry.
		RuntimeEnvironment.getApplication().getContentResolver().delete(HoursProvider.CONTENT_URI, null, null);

		// 16.5 hours against the 16 of today and the day before.
		Uri entry = night(today + 6 * HOUR - 33 * HOUR / 2, today + 6 * HOUR);
		Activity home = open(com.quavoto.sleepbot.activities.HomeActivity.class, null);
		// The 30 minutes slept beyond the 16 hours appear as the negative debt -00:30.
		assertEquals("-00:30", text(home, R.id.hiddenText));
		home.findViewById(R.id.activeText).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.negative).getVisibility());

		// 16 h 59.7 min: the debt rounds to a whole hour.
		ContentValues longer = new ContentValues();
		// The new start is 16 h plus 3,582,000 ms (59.7 min) before 06:00, so the entry now lasts
		// 16 h 59.7 min.
		longer.put(HoursProvider.HoursColumn.SLEEP, today + 6 * HOUR - 16 * HOUR - 3582000L);
		home.getContentResolver().update(entry, longer, null, null);
		HomeActivity old = open(HomeActivity.class, null);
		// The debt of minus 59.7 minutes rounds to minus one hour and zero minutes. The hour and
		// minute fields joined read -100.
		assertEquals("-100", text(old, R.id.home_debt_hour) + text(old, R.id.home_debt_minute));
	}

	@Test
	public void oldestHomeShowsTodaysDebtOnceItsResetIsConfirmed() {
		long today = Functions.getTodayStartTime();
		for (int day = 1; day <= 5; day++)
			night(today - day * DAY + 6 * HOUR, today - day * DAY + 7 * HOUR);
		// The same five one-hour nights as in the previous test lead this older home screen to
		// chain two alert dialogs.
		HomeActivity home = open(HomeActivity.class, null);
		// The prompt to reset, then the reset itself.
		for (int dialog = 0; dialog < 2; dialog++) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// Once the reset is confirmed, the hour and minute fields read 08 and 00, which is today's
		// 8 hours of debt.
		assertEquals("0800", text(home, R.id.home_debt_hour) + text(home, R.id.home_debt_minute));
	}

	@Test
	public void oldDebtGraphShowsEachDaysDebtUnderItsTitle() {
		long today = Functions.getTodayStartTime();
		// This night runs from 22:00 to 04:00, which is 6 hours, or 2 hours short of 8.
		night(today - DAY - 2 * HOUR, today - DAY + 4 * HOUR);
		// This night runs from 22:30 to 06:00 today, which is 7.5 hours, or 0.5 hours short.
		night(today - 3 * HOUR / 2, today + 6 * HOUR);
		GraphActivity graphs = open(GraphActivity.class, null);
		// set_type_debt is the debt button's click handler, called here with a null view.
		graphs.set_type_debt(null);
		// The graph is the first child of the first child of graph_main.
		View graph = ((ViewGroup) ((ViewGroup) graphs.findViewById(R.id.graph_main)).getChildAt(0)).getChildAt(0);
		// Measuring and laying out at 480 × 400 gives the graph a size, so draw has an area to
		// fill.
		graph.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		graph.layout(0, 0, 480, 400);
		final List<String> texts = new ArrayList<String>();
		final List<Float> marks = new ArrayList<Float>();
		// The overrides record each drawText string and each drawBitmap top without calling super,
		// so nothing is painted and only these two overloads are captured.
		graph.draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				marks.add(top);
			}
		});
		assertTrue(texts.contains(graphs.getString(R.string.TYPE_DEBT_TEXT)));
		// A mark per day, lower for less debt: 8 h on the empty days, 2 h and 0.5 h on the last two.
		int n = marks.size();
		// If each mark's top is linear in the debt, the gaps are 8 − 2 = 6 and 2 − 0.5 = 1.5
		// hours, and 6 / 1.5 = 4 at any scale.
		assertEquals(4, (marks.get(n - 2) - marks.get(0)) / (marks.get(n - 1) - marks.get(n - 2)), 0.01);
	}

	@Test
	public void oldSettingsRestoreTheEntriesOfAnExportedFile() throws Exception {
		// mkdirs creates the export directory if it is missing. A header and one row, 23:00 to
		// 07:00 with the note nap, are then written.
		File exports = new File(SleepBot.getExportDir());
		exports.mkdirs();
		Files.write(new File(exports, "export.csv").toPath(),
				Arrays.asList("Date,Sleep,Wake,Hours,Note", "12/10/26,23:00,07:00,8.0,nap"));
		SettingAdvancedActivity settings = open(SettingAdvancedActivity.class, null);
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(),
				settings.findPreference(settings.getString(R.string.restore_old_file_title)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The first date format, MM/dd/yy, then the file.
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The progress dialog closes once the restore is done.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		Cursor entries = settings.getContentResolver().query(HoursProvider.CONTENT_URI,
				HoursProvider.HoursColumn.PROJECTION, null, null, null);
		assertEquals(1, entries.getCount());
		entries.moveToFirst();
		// Columns 1 and 2 of the projection hold the sleep and wake times: 23:00 to 07:00 is 8
		// hours, and column 3 holds the note.
		assertEquals(8 * HOUR, entries.getLong(2) - entries.getLong(1));
		assertEquals("nap", entries.getString(3));
		entries.close();
	}

	@Test
	public void oldRestoresBringBackTheBackupFile() throws Exception {
		// External storage is reported as mounted so that the backup paths can be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long now = System.currentTimeMillis();
		night(now - 9 * HOUR, now - 2 * HOUR);
		SettingAdvancedActivity settings = open(SettingAdvancedActivity.class, null);
		Handler done = new Handler(Looper.getMainLooper());
		// Restoring all puts the backup's entries in place of the ones since.
		new DataManager(settings, Collections.singletonMap(DataManager.MODE, "1"), done).run();
		// This entry is added between the two runs. After the second run, only one row is left.
		night(now - 33 * HOUR, now - 26 * HOUR);
		new DataManager(settings, Collections.singletonMap(DataManager.MODE, "2"), done).run();
		assertEquals(1, Rows.count(HoursProvider.CONTENT_URI, null));

		// A backup file that holds an export: the restore asks for its date format, then reads it.
		Files.write(new File(SleepBot.getBackupDefaultFile()).toPath(),
				Arrays.asList("Date,Sleep,Wake,Hours,Note", "12/10/26,23:00,07:00,8.0,nap"));
		// The backup file is overwritten with CSV in the export layout before the restore
		// preference is clicked.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(),
				settings.findPreference(settings.getString(R.string.pref_adv_restore_title)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String chooser = settings.getString(R.string.restore_old_file_title);
		// The chooser dialog appears only after work off the main thread, so the test polls for up
		// to about 5 seconds until the latest dialog carries the chooser's title.
		for (int i = 0; i < 100 && !chooser.equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		// The chooser is confirmed, and then the first date format is picked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The test waits until the restored row has joined the one already present, which makes 2.
		for (int i = 0; i < 100 && Rows.count(HoursProvider.CONTENT_URI, null) < 2; i++)
			Thread.sleep(50);
		assertEquals(2, Rows.count(HoursProvider.CONTENT_URI, null));
	}
}
