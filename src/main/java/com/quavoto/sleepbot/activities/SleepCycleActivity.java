/*
 * Offers to remind the user to sleep at a time fitted to 90-minute cycles before the next pending
 * alarm. Each onResume either finishes at once, on a cancel action or when no next alarm time can
 * be found, or opens a first dialog. Its positive button opens a second dialog that either urges
 * sleeping now or lists candidate times. A confirmed time goes to
 * ReminderService.updateReminderNotification, while every other exit goes through finish(true),
 * which clears all reminder notifications. mChoice carries the list selection from the list's
 * click listener to the confirm button.
 */
package com.quavoto.sleepbot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;

import com.ralrevo.android.alarmclock.AlarmTime;
import com.ralrevo.android.alarmclock.PendingAlarmList;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.services.ReminderService;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;

import java.util.ArrayList;
import java.util.Calendar;

public class SleepCycleActivity extends Activity {
    public static final String ACTION_CANCEL = "action_cancel";
    /**
     * Selection from the time list; stays null until the user taps an item, and the confirm button
     * then falls back to the first entry.
     */
    private Long mChoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SLog.d("OnResume for SleepCycleActivity");
        // Launches with ACTION_CANCEL only clear the notifications and close without showing
        // anything.
        if (ACTION_CANCEL.equals(this.getIntent().getAction())) {
            finish(true);
        } else {
            // Each of the three lookups below can yield null, and any of them ends the activity
            // with notifications dismissed.
            PendingAlarmList nextAlarmTime = Functions.getPendingAlarms(this, getApplication());
            if (nextAlarmTime == null) {
                SLog.d("Finish....");
                finish(true);
            } else {
                AlarmTime alarmTime = nextAlarmTime.nextAlarmTime();
                if (alarmTime == null) {
                    SLog.d("Finish 2....");
                    finish(true);
                } else {
                    Calendar calendar = alarmTime.calendar();
                    if (calendar == null) {
                        SLog.d("Finish 3....");
                        finish(true);
                    } else {
                        showChooser(calendar);
                    }
                }
            }
        }
    }

    private void showChooser(final Calendar calendar) {

        new AlertDialog.Builder(this)
                .setTitle(R.string.remind_later)
                .setMessage(R.string.remind_with_sleep_cycle)
                .setPositiveButton(R.string.choose_time, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long now = System.currentTimeMillis();
                        // Bound half an hour before the alarm; the latest reminder offered is a
                        // further 90 minutes earlier, two hours before the alarm.
                        long time = calendar.getTimeInMillis() - 30 * 60 * 1000;
                        AlertDialog.Builder builder = new AlertDialog.Builder(SleepCycleActivity.this);
                        // With 90 minutes or less between now and that bound no full cycle fits,
                        // so only the go-to-sleep message is shown.
                        if (time - now - 90 * 60 * 1000 <= 0) {
                            builder
                                    .setMessage(R.string.you_should_really_go_to_sleep)
                                    .setPositiveButton(R.string.ok, new OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish(true);
                                        }
                                    })
                                    .setOnCancelListener(new OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finish(true);
                                        }
                                    }).show();

                        } else {
                            final ArrayList<Long> values = new ArrayList<>();
                            ArrayList<String> titles = new ArrayList<>();
                            // Walk back from one cycle before time in 90-minute steps until before
                            // now, then step forward once, giving the earliest time minus a whole
                            // number of cycles that is still at or after now. Example: now 22:00,
                            // alarm 07:00, time 06:30: start goes 05:00, 03:30, 02:00, 00:30,
                            // 23:00, 21:30, back to 23:00, and the list becomes 23:00, 00:30,
                            // 02:00, 03:30, 05:00.
                            long start = time - 90 * 60 * 1000;
                            while (start >= now) {
                                start -= 90 * 60 * 1000;
                            }
                            start += 90 * 60 * 1000;
                            // Because time is more than 90 minutes after now, the first start is
                            // at most one cycle before time, so the list has at least one entry
                            // and values.get(0) below stays in range.
                            while (start <= time - 90 * 60 * 1000) {
                                values.add(start);
                                titles.add(AlarmTime.localizeString(SleepCycleActivity.this, start));
                                start += 90 * 60 * 1000;
                            }
                            builder.setTitle(R.string.remind_later);
                            // Item 0 is shown checked, matching the fallback used when mChoice is
                            // still null.
                            builder.setSingleChoiceItems(titles.toArray(new String[0]), 0, new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mChoice = values.get(which);
                                }
                            });
                            builder.setOnCancelListener(new OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish(true);
                                }
                            });
                            builder.setPositiveButton(R.string.remind_later,
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            if (mChoice == null) {
                                                mChoice = values.get(0);
                                            }
                                            ReminderService.updateReminderNotification(
                                                    getApplicationContext(), "SleepCycle", mChoice);
                                            // false keeps the notifications, since the reminder
                                            // just set must stay visible.
                                            finish(false);
                                        }
                                    });
                            builder.setNegativeButton(R.string.cancel, new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish(true);
                                }
                            });
                            builder.show();

                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish(true);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish(true);
            }
        }).show();
    }

    /**
     * dismiss true cancels every notification through ReminderService.cancelAll before closing;
     * only the confirmed-reminder path passes false.
     */
    private void finish(boolean dismiss) {
        if (dismiss) {
            ReminderService
                    .cancelAll((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        }
        finish();
    }
}
