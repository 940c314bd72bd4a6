/*
 * Robolectric tests of the settings screen and what its preferences drive: sleep reminders,
 * screen-off auto punch, backup and restore of entries, old CSV exports, the database upgrade,
 * action items, forced English, alarm notification options and the cleanup of old recordings.
 * Tests tap preferences with click, clickAdvanced and choose, which act as a list tap would, and
 * answer dialogs with press; each of these drains the main looper afterwards. Work that finishes
 * off the main thread is waited for with await, which polls a condition while idling the looper.
 * Entries are written and read through HoursProvider, and entries() sorts them by sleep so the
 * tests read columns 1, 2 and 3 as sleep, awake and note.
 */
package com.quavoto.sleepbot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.backup.DataManager;
import com.quavoto.sleepbot.cloud.ActivityAuth;
import com.quavoto.sleepbot.db.DBHelper;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.helpers.Base64;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.services.ReminderService;
import com.quavoto.sleepbot.services.ScreenService;
import com.quavoto.sleepbot.utils.BuildInfo;
import com.quavoto.sleepbot.utils.DayLightFix;
import com.quavoto.sleepbot.utils.Functions;
import com.ralrevo.android.alarmclock.AlarmClockService;
import com.ralrevo.android.alarmclock.AlarmInfo;
import com.ralrevo.android.alarmclock.AlarmTime;
import com.ralrevo.android.alarmclock.DbAccessor;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private Application app;

	@Before
	public void setUp() {
		// Both static fields are nulled so a value left by an earlier test cannot change this one.
		Preferences.sPrefs = null;
		ScreenService.punchintent = null;
		app = RuntimeEnvironment.getApplication();
		// Backups and exports go to external storage, so it is reported mounted by default; the
		// test that needs it missing unmounts it only after start().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private SettingActivity start() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** Taps the preference the way its screen's list does. */
	private static void click(PreferenceScreen screen, String key) {
		// The root adapter lists the screen's items by position; calling onItemClick with the
		// matching position is what the screen's ListView would do, so the preference's own click
		// handling runs.
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				screen.onItemClick(null, null, i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Getting here means no item on this screen has the key, and the test fails rather than
		// going on without a click.
		fail("no preference " + key);
	}

	public static void click(SettingActivity a, int key) {
		click(a.getPreferenceScreen(), a.getString(key));
	}

	/** Opens the advanced screen, then taps the preference in it. */
	private static void clickAdvanced(SettingActivity a, int key) {
		click(a, R.string.pref_adv_main_title);
		// The advanced screen is a nested PreferenceScreen found by its title key, and the second
		// key is searched in that nested screen, not in the root.
		click((PreferenceScreen) a.findPreference(a.getString(R.string.pref_adv_main_title)), a.getString(key));
	}

	private static void choose(SettingActivity a, String key, int item) {
		click(a.getPreferenceScreen(), key);
		// The index is a position in the dialog's list, so choose(a, key, 2) picks the third
		// entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
		// round so results posted from background threads get delivered; the final assert fails
		// the test if the condition never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private Intent lastStartedService() {
		Intent last = null;
		// Drains the shadow's queue of started services and keeps the last, since one tap may
		// start several; it returns null when nothing was started since the previous drain, and
		// later calls only see newer starts.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			last = i;
		return last;
	}

	private Cursor entries() {
		return app.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
				null, null, "sleep");
	}

	/** Deletes each entry by its own URI, as the entries list does. */
	private void deleteEveryEntry() {
		Cursor c = entries();
		// Column 0 of the projection is read as the row id for the per-entry URI.
		while (c.moveToNext())
			app.getContentResolver().delete(ContentUris.withAppendedId(HoursProvider.CONTENT_URI, c.getLong(0)), null, null);
		c.close();
	}

	private int count() {
		Cursor c = entries();
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void reminderIsScheduledForTheChosenTimeAndOpensTheSleepCycleScreen() {
		// The wake alarm is placed 12 hours ahead, so the reminder 8 hours 30 minutes before it is
		// still about 3.5 hours in the future.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, 12);
		DbAccessor.shared(app).addAlarm(new AlarmInfo(
				new AlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0), true, "wake"));
		SettingActivity a = start();
		// Relative-time item 2 is stored as "30", as checked below: the first reminder comes 30
		// minutes before the 8-hour mark.
		choose(a, a.getString(R.string.pref_sleep_reminder_relative_time), 2);
		click(a, R.string.pref_sleep_reminder);
		click(a, R.string.pref_sleep_reminder_2nd);
		assertTrue(Preferences.isSleepReminderOn(a));
		assertEquals("30", a.getPreferenceScreen().getSharedPreferences()
				.getString(a.getString(R.string.pref_sleep_reminder_relative_time), null));

		// The last started service must be ReminderService; running its intent in place is what
		// schedules the reminder alarms.
		Intent update = lastStartedService();
		assertEquals(ReminderService.class.getName(), update.getComponent().getClassName());
		Robolectric.buildIntentService(ReminderService.class, update).create().handleIntent();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm reminder = alarms.getNextScheduledAlarm();
		long wake = Functions.getPendingAlarms(app, app).nextAlarmTime().calendar().getTimeInMillis();
		// With wake at 07:00 the first reminder triggers at 22:30 the evening before, 8 h 30 min
		// earlier.
		assertEquals(wake - 8 * DateUtils.HOUR_IN_MILLIS - 30 * DateUtils.MINUTE_IN_MILLIS, reminder.getTriggerAtMs());

		// Running the intent saved in the alarm's PendingIntent stands for the alarm firing, which
		// must post notification id 1 under the ReminderService tag.
		Robolectric.buildIntentService(ReminderService.class, shadowOf(reminder.operation).getSavedIntent())
				.create().handleIntent();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(ReminderService.class.getName(), 1);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SleepCycleActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(SleepCycleActivity.class, tap).setup();
		// Opening the notification's target activity shows a dialog titled with the remind_later
		// string.
		assertEquals(app.getString(R.string.remind_later), shadowOf(dialog()).getTitle());

		// The second reminder is the scheduled alarm exactly 8 hours before wake; firing it must
		// post notification id 2 and leave the first notification's content intent usable.
		for (ShadowAlarmManager.ScheduledAlarm second : alarms.getScheduledAlarms())
			if (second.getTriggerAtMs() == wake - 8 * DateUtils.HOUR_IN_MILLIS)
				Robolectric.buildIntentService(ReminderService.class, shadowOf(second.operation).getSavedIntent())
						.create().handleIntent();
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(ReminderService.class.getName(), 2));
		assertFalse(shadowOf(n.contentIntent).isCanceled());
	}

	@Test
	public void screenDetectionStartsTheServiceAndItsScreenOffPunchesThroughRun() throws Exception {
		SettingActivity a = start();
		// Idle limit item 0 is chosen first and starts no service, so the ScreenService start
		// comes only from the screen-detection choice.
		choose(a, a.getString(R.string.pref_idle_limit), 0);
		assertNull(lastStartedService());
		choose(a, a.getString(R.string.pref_screen_detection), 1);
		assertEquals(1, Preferences.getAutoPunchMode(a));
		Intent service = lastStartedService();
		assertEquals(ScreenService.class.getName(), service.getComponent().getClassName());
		// The service is created and started before the broadcasts below, which it is expected to
		// receive.
		Robolectric.buildService(ScreenService.class, service).create().startCommand(0, 1);

		long off = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager.ScheduledAlarm punch = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// With idle limit item 0 the punch alarm must trigger 31 minutes after screen off, with 2
		// seconds allowed for the time between the two clock reads.
		assertEquals(off + 31 * DateUtils.MINUTE_IN_MILLIS, punch.getTriggerAtMs(), 2000);

		punch.operation.send();
		Intent run = shadowOf(app).getNextStartedActivity();
		assertEquals("android.intent.action.RUN", run.getAction());
		// The RUN intent has no component, so it is resolved against the manifest and given the
		// matching activity's class name before that activity is built.
		run.setClassName(app, app.getPackageManager().resolveActivity(run, PackageManager.MATCH_DEFAULT_ONLY)
				.activityInfo.name);
		assertEquals(WidgetUpdater.class.getName(), run.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(WidgetUpdater.class, run).setup().get().isFinishing());
		assertFalse(Functions.isAwake(app));

		// A screen-on broadcast after the punch-in must leave a recorded sleep time above zero.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertTrue(Preferences.getSleepTime(app) > 0);
	}

	private void addEntry(long sleep, String note) {
		ContentValues v = new ContentValues();
		v.put("sleep", sleep);
		// Every entry lasts 7 hours, which the restore test checks row by row.
		v.put("awake", sleep + 7 * DateUtils.HOUR_IN_MILLIS);
		v.put("note", note);
		v.put("modifiedDate", sleep);
		app.getContentResolver().insert(HoursProvider.CONTENT_URI, v);
	}

	@Test
	public void backupOfThreeEntriesRestoresThemAfterTheyAreDeleted() throws Exception {
		// Three entries one day apart, the first five days back.
		long day = DateUtils.DAY_IN_MILLIS, first = System.currentTimeMillis() - 5 * day;
		addEntry(first, "one");
		addEntry(first + day, "two");
		addEntry(first + 2 * day, "three");
		SettingActivity a = start();
		clickAdvanced(a, R.string.pref_adv_backup_title);
		press(DialogInterface.BUTTON_POSITIVE);
		// The backup runs off the main thread; the dialog title turning into finish_title marks it
		// done, and only then must the backup file exist.
		await(() -> app.getString(R.string.finish_title).equals(shadowOf(dialog()).getTitle()));
		assertTrue(new File(BuildInfo.fileBackupDefault(false)).exists());

		deleteEveryEntry();
		assertEquals(0, count());

		clickAdvanced(a, R.string.pref_adv_restore_title);
		press(DialogInterface.BUTTON_POSITIVE);
		// The progress message opens with restored count over total, so 3/3 means all three
		// entries came back.
		await(() -> shadowOf(dialog()).getMessage().toString().startsWith("3/3"));
		Cursor c = entries();
		String[] notes = { "one", "two", "three" };
		assertEquals(3, c.getCount());
		for (int i = 0; c.moveToNext(); i++) {
			// Sorting by sleep returns the rows in the order they were added, so row i must match
			// entry i in sleep, awake 7 hours later, and note.
			assertEquals(first + i * day, c.getLong(1));
			assertEquals(first + i * day + 7 * DateUtils.HOUR_IN_MILLIS, c.getLong(2));
			assertEquals(notes[i], c.getString(3));
		}
		c.close();
	}

	@Test
	public void anOldBackupRestoredTwiceKeepsOneCopyOfEachEntry() throws Exception {
		// as on a phone whose zone is Paris
		Field zone = DayLightFix.class.getDeclaredField("tz");
		// DayLightFix keeps its zone in the private static field tz; it is set by reflection here
		// and put back to null in finally, so other tests are not run in this zone.
		zone.setAccessible(true);
		zone.set(null, TimeZone.getTimeZone("Europe/Paris"));
		try {
			// A backup in JSON with dbVersion 14 and one entry whose note is old.
			byte[] b = ("{\"dbVersion\":14,\"hourEntries\":[{\"sleep\":1700000000000,\"awake\":1700025200000,"
					+ "\"modifiedDate\":1700025200000,\"createdDate\":1700025200000,\"note\":\"old\"}]}").getBytes();
			// Every byte but the last is raised by the last byte's value, then the result is
			// Base64-encoded into the default backup file, the form the restore is expected to
			// read.
			for (int i = 0; i < b.length - 1; i++)
				b[i] += b[b.length - 1];
			new File(BuildInfo.backupDir()).mkdirs();
			Files.write(Paths.get(BuildInfo.fileBackupDefault(false)), Base64.encode(b, 8));
			SettingActivity a = start();
			// The same file is restored twice: the first run reports 1/1 and the second 0/1, and
			// exactly one row must remain, so the second run adds no copy.
			for (String restored : new String[] { "1/1", "0/1" }) {
				clickAdvanced(a, R.string.pref_adv_restore_title);
				press(DialogInterface.BUTTON_POSITIVE);
				await(() -> shadowOf(dialog()).getMessage().toString().startsWith(restored));
			}
			assertEquals(1, count());
		} finally {
			zone.set(null, null);
		}
	}

	/** The showing dialog with this title, or null. */
	private static AlertDialog showing(String title) {
		// The latest alert dialog may be a different one when several are open, so this scans the
		// shown dialogs for one that is still showing with the given title.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	@Test
	public void backupAndRestoreWithoutStorageReportFailureToTheirHandler() {
		SettingActivity a = start();
		// Storage is unmounted after start(), so only the DataManager runs below find it missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		List<Bundle> reports = new ArrayList<Bundle>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reports.add(msg.getData());
			}
		};
		for (int mode : new int[] { DataManager.MODE_BACKUP_ALL, DataManager.MODE_RESTORE_INCREMENT }) {
			Map<String, String> specs = new HashMap<String, String>();
			specs.put(DataManager.MODE, String.valueOf(mode));
			// run() is called directly on the test thread, not started as a thread; each outcome
			// reaches the handler as a message.
			new DataManager(a, specs, handler, null, a).run();
		}
		// Idling up to one second delivers both posted messages; each bundle must carry result
		// false and the missing-SD error text.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(2, reports.size());
		for (Bundle report : reports) {
			assertFalse(report.getBoolean("result"));
			assertEquals(a.getString(R.string.error_file_sd_missing), report.getString("error"));
		}
	}

	@Test
	public void restoreWithoutBackupOnlyOffersCancel() {
		SettingActivity a = start();
		clickAdvanced(a, R.string.pref_adv_restore_title);
		// With no backup file the dialog shows the not-found message and hides the restore and
		// auto-restore buttons, leaving only Cancel.
		assertEquals(a.getString(R.string.error_restore_file_not_found), shadowOf(dialog()).getMessage().toString());
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		assertFalse(dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
		assertTrue(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
	}

	@Test
	public void dateFormatChooserRestoresAnExportedFile() throws Exception {
		File export = new File(BuildInfo.dirExport(), "sleep.csv");
		export.getParentFile().mkdirs();
		FileWriter w = new FileWriter(export);
		// One CSV row whose note contains a comma; the times 23:00 to 07:30 give the 8.5 hours
		// checked below, and the note must come back whole.
		w.write("Date, Sleep Time, Wake Time, Hours,Note\n05/02/24,23:00,07:30,8.5,a note, with a comma\n");
		w.close();
		SettingActivity a = start();
		clickAdvanced(a, R.string.restore_old_file_title);
		// Two list dialogs follow the confirmation, and each is answered with its first item.
		press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(dialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		shadowOf(dialog()).clickOnItem(0);
		// Done when the message reads the restored count, here 1, followed by restore_suc_end.
		await(() -> ("1 " + a.getString(R.string.restore_suc_end)).equals(shadowOf(dialog()).getMessage().toString()));
		Cursor c = entries();
		c.moveToFirst();
		assertEquals("a note, with a comma", c.getString(3));
		// Awake minus sleep must be 8.5 hours, since 07:30 is read as the morning after 23:00.
		assertEquals(8.5 * DateUtils.HOUR_IN_MILLIS, c.getLong(2) - c.getLong(1), 0);
		c.close();

		// A backup file that holds such an export asks for its date format too, then is read.
		File backup = new File(BuildInfo.fileBackupDefault(false));
		backup.getParentFile().mkdirs();
		// The same CSV is copied in as the default backup file, so the normal restore meets an
		// export instead of a backup.
		Files.copy(export.toPath(), backup.toPath());
		clickAdvanced(a, R.string.pref_adv_restore_title);
		press(DialogInterface.BUTTON_POSITIVE);
		String title = a.getString(R.string.restore_old_file_title);
		// The restore first works off the main thread and then shows a dialog titled
		// restore_old_file_title; showing() finds it by title because other dialogs may still be
		// open.
		await(() -> showing(title) != null);
		showing(title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(dialog()).clickOnItem(0);
		// The second row appears only after the date-format item is picked, giving two rows in
		// all.
		await(() -> count() == 2);
	}

	@Test
	public void signInOfferBacksUpEntriesThatSettingsRestoresAsAutoBackup() throws Exception {
		addEntry(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS, "one");
		addEntry(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS, "two");
		// Confirming ActivityAuth's dialog starts a backup; the test waits until the latest dialog
		// has closed and then expects the auto-backup file, the one given by the true argument.
		Robolectric.buildActivity(ActivityAuth.class).setup();
		press(DialogInterface.BUTTON_POSITIVE);
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(new File(BuildInfo.fileBackupDefault(true)).exists());
		deleteEveryEntry();

		clickAdvanced(start(), R.string.pref_adv_restore_title);
		// With an auto backup present, the restore dialog's neutral button reads
		// restore_from_auto, and pressing it restores both entries.
		assertEquals(app.getString(R.string.restore_from_auto), dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText());
		press(DialogInterface.BUTTON_NEUTRAL);
		await(() -> count() == 2);
		Cursor c = entries();
		c.moveToLast();
		// The last row by sleep time is the later entry, whose note is two.
		assertEquals("two", c.getString(3));
		c.close();
	}

	@Test
	public void aVersion2DatabaseGetsEveryLaterColumn() {
		// An in-memory database holding the hours table as it was laid out at version 2.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE hours (_id integer primary key autoincrement, sleep long, awake long, note text,"
				+ " user text, createdDate long, modifiedDate long)");
		new DBHelper(app).onUpgrade(db, 2, DBHelper.DATABASE_VERSION);
		// Upgrading from 2 to the current version must add every column in PROJECTION; the query
		// throws if any column is missing.
		db.query(DBHelper.HOURS_TABLE, HoursProvider.HoursColumn.PROJECTION, null, null, null, null, null).close();
	}

	@Test
	public void actionPreferencesOpenWhatTheyDrive() {
		SettingActivity a = start();
		click(a, R.string.pref_reset_debt);
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the reset stores the start of today as the reset time.
		assertEquals(Functions.getTodayStartTime(), Preferences.getResetTime(a));

		click(a, R.string.pref_about);
		Intent about = shadowOf(a).getNextStartedActivity();
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, about).setup().get();
		assertTrue(shadowOf((WebView) update.findViewById(R.id.update_view)).getLastLoadData().data.length() > 0);

		click(a, R.string.pref_rate);
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, rate.getAction());
		assertEquals("market://details?id=" + a.getPackageName(),
				((Intent) rate.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

		click(a, R.string.pref_adv_main_title);
		// The advanced item starts no activity; it opens the nested screen as a dialog.
		assertNull(shadowOf(a).getNextStartedActivity());
		PreferenceScreen advanced = (PreferenceScreen) a.findPreference(a.getString(R.string.pref_adv_main_title));
		assertTrue(advanced.getDialog().isShowing());
		assertEquals("Back up entries", advanced.findPreference(a.getString(R.string.pref_adv_backup_title)).getTitle());
		assertEquals("Restore", advanced.findPreference(a.getString(R.string.pref_adv_restore_title)).getTitle());
		// App2SD asks for confirmation first, then opens BuildInfo.App2SDLink.
		click(advanced, a.getString(R.string.pref_app2sd));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(BuildInfo.App2SDLink, shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void englishIsForcedFromTheNextStart() {
		Locale before = Locale.getDefault();
		try {
			SettingActivity a = start();
			click(a, R.string.pref_force_en);
			assertTrue(Preferences.forceEn(a));
			// The toast says the change only applies next time; calling app.onCreate again stands
			// for that next start and must switch the default locale from French to English.
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Changes will get affect next time"));
			Locale.setDefault(Locale.FRENCH);
			app.onCreate();
			assertEquals(Locale.ENGLISH, Locale.getDefault());
		} finally {
			// Puts back the JVM default locale so later tests are not run in English by force.
			Locale.setDefault(before);
		}
	}

	@Test
	public void notificationIconAndCustomLockTextReachTheAlarmService() {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, 5);
		DbAccessor.shared(app).addAlarm(new AlarmInfo(
				new AlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0), true, "wake"));
		SettingActivity a = start();
		// Tapping NOTIFICATION_ICON sends command 2 to AlarmClockService; running that command
		// with the pending alarm must leave no notification posted.
		click(a.getPreferenceScreen(), "NOTIFICATION_ICON");
		Intent refresh = lastStartedService();
		assertEquals(2, refresh.getIntExtra("command", 0));
		Robolectric.buildService(AlarmClockService.class, refresh).create().startCommand(0, 1);
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());

		// LOCK_SCREEN item 4 opens a custom-text dialog; its text and persistent box are saved as
		// custom and CUSTOM_LOCK_PERSISTENT true, and the next service run must write the text to
		// NEXT_ALARM_FORMATTED.
		choose(a, "LOCK_SCREEN", 4);
		AlertDialog custom = dialog();
		((EditText) custom.findViewById(R.id.custom_lock_screen_text)).setText("Sleep well");
		((CheckBox) custom.findViewById(R.id.custom_lock_screen_persistent)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		SharedPreferences prefs = a.getPreferenceScreen().getSharedPreferences();
		assertEquals("custom", prefs.getString("LOCK_SCREEN", null));
		assertTrue(prefs.getBoolean("CUSTOM_LOCK_PERSISTENT", false));
		Robolectric.buildService(AlarmClockService.class, lastStartedService()).create().startCommand(0, 1);
		assertEquals("Sleep well", Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED));
	}

	@Test
	public void deleteOldSoundFilesKeepsThisWeeksRecordings() throws Exception {
		File voice = new File(BuildInfo.dirVoice());
		voice.mkdirs();
		// Recording files are named by their millisecond time: one 8 days old, one from now.
		File old = new File(voice, (System.currentTimeMillis() - 8 * DateUtils.DAY_IN_MILLIS) + ".3gp");
		File recent = new File(voice, System.currentTimeMillis() + ".3gp");
		assertTrue(old.createNewFile() && recent.createNewFile());
		SettingActivity a = start();
		click(a, R.string.pref_delete_old_sound_files);
		press(DialogInterface.BUTTON_POSITIVE);
		// The deletion shows a progress dialog and finishes in the background; the test waits for
		// the old file to go, and the current one must remain.
		assertTrue(dialog() instanceof ProgressDialog);
		await(() -> !old.exists());
		assertTrue(recent.exists());
	}
}
