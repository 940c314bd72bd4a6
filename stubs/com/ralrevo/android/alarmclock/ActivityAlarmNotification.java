/*
 * This project's replacement of the embedded alarm-clock component (its code can't be had).
 * ActivityAlarmNotification rings a fired alarm with the default alarm sound and vibration, over the
 * lock screen: snooze rings it again after the chosen minutes, dismiss turns it off.
 */
package com.ralrevo.android.alarmclock;

import java.util.Date;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.models.Preferences;

public class ActivityAlarmNotification extends Activity {
	private long alarmId;
	private int snoozeMinutes = 10;
	private MediaPlayer player;
	private Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		}
		setContentView(R.layout.notification);
		findViewById(R.id.notify_snooze_minus_five).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSnooze(snoozeMinutes - 5);
			}
		});
		findViewById(R.id.notify_snooze_plus_five).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSnooze(snoozeMinutes + 5);
			}
		});
		findViewById(R.id.notify_snooze).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmClockService.scheduleAt(ActivityAlarmNotification.this, alarmId,
						System.currentTimeMillis() + snoozeMinutes * 60000L);
				stopRinging();
				finish();
			}
		});
		findViewById(R.id.dismiss_slider).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAlarm();
			}
		});
		setSnooze(snoozeMinutes);
		show(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		show(intent);
	}

	private void show(Intent intent) {
		alarmId = intent.getLongExtra(AlarmClockService.EXTRA_ID, -1);
		AlarmInfo info = DbAccessor.shared(this).readAlarmInfo(alarmId);
		((TextView) findViewById(R.id.clock)).setText(DateFormat.getTimeFormat(this).format(new Date()));
		((TextView) findViewById(R.id.alarm_info)).setText(info == null ? ""
				: info.getName() != null ? info.getName() : info.getTime().localizedString(this));
		ring();
	}

	private void setSnooze(int minutes) {
		snoozeMinutes = Math.max(5, Math.min(60, minutes));
		((TextView) findViewById(R.id.notify_snooze_time)).setText(getString(R.string.minutes, snoozeMinutes));
	}

	private void ring() {
		if (player != null)
			return;
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(new long[] { 0, 800, 800 }, 0);
		try {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
			player.setLooping(true);
			player.prepare();
			player.start();
		} catch (Exception e) {
			// no alarm sound on this device: vibration and the screen remain
		}
	}

	/** Stops the sound and vibration; the alarm itself is left as it is. */
	private void stopRinging() {
		if (player != null) {
			player.release();
			player = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		Preferences.setIsAlarmShowing(this, false);
	}

	/** Turns the alarm off and closes the ringing screen. */
	public void dismissAlarm() {
		AlarmClockService.acknowledge(this, alarmId);
		stopRinging();
		finish();
	}

	/** Back leaves the alarm ringing: only snooze or dismiss settle it. */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onDestroy() {
		stopRinging();
		super.onDestroy();
	}
}
