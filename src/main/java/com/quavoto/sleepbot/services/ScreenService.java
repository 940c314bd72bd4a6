/*
 * Turns screen-off events into a delayed automatic punch-in. While started, the service holds a
 * runtime receiver for screen on and off broadcasts. On each screen-off, if auto punch mode is not
 * 0 and the stored sleep time is not above 0, it arms a wake-up alarm. After the idle limit plus
 * one minute, that alarm launches an activity with a cached punch intent. Each start refreshes the
 * movement service alarm and stops the service when auto punch mode is 0. The nested verifier
 * checks about three weeks of records to judge whether a sleep starting at a given hour is
 * plausible.
 */
package com.quavoto.sleepbot.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Behaviors;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Statistics;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ScreenService extends Service {
    public static final String COMMAND_SERVICE = "service_mode";
    public static final String COMMAND_RECEIVER = "recevier_mode";

    public static Intent getPunchIntent() {
        // Built once and cached in punchintent, so every alarm reuses the same Intent object. Its
        // extras include isAuto, Sleep and DialogFree set to true.
        if (punchintent == null) {
            punchintent = new Intent().setPackage("com.quavoto.sleepbot")
                    .setAction(Intent.ACTION_RUN).putExtra("api", 1.0)
                    .putExtra("dummy", "dummybugger").putExtra("isAuto", true)
                    .putExtra("Sleep", true).putExtra("Note", "auto")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("DialogFree", true);
        }
        return punchintent;
    }

    public static Intent punchintent;
    private final ScreenReceiver screenOnOffReceiver = new ScreenReceiver();
    /**
     * Screen on and off broadcasts reach only receivers registered at runtime. This filter gets
     * its second action in the constructor, is registered in onCreate and is dropped in onDestroy.
     */
    private final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    /**
     * Fetched on first use and then shared by every call.
     */
    private static AlarmManager am;

    public ScreenService() {
        filter.addAction(Intent.ACTION_SCREEN_OFF);
    }

    public final class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ((Preferences.getAutoPunchMode(getBaseContext()) == 0) || Preferences.getSleepTime(getBaseContext()) > 0) {
                SLog.d("No Action Needed. User is already punched-in.");
                return;
            }
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                SLog.d("Screen turned off");
                // Each screen-off re-arms the same alarm with the same request code and intent, so
                // FLAG_CANCEL_CURRENT restarts the countdown from the latest screen-off. Screen-on
                // leaves the alarm pending.
                setPunchAlarm(getBaseContext(), Preferences.getIdleLimit(context));
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                SLog.d("Screen turned on. SleepBot does nothing.");
            } else {
                SLog.d("Got a weird intent");
            }
        }
    }

    /**
     * Set alarm to punch-in the user.
     *
     * @param c       - to get the AlarmManager.
     * @param minutes - for how long to delay?
     */
    public static void setPunchAlarm(final Context c, final int minutes) {
        SLog.d("Updating Alarm to (min+1)- {} minutes");
        final Calendar cal = Calendar.getInstance();
        // One minute is added to the limit, so an idle limit of 30 fires 31 minutes from now.
        cal.add(Calendar.MINUTE, minutes + 1);
        final PendingIntent sender = PendingIntent.getActivity(c, 199003171, ScreenService.getPunchIntent(),
                PendingIntent.FLAG_CANCEL_CURRENT);
        if (am == null) {
            am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        }
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
        // Stores the moment the countdown was armed.
        Preferences.setLastIdle(c, System.currentTimeMillis());
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Start-only service; binding is refused.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(screenOnOffReceiver, filter);
    }

    @Override
    public void onDestroy() {
        if (screenOnOffReceiver != null) {
            unregisterReceiver(screenOnOffReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onStart(final Intent intent, final int startid) {
        // Older platforms deliver starts through onStart and newer ones through onStartCommand,
        // and both run handleStart.
        handleStart(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startid) {
        handleStart(intent);
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which handleStart never reads.
        return START_STICKY;
    }

    public void handleStart(final Intent intent) {
        try {
            // Failures are logged and swallowed. stopSelf ends the service when auto punch is off,
            // and onDestroy then unregisters the receiver.
            Behaviors.refreshMovementServiceAlarm(this,
                    Functions.getPendingAlarms(this, getApplication()).nextAlarmTime(),
                    getApplication());
            if (Preferences.getAutoPunchMode(getApplicationContext()) == 0) {
                this.stopSelf();
            }
        } catch (Exception e) {
            SLog.e("Something has went wrong.", e);
        }
    }

    public static class ScreenDetectionSmartVerifier {
        /**
         * A 21-day window, a minimum likelihood of 0.10, and a 10-record minimum below which any
         * time is accepted.
         */
        private static final int days = 21;
        private static final double total_limit = 0.10;
        private static final int threshold = 10;

        /**
         * Perform verification process.
         *
         * @param context
         * @param lastIdle
         * @param sleepTime
         * @return whether a sleep starting at sleepTime is plausible.
         */
        public static boolean isPossible(final Activity context, final long lastIdle, final long sleepTime) {
            boolean returnValue = false;
            final Statistics stat_manager = new Statistics(context);
            // Today's start minus 20 days. With the upper bound at tomorrow's start, the strict
            // comparisons keep records whose awake time falls within the last 21 calendar days,
            // today included.
            final long fromTime = Functions.getTodayStartTime() - days * DateUtils.DAY_IN_MILLIS
                    + DateUtils.DAY_IN_MILLIS;
            stat_manager.cur = context.getContentResolver().query(HoursProvider.CONTENT_URI,
                    HoursProvider.HoursColumn.PROJECTION,
                    "awake" + "<"
                            + (Functions.getTodayStartTime() + DateUtils.DAY_IN_MILLIS)
                            + " and " + "awake" + ">" + fromTime,
                    null,
                    "awake DESC");
            final int numEntries = stat_manager.cur.getCount();
            // With fewer than 10 records the history is too thin to judge, so the sleep is
            // accepted.
            if (numEntries < threshold) {
                returnValue = true;
                stat_manager.cur.close();
            } else {
                stat_manager.doNDayRecordStat(days, false);
                final SimpleDateFormat format = new SimpleDateFormat("H", Locale.US);
                // Hour of sleepTime, from 0 to 23, in the device's default time zone.
                final int now = Integer.parseInt(format.format(new Date(sleepTime)));
                returnValue = getLikelihood(stat_manager.numPerSleep, numEntries, stat_manager.numPerAwake, now)
                        >= total_limit;
                stat_manager.cur.close();
            }
            return returnValue;
        }

        /**
         * Weights the hour and three neighbours on each side by 0.2, 0.5, 1, 1, 1, 0.5 and 0.2,
         * each applied to a per-hour sleep count divided by the record count. With 20 records and
         * 4 sleeps at hour 23 only, hour 1 sees 23 two steps back: 0.5 × 4/20 = 0.1, which just
         * meets the limit.
         */
        private static double getLikelihood(final float[] sleepChunks, final int numEntries,
                                            final float[] awakeChunks, final int now) {
            // To get for -3, -2, -1, +1, +2, +3 hours.
            // Steps wrap around midnight: hour 1 gives 0, 23 and 22.
            int sub1 = (now == 0) ? 23 : now - 1;
            int sub2 = (sub1 == 0) ? 23 : sub1 - 1;
            final int sub3 = (sub2 == 0) ? 23 : sub2 - 1;
            int add1 = (now == 23) ? 0 : now + 1;
            int add2 = (add1 == 23) ? 0 : add1 + 1;
            final int add3 = (add2 == 23) ? 0 : add2 + 1;
            final double[] chances = new double[] {
                    getChancesFor(sleepChunks[sub3], numEntries),
                    getChancesFor(sleepChunks[sub2], numEntries),
                    getChancesFor(sleepChunks[sub1], numEntries),
                    getChancesFor(sleepChunks[now], numEntries),
                    getChancesFor(sleepChunks[add1], numEntries),
                    getChancesFor(sleepChunks[add2], numEntries),
                    getChancesFor(sleepChunks[add3], numEntries)
            };
            // Sum the combined results together.
            return 0.2 * chances[0] + 0.5 * chances[1] + chances[2] + chances[3] + chances[4]
                    + 0.5 * chances[5] + 0.2 * chances[6];
        }

        private static double getChancesFor(final float hour, final int numEntries) {
            // A float divided by an int is float division, and numEntries is at least 10 whenever
            // this runs.
            return hour / numEntries;
        }
    }
}
