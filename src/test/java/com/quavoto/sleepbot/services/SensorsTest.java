/*
 * Runs nights with the sensor services: movement from a shadowed accelerometer, sound from
 * Microphone, a MediaRecorder shadow whose loudness and failures the test sets through static
 * fields. Punches go through the real push buttons with their SyncService work run inline, and the
 * recording services they start are built and bound by hand so the screens reach them. The tests
 * read back what is stored under the punch token, what the graph screens draw and play, how a
 * failing recorder lets the microphone go, how the movement service restores the lock screen, wake
 * lock and sensors, and how movement moves or starts the smart alarm.
 */
package com.quavoto.sleepbot.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.SleepBotApplication;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.activities.SensorsActivity;
import com.quavoto.sleepbot.activities.ZoomedSensorGraphs;
import com.quavoto.sleepbot.db.AccelRecord;
import com.quavoto.sleepbot.db.DatabaseHelper;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.db.SoundRecord;
import com.quavoto.sleepbot.models.Behaviors;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.BuildInfo;
import com.quavoto.sleepbot.views.GraphView;
import com.ralrevo.android.alarmclock.AlarmClockService;
import com.ralrevo.android.alarmclock.AlarmClockServiceBinder;
import com.ralrevo.android.alarmclock.AlarmInfo;
import com.ralrevo.android.alarmclock.AlarmTime;
import com.ralrevo.android.alarmclock.DbAccessor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Installs Microphone in place of Robolectric's MediaRecorder shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorsTest.Microphone.class)
public class SensorsTest {
	/**
	 * The host's microphone: Robolectric's recorder with a loudness the test sets, whose prepare opens
	 * the output file, and whose start and stop fail, as a device's do, while another app holds the
	 * microphone or before it has heard anything.
	 */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * The amplitude every recorder reports: 20000 stands for a snore, 0 for quiet.
		 */
		static volatile int loudness;
		/**
		 * Path of the last prepared output; tests poll it to see a clip begin, or reach /dev/null
		 * once the snore has ended.
		 */
		static volatile String output;
		/**
		 * busy makes start throw and heardNothing makes stop throw; volatile, like the others,
		 * since recording threads read them while the test thread writes.
		 */
		static volatile boolean busy, heardNothing;
		/**
		 * The recorder whose start ran last, kept even when start throws, so its state can be read
		 * afterwards.
		 */
		static volatile Microphone last;

		@Implementation
		@Override
		protected void start() {
			// Set before the busy check, so a failed start still leaves its recorder in last.
			last = this;
			if (busy)
				throw new IllegalStateException("start failed.");
			super.start();
		}

		@Implementation
		@Override
		protected void stop() {
			if (heardNothing)
				throw new RuntimeException("stop failed.");
			super.stop();
		}

		@Implementation
		protected int getMaxAmplitude() {
			return loudness;
		}

		@Implementation
		@Override
		protected void prepare() {
			super.prepare();
			try {
				// Creates the output file, so the path exists on disk after prepare; an IO failure
				// surfaces as IllegalStateException.
				new RandomAccessFile(getOutputPath(), "rw").close();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// Published only after the file exists, so a poller that sees a new path finds its
			// file.
			output = getOutputPath();
		}
	}

	private Application app;
	private SensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void fresh() {
		Preferences.sPrefs = null;
		// Drops the ORMLite helper held by OpenHelperManager, so each test opens its own database
		// helper.
		OpenHelperManager.setHelper(null);
		Microphone.loudness = 0;
		Microphone.output = null;
		Microphone.busy = Microphone.heardNothing = false;
		app = RuntimeEnvironment.getApplication();
		// External storage reads as mounted, so code that checks it goes on to use it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registers the accelerometer that move sends events through.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
	}

	/** Presses the push button and runs the punch's SyncService work, less the cloud sync. */
	private void punch(Activity activity, int button) {
		activity.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		Intent started;
		do
			started = shadowOf(app).getNextStartedService();
		while (!SyncService.class.getName().equals(started.getComponent().getClassName()));
		// onHandleIntent is called directly, so the punch's work finishes on the test thread
		// before punch returns.
		Robolectric.buildService(SyncService.class).create().get()
				.onHandleIntent(started.putExtra(SyncService.INTENT_SYNC_CLOUD, false));
	}

	/** Shakes the phone: events at least RecordMovementService.MIN_DIFF apart, z swinging by 1. */
	private void move(int events) throws InterruptedException {
		// z alternates between 9.8 and 8.8 (i = 0 gives 9.8, i = 1 gives 8.8), with MIN_DIFF plus
		// 5 ms between events.
		for (int i = 0; i < events; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { 0, 0, 9.8f - i % 2 }).build());
			Thread.sleep(RecordMovementService.MIN_DIFF + 5);
		}
	}

	private <T extends android.app.Service> ServiceController<T> startAndBind(Class<T> service) {
		Intent started;
		do
			started = shadowOf(app).getNextStartedService();
		while (!service.getName().equals(started.getComponent().getClassName()));
		// Builds the service from the intent it was started with and runs its start command.
		ServiceController<T> controller = Robolectric.buildService(service, started).create().startCommand(0, 1);
		// Registers the service's binder for bindService calls with an intent for this class, so
		// an activity that binds reaches the running service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
				new ComponentName(app, service), controller.get().onBind(started));
		return controller;
	}

	@Test
	public void aNightIsRecordedShownStoredAndGraphed() throws Exception {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Turns movement and voice recording on before the sleep punch, which then starts both
		// services and the sensors screen.
		main.findViewById(R.id.text_options_movement).performClick();
		main.findViewById(R.id.text_options_voice).performClick();
		punch(main, R.id.home_push_button);
		// The token keys the records this night's services store, read back after waking.
		long token = Preferences.getPunchToken(app);

		ServiceController<RecordVoiceService> voice = startAndBind(RecordVoiceService.class);
		ServiceController<RecordMovementService> movement = startAndBind(RecordMovementService.class);
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(SensorsActivity.class.getName(), screen.getComponent().getClassName());
		// plugged in, though the battery reports discharging
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		SensorsActivity sensorsScreen = Robolectric.buildActivity(SensorsActivity.class, screen).setup().get();
		ShadowLooper.idleMainLooper();
		// Plugged in by USB counts as powered even with the status discharging, so the power
		// warning stays hidden.
		assertEquals(View.GONE, sensorsScreen.findViewById(R.id.power_warning).getVisibility());

		// a snore, recorded to a file of its own and shown on the volume bar, then quiet while the phone moves
		Microphone.loudness = 20000;
		String dir = BuildInfo.dirVoice() + "/";
		// Waits up to five seconds for the recorder to switch to a clip under the voice directory.
		for (int i = 0; i < 100 && (Microphone.output == null || !Microphone.output.startsWith(dir)); i++)
			Thread.sleep(50);
		String clip = Microphone.output;
		assertTrue(clip, clip.startsWith(dir));
		assertEquals(20000, ((ProgressBar) sensorsScreen.findViewById(R.id.volume_bar)).getProgress());
		Microphone.loudness = 0;
		move(2 * RecordMovementService.TEMP_SIZE + 3);
		RecordMovementService service = movement.get();
		assertEquals(1, service.graph_i);
		assertTrue(service.temp[RecordMovementService.TEMP_SIZE - 1] > 0);
		GraphView graph = (GraphView) sensorsScreen.findViewById(R.id.movement_graph);
		graph.draw(new Canvas(Bitmap.createBitmap(320, 120, Bitmap.Config.ARGB_8888)));
		assertEquals(2, graph.x1.length);
		// Polls up to 30 seconds for the recorder to fall back to /dev/null now that loudness is
		// 0.
		for (int i = 0; i < 600 && !"/dev/null".equals(Microphone.output); i++)
			Thread.sleep(50);
		assertEquals("the snore has ended", "/dev/null", Microphone.output);
		// a second snore, recorded to a clip of its own
		Microphone.loudness = 20000;
		for (int i = 0; i < 100 && !Microphone.output.startsWith(dir); i++)
			Thread.sleep(50);
		// The second clip's path, read once the recorder has moved to a new file.
		String clip2 = Microphone.output;
		Microphone.loudness = 0;
		for (int i = 0; i < 600 && !"/dev/null".equals(Microphone.output); i++)
			Thread.sleep(50);

		// The wake punch from the sensors screen stops the voice service first, then the movement
		// one.
		punch(sensorsScreen, R.id.push_button);
		assertEquals(RecordVoiceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(RecordMovementService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		voice.destroy();
		movement.destroy();

		DatabaseHelper db = ((SleepBotApplication) app).getDbHelper();
		AccelRecord accel = db.getAccelRecord(token);
		accel.bindValuesFromData();
		// The shaking left at least one positive value in the night's movement record.
		assertTrue(Collections.max(accel.getValues()) > 0);
		List<SoundRecord> sounds = db.getSoundRecords(token, 0, 0);
		assertEquals(2, sounds.size());
		assertEquals(clip, sounds.get(0).getFilePath());
		assertEquals(clip2, sounds.get(1).getFilePath());
		// Two clips stored in order, the first ending before the second begins, and the first file
		// kept on disk.
		assertTrue(sounds.get(0).getEndTime() < sounds.get(1).getStartTime());
		assertTrue(new File(clip).exists());

		Cursor entry = app.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null, null);
		assertTrue(entry.moveToFirst());
		// Opens the zoomed graphs for the stored entry, addressed by its id in column 0.
		ZoomedSensorGraphs.startActivity(main, ContentUris.withAppendedId(HoursProvider.CONTENT_URI, entry.getLong(0)));
		entry.close();
		ZoomedSensorGraphs graphs = Robolectric.buildActivity(ZoomedSensorGraphs.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		GraphView moves = (GraphView) ((ViewGroup) graphs.findViewById(R.id.movement)).getChildAt(0);
		GraphView sound = (GraphView) ((ViewGroup) graphs.findViewById(R.id.sound)).getChildAt(0);
		moves.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)));
		sound.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)));
		// The zoomed movement graph draws one point per stored value.
		assertEquals(accel.getValues().size(), moves.x1.length);

		final MediaPlayer[] player = new MediaPlayer[1];
		// Keeps each MediaPlayer created, so the one the graph plays with can be followed.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		// Gives the clip a 1000 ms length so the shadow player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
		long now = SystemClock.uptimeMillis();
		// A touch at the first sound point's x.
		sound.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sound.x1[0], 50, 0));
		assertEquals(0, sound.getColorValues()[1]);
		// Playback starts off the test thread, so this waits up to five seconds for it.
		for (int i = 0; i < 100 && (player[0] == null || !player[0].isPlaying()); i++)
			Thread.sleep(50);
		assertTrue(player[0].isPlaying());
		assertEquals(DataSource.toDataSource(clip), shadowOf(player[0]).getDataSource());

		// the second snore's point opens its own clip
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip2), new ShadowMediaPlayer.MediaInfo(1000, 0));
		sound.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sound.x1[1], 50, 0));
		// The same player switches its source to the second clip.
		for (int i = 0; i < 100 && !DataSource.toDataSource(clip2).equals(shadowOf(player[0]).getDataSource()); i++)
			Thread.sleep(50);
		assertEquals(DataSource.toDataSource(clip2), shadowOf(player[0]).getDataSource());

		// Clips kept only in the cloud: a touch on the second while the first downloads closes the first's dialog.
		for (SoundRecord kept : sounds) {
			// Each record now has no local file, only a remote path built from its start time.
			kept.setFilePath(null);
			kept.setRemotePath("clips:" + kept.getStartTime());
			db.saveSoundRecord(kept, true);
		}
		// This executor drops every task, so each download stays pending and its dialog stays up.
		ShadowPausedAsyncTask.overrideExecutor(download -> { });
		// A fresh screen reads the changed records.
		graphs = Robolectric.buildActivity(ZoomedSensorGraphs.class, graphs.getIntent()).setup().get();
		sound = (GraphView) ((ViewGroup) graphs.findViewById(R.id.sound)).getChildAt(0);
		sound.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)));
		sound.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sound.x1[0], 50, 0));
		Dialog first = ShadowDialog.getLatestDialog();
		sound.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, sound.x1[1], 50, 0));
		ShadowLooper.idleMainLooper();
		// The second touch closes the first clip's dialog and shows one of its own.
		assertFalse(first.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRecorderThatFailsLetsTheMicrophoneGo() throws Exception {
		String clip = app.getFilesDir() + "/clip.no_mp4";
		// With busy set, start throws; the catch expects the failed recorder already released.
		Microphone.busy = true;
		try {
			StatedMediaRecorder.createAndStart(clip);
			fail();
		} catch (IllegalStateException e) {
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.last.getState());
		}
		Microphone.busy = false;
		StatedMediaRecorder recorder = StatedMediaRecorder.createAndStart(clip);
		// With heardNothing set, stop throws; reset must still bring the recorder back to its
		// initial state.
		Microphone.heardNothing = true;
		recorder.reset();
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, Microphone.last.getState());
		recorder.release();
	}

	@Test
	public void movementStoppedSoonAfterTheScreenGoesOffGivesBackTheLockScreenAndLeavesNoWork() {
		// With pref_no_keyguard on, the movement service keeps the lock screen off.
		Preferences.getEditor(app).putBoolean(app.getString(R.string.pref_no_keyguard), true).commit();
		ServiceController<RecordMovementService> movement = Robolectric.buildService(RecordMovementService.class)
				.create().startCommand(0, 1);
		KeyguardManager.KeyguardLock lockScreen = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
				.newKeyguardLock("lock screen");
		// Off, on, off, on, off: the screen ends off, with the lock screen disabled.
		for (String screen : new String[] { Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON,
				Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF }) {
			app.sendBroadcast(new Intent(screen));
			ShadowLooper.idleMainLooper();
		}
		assertFalse(shadowOf(lockScreen).isEnabled());

		movement.destroy();
		// Advances the main looper 30 seconds past destroy, so work delayed after the service ends
		// has run.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		// The lock screen is back, the wake lock let go and no sensor listener left.
		assertTrue(shadowOf(lockScreen).isEnabled());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/** An alarm set as the app sets one: stored, then scheduled through the binder. */
	private AlarmInfo alarmIn(int minutes, AlarmInfo alarm) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		// Keeps the second too, so the alarm lies exactly that many minutes ahead.
		AlarmTime time = new AlarmTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND));
		DbAccessor db = SleepBotApplication.getAlarmDb(app);
		// A null alarm adds a new enabled one named wake; otherwise the given alarm is moved and
		// rewritten under its id.
		if (alarm == null) {
			alarm = new AlarmInfo(time, true, "wake");
			db.addAlarm(alarm);
		} else {
			alarm.setTime(time);
			db.writeAlarmInfo(alarm.getAlarmId(), alarm);
		}
		// Schedules through the alarm clock's binder, as the app does, then idles so the schedule
		// lands.
		new AlarmClockServiceBinder(app).scheduleAlarm(alarm.getAlarmId());
		ShadowLooper.idleMainLooper();
		return alarm;
	}

	private List<ShadowAlarmManager.ScheduledAlarm> scheduled() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Trigger time of the first scheduled alarm that fires a broadcast, or 0 when none does.
	 */
	private long ringsAt() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled())
			if (shadowOf(alarm.operation).isBroadcast())
				return alarm.getTriggerAtMs();
		return 0;
	}

	@Test
	public void movementRingsTheAlarmEarlyOnlyInsideTheSmartWindow() throws Exception {
		Preferences.setSmartAlarm(app, true);
		// Asleep for an hour already.
		Preferences.setSleepTime(app, System.currentTimeMillis() - 3600000L);
		ServiceController<AlarmClockService> clock = Robolectric.buildService(AlarmClockService.class).create();
		AlarmInfo alarm = alarmIn(120, null);
		long set = ringsAt();
		ServiceController<RecordMovementService> movement = Robolectric.buildService(RecordMovementService.class)
				.create().startCommand(0, 1);

		// With the alarm 120 minutes off, movement leaves its time as it was.
		move(2 * RecordMovementService.TEMP_SIZE + 1);
		assertEquals(set, ringsAt());

		// Moves the same alarm to 10 minutes from now.
		alarmIn(10, alarm);
		long before = System.currentTimeMillis();
		move(RecordMovementService.TEMP_SIZE);
		long early = ringsAt();
		// Now movement pulls the alarm to about two seconds after it: no earlier than before plus
		// 2 s, no later than now plus 2 s.
		assertTrue(early >= before + 2000 && early <= System.currentTimeMillis() + 2000);

		// the wake-up punch's broadcast puts the moved alarm to rest
		app.sendBroadcast(new Intent("RESET_MOVEMENT_ALARM"));
		ShadowLooper.idleMainLooper();
		// The broadcast leaves the moved alarm disabled.
		assertFalse(SleepBotApplication.getAlarmDb(app).readAlarmInfo(alarm.getAlarmId()).enabled());
		movement.destroy();
		clock.destroy();
	}

	@Test
	public void withoutMovementRecordingTheSleepPunchStartsItAtTheSmartWindow() {
		Preferences.setSmartAlarm(app, true);
		long alarm = alarmIn(120, null).getTime().calendar().getTimeInMillis();
		// Sleep starts now, two hours before the alarm.
		Preferences.setSleepTime(app, System.currentTimeMillis());
		// With movement recording off, the sleep punch opens no sensors screen.
		new Behaviors(app, null, app).sendBroadcastToSensorsComponents(true);

		assertNull(shadowOf(app).getNextStartedActivity());
		ShadowAlarmManager.ScheduledAlarm start = null;
		// Keeps the last scheduled alarm that starts a service.
		for (ShadowAlarmManager.ScheduledAlarm scheduled : scheduled())
			if (shadowOf(scheduled.operation).isService())
				start = scheduled;
		assertEquals(RecordMovementService.class.getName(),
				shadowOf(start.operation).getSavedIntent().getComponent().getClassName());
		// It starts RecordMovementService at the alarm less the smart interval in minutes; an
		// interval of 30, for example, puts it 90 minutes from now.
		assertEquals(alarm - Preferences.getSmartAlarmInterval(app) * 60000L, start.getTriggerAtMs());
	}
}
