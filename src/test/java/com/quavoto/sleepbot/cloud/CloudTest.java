/*
 * Runs the account and cloud flows against a local server process started for each test. It covers
 * registering and logging in through settings, the launch pad and the sign-in screen, and syncing
 * entries, the saved sleep time and sensor records up and restoring them into an emptied app. It
 * also covers uploading an entry's voice file, failing with an unknown session, and the update
 * check at launch. Each server gets a fresh data folder, and the base URL it prints replaces
 * ApiCaller's system property until the old value is restored. Screens are chained by building the
 * activity each started intent names, and waits poll while idling the main looper because network
 * work runs off it.
 */
package com.quavoto.sleepbot.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.activities.SettingActivity;
import com.quavoto.sleepbot.db.AccelRecord;
import com.quavoto.sleepbot.db.DatabaseHelper;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.db.SoundRecord;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.services.SyncService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Account, sync, upload and update check against the cloud server's replacement in
 * stubs/cloud-server, started on a free loopback port for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	/**
	 * Holds the server's data folder and the files a test creates; both are removed after each
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	/**
	 * The server process, stopped after each test.
	 */
	private Process server;
	/**
	 * The server's data folder; uploaded files land under its uploads folder.
	 */
	private File data;
	/**
	 * The API property value from before the test, restored afterwards.
	 */
	private String api;

	@Before
	public void fresh() {
		Preferences.sPrefs = null;
		context = RuntimeEnvironment.getApplication();
		api = System.getProperty(ApiCaller.API_PROPERTY);
	}

	@After
	public void stopServer() throws InterruptedException {
		System.setProperty(ApiCaller.API_PROPERTY, api);
		if (server != null) {
			// Waiting after destroy makes sure the server has exited before the next test starts
			// another.
			server.destroy();
			server.waitFor();
		}
	}

	private void startServer(String latestVersion) throws Exception {
		data = tmp.newFolder("cloud");
		// Port 0 lets the server choose a free port, which it reports on its first output line;
		// stderr is discarded so it never fills a pipe nobody reads.
		server = new ProcessBuilder("python3", "stubs/cloud-server/server.py", "--port", "0", "--data", data.getPath(),
				"--latest-version", latestVersion).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// Everything from "http" onward in that line becomes the API base URL the app calls.
		System.setProperty(ApiCaller.API_PROPERTY, line.substring(line.indexOf("http")));
	}

	/**
	 * Polls every 10 ms for up to 60 seconds, idling the main looper each time so results posted
	 * from background work are handled; the final assert fails the test on a timeout.
	 */
	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Takes the next activity started by from, checks its class and builds it with the same
	 * intent, as the system would.
	 */
	private <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the sign-in screen from the settings' account entry, through the launch pad. */
	private ActivityLaunchPad openAccountFromSettings() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView list = settings.getListView();
		String key = settings.getString(R.string.pref_signed_in);
		// Clicks the preference whose key is the signed-in key, which starts the launch pad.
		for (int i = 0; i < list.getCount(); i++)
			if (key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(null, i, i);
		return next(settings, ActivityLaunchPad.class);
	}

	/** Fills in the sign-in screen, declining the offer to restore a backup first. */
	private ActivityAuth fill(ActivityAuth auth, String email, String password) {
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		((EditText) auth.findViewById(R.id.email)).setText(email);
		((EditText) auth.findViewById(R.id.password)).setText(password);
		return auth;
	}

	private void register(ActivityAuth auth, String email, String password) throws InterruptedException {
		fill(auth, email, password).findViewById(R.id.register_button).performClick();
		// Registering asks for confirmation first, and the positive button accepts it.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(auth::isFinishing);
		assertEquals(ActivityAuth.RESULT_GOOD, shadowOf(auth).getResultCode());
	}

	private void logIn(ActivityAuth auth, String email, String password) throws InterruptedException {
		fill(auth, email, password).findViewById(R.id.login_button).performClick();
		// The wait ends when the screen finishes or when an error dialog has replaced the progress
		// dialog; the caller checks which of the two happened.
		waitUntil(() -> auth.isFinishing() || !(latestDialog() instanceof ProgressDialog));
	}

	/** Passes the sign-in result back to the launch pad and runs the sync it starts. */
	private String syncFrom(ActivityLaunchPad pad, Activity auth) throws InterruptedException {
		// A null auth skips handing over a sign-in result, for a session saved directly into the
		// store.
		if (auth != null)
			shadowOf(pad).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(),
					shadowOf(auth).getResultIntent());
		ActivitySync sync = next(pad, ActivitySync.class);
		// Settings changes may have started other services first.
		Intent service;
		// Skips started services until the first SyncService request.
		do
			service = shadowOf(sync.getApplication()).getNextStartedService();
		while (!SyncService.class.getName().equals(service.getComponent().getClassName()));
		assertEquals(SyncService.ACTION_MODE_ACTIVITY_SYNC, service.getAction());
		Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
		waitUntil(sync::isFinishing);
		// Handing the sync result back finishes the launch pad, and the latest toast then tells
		// how the sync ended.
		shadowOf(pad).receiveResult(sync.getIntent(), shadowOf(sync).getResultCode(), null);
		assertTrue(pad.isFinishing());
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * One hour in milliseconds and a fixed base time, so the entries are the same on every run.
	 */
	private static final long HOUR = 3600000L, NIGHT = 1700000000000L;

	/** Stores an entry as a wake-up punch in UTC+1 does, created at the wake-up time. */
	private Uri addEntry(long sleep, long awake, String note) {
		ContentValues values = new ContentValues();
		values.put("sleep", sleep);
		values.put("awake", awake);
		values.put("note", note);
		// The punch token is the wake-up time, which also ties sensor records to the entry; 3600
		// seconds is the one-hour offset.
		values.put("punch_token", awake);
		values.put("createdDate", awake);
		values.put("utc_offset", 3600);
		return context.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
	}

	/**
	 * Empties entries, default preferences and the session, so the next sign-in starts like a
	 * fresh install; sensor records are left in place.
	 */
	private void clearApp() {
		context.getContentResolver().delete(HoursProvider.CONTENT_URI, null, null);
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		SleepBotSessionStore.clear(context);
	}

	@Test
	public void registerFromSettingsThenLogInStoresTheSession() throws Exception {
		// The server reports version 62 as the latest.
		startServer("62");
		ActivityLaunchPad pad = openAccountFromSettings();
		register(next(pad, ActivityAuth.class), "sam@home.example", "secret1");
		int id = SleepBotSessionStore.getCurrentID(context);
		String token = SleepBotSessionStore.getCurrentToken(context);
		assertNotEquals(0, id);
		assertFalse(token.isEmpty());

		clearApp();
		ActivityAuth auth = next(openAccountFromSettings(), ActivityAuth.class);
		logIn(auth, "sam@home.example", "secret1");
		assertEquals(ActivityAuth.RESULT_GOOD, shadowOf(auth).getResultCode());
		assertEquals(id, SleepBotSessionStore.getCurrentID(context));
		// Logging in again keeps the account id but issues a new token.
		assertNotEquals(token, SleepBotSessionStore.getCurrentToken(context));
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersError() throws Exception {
		startServer("62");
		register(next(openAccountFromSettings(), ActivityAuth.class), "sam@home.example", "secret1");
		clearApp();

		ActivityAuth auth = next(openAccountFromSettings(), ActivityAuth.class);
		logIn(auth, "sam@home.example", "secret2");
		assertFalse(auth.isFinishing());
		// The failure message is login_failed followed by the server's own error in parentheses.
		assertEquals(auth.getString(R.string.login_failed) + " (Wrong email or password)",
				shadowOf(latestDialog()).getMessage().toString());
		assertFalse(SleepBotSessionStore.isSessionValid(context));
	}

	@Test
	public void punchedEntriesGoToTheServerAndComeBackOnAClearedApp() throws Exception {
		startServer("62");
		ActivityLaunchPad pad = openAccountFromSettings();
		ActivityAuth auth = next(pad, ActivityAuth.class);
		register(auth, "kim@home.example", "secret1");
		addEntry(NIGHT, NIGHT + 8 * HOUR, "first");
		addEntry(NIGHT + 24 * HOUR, NIGHT + 31 * HOUR, "second");
		// Inserted and then deleted before syncing, so it must not come back.
		context.getContentResolver().delete(addEntry(NIGHT - 24 * HOUR, NIGHT - 16 * HOUR, "deleted"), null, null);
		// The saved sleep time is synced too and must be restored.
		Preferences.setSleepTime(context, NIGHT + 48 * HOUR);
		assertEquals(context.getString(R.string.sync_good), syncFrom(pad, auth));

		clearApp();
		pad = openAccountFromSettings();
		auth = next(pad, ActivityAuth.class);
		logIn(auth, "kim@home.example", "secret1");
		assertEquals(context.getString(R.string.sync_good), syncFrom(pad, auth));
		assertEquals(NIGHT + 48 * HOUR, Preferences.getSleepTime(context));
		Cursor c = context.getContentResolver().query(HoursProvider.CONTENT_URI,
				new String[] { "sleep", "awake", "note", "utc_offset" }, null, null, "sleep");
		// Only the two kept entries return, ordered by sleep time, with their note and offset.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(NIGHT, c.getLong(0));
		assertEquals(NIGHT + 8 * HOUR, c.getLong(1));
		assertEquals("first", c.getString(2));
		assertEquals(3600, c.getInt(3));
		c.moveToNext();
		assertEquals(NIGHT + 24 * HOUR, c.getLong(0));
		assertEquals("second", c.getString(2));
		c.close();
	}

	@Test
	public void syncUploadsTheVoiceFileOfAnEntry() throws Exception {
		startServer("62");
		ActivityLaunchPad pad = openAccountFromSettings();
		ActivityAuth auth = next(pad, ActivityAuth.class);
		register(auth, "kim@home.example", "secret1");
		Preferences.setUploadPermitted(context, true);
		File voice = tmp.newFile("night.mp4");
		Files.write(voice.toPath(), new byte[] { 1, 2, 3 });
		// Drops the milliseconds, so for example 1700000123456 becomes 1700000123000; the same
		// value is the entry's token and the key the sound record is looked up by.
		long now = System.currentTimeMillis() / 1000 * 1000;
		addEntry(now - 8 * HOUR, now, "");
		DatabaseHelper sensors = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		SoundRecord record = new SoundRecord(now - HOUR);
		// The record carries the entry's token, one value and the path of the file to upload.
		record.setPunchToken(now);
		record.addValue(500);
		record.setFilePath(voice.getPath());
		sensors.saveSoundRecord(record);

		assertEquals(context.getString(R.string.sync_good), syncFrom(pad, auth));
		// The server keeps uploads under the account id, then the file name.
		String kept = SleepBotSessionStore.getCurrentID(context) + "/night.mp4";
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(data, "uploads/" + kept).toPath()));
		// The local record learns the remote path its file was stored at.
		assertEquals(kept, sensors.getSoundRecords(now, 0, 0).get(0).getRemotePath());
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void sensorRecordsOfAnEntryComeBackFromTheServerAsRecorded() throws Exception {
		startServer("62");
		ActivityLaunchPad pad = openAccountFromSettings();
		ActivityAuth auth = next(pad, ActivityAuth.class);
		register(auth, "kim@home.example", "secret1");
		long token = NIGHT + 8 * HOUR;
		addEntry(NIGHT, token, "");
		DatabaseHelper sensors = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		// movement from the second half minute on
		AccelRecord moves = new AccelRecord();
		// A token equal to the entry's wake-up time links the record to that entry.
		moves.setPunchToken(token);
		moves.setStartTime(NIGHT);
		moves.setEndTime(NIGHT + 60000);
		moves.setData("[{\"t\":1,\"v\":25},{\"t\":2,\"v\":50}]");
		sensors.saveAccelRecord(moves);
		// a snore kept in a clip, then a quieter stretch without one
		File clip = tmp.newFile("snore.mp4");
		// The first record, with the clip, spans NIGHT to NIGHT + 60000; the second spans NIGHT +
		// 90000 to NIGHT + 180000 and has no file.
		for (int i = 0; i < 2; i++) {
			SoundRecord sound = new SoundRecord();
			sound.setPunchToken(token);
			sound.setStartTime(NIGHT + i * 90000);
			sound.setEndTime(NIGHT + 60000 + i * 120000);
			sound.setData("[{\"t\":0,\"v\":500}]");
			sound.setFilePath(i == 0 ? clip.getPath() : null);
			sensors.saveSoundRecord(sound);
		}
		assertEquals(context.getString(R.string.sync_good), syncFrom(pad, auth));

		clearApp();
		// clearApp leaves sensor records in place, so they are deleted by token here to prove they
		// come back from the server.
		sensors.deleteAccelRecords(token);
		sensors.deleteSoundRecords(token, 0, 0);
		pad = openAccountFromSettings();
		auth = next(pad, ActivityAuth.class);
		logIn(auth, "kim@home.example", "secret1");
		assertEquals(context.getString(R.string.sync_good), syncFrom(pad, auth));
		AccelRecord back = sensors.getAccelRecord(token);
		back.bindValuesFromData();
		// The restored movement holds three points: a zero at the start, then 25 at the half
		// minute and 50 at the end of the minute.
		assertEquals(Arrays.asList(NIGHT, NIGHT + 30000, NIGHT + 60000), back.getTimes());
		assertEquals(Arrays.asList(0, 25, 50), back.getValues());
		assertEquals(2, sensors.getSoundRecords(token, 0, 0).size());
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void syncWithASessionTheServerDoesNotKnowFails() throws Exception {
		startServer("62");
		// A session the server never issued, with id 1.
		SleepBotSessionStore.save("stale", 1, context);
		assertEquals(context.getString(R.string.sync_bad), syncFrom(openAccountFromSettings(), null));

		// without its progress dialog the sync screen closes on the failure too
		ActivitySync hidden = Robolectric.buildActivity(ActivitySync.class,
				new Intent(context, ActivitySync.class).putExtra(ActivitySync.EXTRA_HIDE_PD, true)).setup().get();
		Intent service;
		do
			service = shadowOf(hidden.getApplication()).getNextStartedService();
		while (!SyncService.class.getName().equals(service.getComponent().getClassName()));
		Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
		waitUntil(hidden::isFinishing);
	}

	@Test
	public void launchChecksForUpdatesAndOffersTheServersNewerVersion() throws Exception {
		// The server reports 63 as the latest version, and launching the main screen must offer
		// the update.
		startServer("63");
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		waitUntil(() -> latestDialog() != null && shadowOf(latestDialog()).getMessage().toString()
				.startsWith(main.getString(R.string.update_found)));
		// Declining stores 63 as the version never to offer again.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(63, Preferences.getNeverUpdateVersion(main));
	}
}
