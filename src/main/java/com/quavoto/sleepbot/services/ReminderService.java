/*
 * Schedules and shows two sleep reminder notifications on the IntentService worker thread. A start
 * without a reminder action recomputes both alarm times from the next pending alarm, the optimal
 * sleep hours and each reminder's offset. Those alarms start this service again with action
 * "notify" or "notify_2nd", and a fired action shows the matching notification if that reminder is
 * still on. Both reminders are cancelled when no alarm is pending or the user is not awake. The
 * system services are fetched at the top of each intent, before cancel, remindLater or remind use
 * them.
 */
package com.quavoto.sleepbot.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.ralrevo.android.alarmclock.AlarmTime;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.SleepCycleActivity;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.FullRecord;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;

/**
 * There are two notifications, First: 1st notification.
 * ID: 1
 * Alarm: 3
 * Second: 2nd notification.
 * ID: 2
 * Alarm: 4
 */
public class ReminderService extends IntentService {
    /**
     * Every post and cancel uses this tag with an ID, so cancelAll must pass the same pair.
     */
    private final static String NOTIFICATION_TAG = ReminderService.class.getName();

    private static final int NOTIFICATION_ID_1ST = 1;

    private static final int NOTIFICATION_ID_2ND = 2;

    private static final String NOTIFY_ACTION = "notify";

    private static final String NOTIFY_2ND_ACTION = "notify_2nd";

    private static final String EXTRA_REMIND_TIME = "time";

    /**
     * Request codes that also pick the action in getPendingIntent: 4 means the second reminder and
     * any other value the first.
     */
    private static final int NOTIFY_ACTION_ID = 3;

    private static final int NOTIFY_2ND_ACTION_ID = 4;

    private NotificationManager mNotificationService;

    private AlarmManager mAlarmService;

    private static final long INVALID_TIME = -1;

    /**
     * Starts at 0 on each service instance, so the 20-second check never drops the first fire that
     * an instance handles.
     */
    private long mostRecentNotificationTime = 0L;

    public ReminderService() {
        super("ReminderService.");
    }

    /**
     * A suggested time is used as-is for both reminders and makes remindLater cancel everything
     * first.
     */
    public static void updateReminderNotification(Context context, String action, long suggestedTime) {
        context.startService(new Intent(context, ReminderService.class)
                .setAction(action).putExtra(EXTRA_REMIND_TIME, suggestedTime));
    }

    public static void updateReminderNotification(Context context, String action) {
        context.startService(new Intent(context, ReminderService.class)
                .setAction(action));
    }

    /**
     * Clears only the shown notifications, and scheduled alarms stay set.
     */
    public static void cancelAll(final NotificationManager nm) {
        nm.cancel(NOTIFICATION_TAG, NOTIFICATION_ID_1ST);
        nm.cancel(NOTIFICATION_TAG, NOTIFICATION_ID_2ND);
    }

    /**
     * cancelNotification removes the shown notification. The alarm of each selected reminder is
     * cancelled either way, by matching a freshly built PendingIntent with the same request code
     * and intent.
     */
    private void cancel(boolean cancelNotification, boolean cancel1st, boolean cancel2nd) {
        if (cancel1st) {
            if (cancelNotification) {
                mNotificationService.cancel(NOTIFICATION_TAG, NOTIFICATION_ID_1ST);
            }
            mAlarmService.cancel(getPendingIntent(NOTIFY_ACTION_ID));
        }
        if (cancel2nd) {
            if (cancelNotification) {
                mNotificationService.cancel(NOTIFICATION_TAG, NOTIFICATION_ID_2ND);
            }
            mAlarmService.cancel(getPendingIntent(NOTIFY_2ND_ACTION_ID));
        }
    }

    /**
     * The request code keeps the two reminder alarms as separate PendingIntents, and each carries
     * its own action, so a fired alarm tells which one it was.
     */
    private PendingIntent getPendingIntent(final int actionID) {
        final Intent intent = new Intent(this, ReminderService.class);
        intent.setAction(actionID == NOTIFY_2ND_ACTION_ID ? NOTIFY_2ND_ACTION : NOTIFY_ACTION);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same code and intent
        // before making a new one, so an alarm still holding the old one cannot start the service.
        return PendingIntent.getService(this, actionID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            SLog.d("Reminder called: {}", intent.getAction());
            mNotificationService = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            mAlarmService = (AlarmManager)
                    getSystemService(Context.ALARM_SERVICE);
            final long suggestedTime = intent.getLongExtra(EXTRA_REMIND_TIME, INVALID_TIME);
            // Null when no alarm is pending, which leads to cancelling both reminders.
            final AlarmTime time = Functions.getPendingAlarms(this, getApplication()).nextAlarmTime();
            if (time != null && Functions.isAwake(this)) { // if awake and an alarm exists...
                // A fired alarm shows its own reminder and leaves the other one's alarm set.
                final boolean first = NOTIFY_ACTION.equals(intent.getAction());
                if (first || NOTIFY_2ND_ACTION.equals(intent.getAction())) { // If it is alarm fired.
                    if (first && Preferences.isSleepReminderOn(this)) {
                        // Show First notification.
                        remind(NOTIFICATION_ID_1ST);
                    } else if (!first && Preferences.is2ndSleepReminderOn(this)) {
                        // Show 2nd notification.
                        remind(NOTIFICATION_ID_2ND);
                    } else {
                        // A fired reminder that is now switched off cancels both reminders,
                        // including the other one's pending alarm.
                        cancel(true, true, true);
                    }
                } else {
                    // Reschedule the reminders.
                    remindLater(suggestedTime, time);
                }
            } else {
                cancel(true, true, true);
            }
        }
    }

    private void remindLater(final long suggestedTime, AlarmTime time) {
        final long nextAlarmTime = time.calendar().getTimeInMillis();
        // Alarm time minus the optimal sleep hours: an alarm at 7:00 with 8 optimal hours gives
        // 23:00 the evening before, and a 30-minute offset then puts a reminder at 22:30.
        final long estimatedNextAwake = (long) (nextAlarmTime
                - Preferences.getOptimalHour(this) * (double) DateUtils.HOUR_IN_MILLIS);
        if (suggestedTime != INVALID_TIME) {
            // cancel previous programmed alarm.
            cancel(true, true, true);
        }
        // 1st Notification.
        if (Preferences.isSleepReminderOn(this)) {
            // The offset is subtracted straight from a millisecond time, so it is taken as
            // milliseconds.
            final long offset = Preferences.getSleepReminderOffset(this);
            final long notificationTime = suggestedTime != INVALID_TIME ?
                    suggestedTime : estimatedNextAwake - offset;
            // A time at or before now is still set below, and AlarmManager delivers a past alarm
            // right away.
            if (notificationTime > System.currentTimeMillis()) {
                // Only cancel if it will not notify immediately.
                cancel(true, true, false);
            }
            mAlarmService.set(AlarmManager.RTC_WAKEUP, notificationTime, getPendingIntent(NOTIFY_ACTION_ID));
        } else {
            // Cancel any existing alarm, because the 1st one is off.
            cancel(true, true, false);
        }
        // 2nd Notification.
        if (Preferences.is2ndSleepReminderOn(this)) {
            final long offset = Preferences.get2ndSleepReminderOffset(this);
            final long notificationTime = suggestedTime != INVALID_TIME ?
                    suggestedTime : estimatedNextAwake - offset;
            // This uses >= where the first reminder uses >, so a time exactly equal to now cancels
            // here but not there.
            if (notificationTime >= System.currentTimeMillis()) {
                // Only cancel if it will not notify immediately.
                cancel(true, false, true);
            }
            mAlarmService.set(AlarmManager.RTC_WAKEUP, notificationTime, getPendingIntent(NOTIFY_2ND_ACTION_ID));
        } else {
            // Cancel any existing alarm, because the 2nd one is off.
            cancel(true, false, true);
        }
    }

    private void remind(final int notificationId) {
        final long timeFromLastNotification = System.currentTimeMillis() - mostRecentNotificationTime;
        // For example, a fire 15 s after the last shown notification is dropped, and one at 21 s
        // goes ahead.
        if (timeFromLastNotification <= DateUtils.SECOND_IN_MILLIS * 20) {
            // Ignore rapid repeated fires.
            SLog.d("Ignore rapid notification fires.");
            return;
        }
        // check last sleep record to avoid repeatly fire notification.
        Cursor c = getContentResolver()
                .query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null,
                        null, "awake DESC");
        if (c.moveToFirst()) {
            FullRecord lastRecord = new FullRecord(this, c);
            // The "awake DESC" order puts the latest wake first. The reminder is skipped when that
            // wake was under 3 hours ago and the sleep lasted more than half the optimal hours; a
            // duration of 5 against 8 gives 0.625.
            if (System.currentTimeMillis() - lastRecord.get_awake_time() < DateUtils.HOUR_IN_MILLIS * 3
                    && lastRecord.getDuration() / Preferences.getOptimalHour(this) > 0.5) {
                SLog.d("Ignore because the person just woke up.");
                return;
            }
        }
        // When true, the notification clears on tap and opens the activity with "action_cancel".
        // When false, it stays, blinks the light and opens the activity plainly.
        final boolean doNotShowRemindLater = Preferences.doNotShowRemindLater(this);
        // Stamped before posting, so any fire within the next 20 seconds is dropped.
        mostRecentNotificationTime = System.currentTimeMillis();
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setAutoCancel(doNotShowRemindLater);
        mBuilder.setSmallIcon(R.drawable.icon);
        mBuilder.setTicker(getText(R.string.sleep_reminder_toast));
        mBuilder.setContentTitle(getText(R.string.sleep_reminder_title));
        if (!doNotShowRemindLater) {
            mBuilder.setLights(0x0000ffff, 1000, 3000);
            // Using notificationId as the request code keeps the two reminders' tap intents apart.
            mBuilder.setContentIntent(PendingIntent.getActivity(this, notificationId, new Intent(this, SleepCycleActivity.class),
                    PendingIntent.FLAG_CANCEL_CURRENT));
        } else {
            mBuilder.setContentIntent(PendingIntent.getActivity(this, notificationId, new Intent(this,
                            SleepCycleActivity.class).setAction("action_cancel"),
                    PendingIntent.FLAG_CANCEL_CURRENT));
        }

        // A sound is added only when reminders are not muted and the device has a default
        // notification sound. It plays on the ring stream.
        if (!Preferences.isSleepReminderMuted(this)) {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notification != null) {
                mBuilder.setSound(notification, AudioManager.STREAM_RING);
            }
        }

        mBuilder.setContentText(getText(R.string.sleep_reminder_toast));

        mNotificationService.notify(NOTIFICATION_TAG, notificationId, mBuilder.getNotification());
        SLog.d("Sleep Notified: {}", notificationId);
    }
}
