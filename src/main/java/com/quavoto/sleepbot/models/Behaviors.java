/*
 * Applies the device-side effects of switching between asleep and awake. changeBehaviors runs four
 * changes, each reading its settings from Preferences: the airplane-mode or mobile-data change,
 * the ringer change, the Wi-Fi change and, when the auto-alarm preference is on, the auto-alarm
 * change. Before changing a setting, each step saves the device's current state to Preferences,
 * and the opposite call restores it, so sleep and wake calls are expected to alternate. The alarm
 * work goes through an AlarmClockServiceBinder that is bound and unbound around each change.
 * Static helpers cover the rest of a punch: notifications, the mode message, calendar entries, and
 * starting, stopping or timing the recording services.
 */
package com.quavoto.sleepbot.models;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.ralrevo.android.alarmclock.AlarmClockService;
import com.ralrevo.android.alarmclock.AlarmClockServiceBinder;
import com.ralrevo.android.alarmclock.AlarmInfo;
import com.ralrevo.android.alarmclock.AlarmTime;
import com.ralrevo.android.alarmclock.DbAccessor;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.SleepBotApplication;
import com.quavoto.sleepbot.activities.SensorsActivity;
import com.quavoto.sleepbot.activities.WidgetUpdater;
import com.quavoto.sleepbot.services.RecordMovementService;
import com.quavoto.sleepbot.services.RecordVoiceService;
import com.quavoto.sleepbot.services.ReminderService;
import com.quavoto.sleepbot.utils.AppUtils;
import com.quavoto.sleepbot.utils.CalendarUtils;
import com.quavoto.sleepbot.utils.CrashUtils;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class Behaviors {

    private final Context context;
    /**
     * Optional handler. When it is null, the change methods skip their toasts, except the Wi-Fi
     * permission-failure toast.
     */
    private final Handler mHandler;
    private final Application application;
    private final AlarmClockServiceBinder service;
    /**
     * Name that marks alarms owned by the auto-alarm feature; changeAlarm moves and re-enables
     * only alarms whose name equals it exactly.
     */
    private final String alarm_name_string;

    /**
     * Starts AlarmClockService only when its running flag is false, then builds the binder on the
     * application context; binding itself waits until changeBehaviors needs it.
     */
    public Behaviors(Context context, Handler mHandler, Application application){
        this.context = context;
        this.mHandler = mHandler;
        this.application = application;
        alarm_name_string = context.getString(R.string.options_auto_alarm_name);
        if(!AlarmClockService.isRunning)
            context.startService(new Intent(context, AlarmClockService.class));
        service = new AlarmClockServiceBinder(context.getApplicationContext());
    }

    /**
     * goPunch true means going to sleep, false means waking. The airplane, sound and Wi-Fi steps
     * run first, in this order, and each checks its own preference. An exception from those steps
     * is not caught here, because only the alarm step sits inside the try.
     */
    public void changeBehaviors(boolean goPunch, boolean fromWidget){
        changeAirplaneModeIfNecessary(goPunch, fromWidget);
        changeSoundModeIfNecessary(goPunch);
        changeWifiIfNecessary(goPunch);
        try{if(Preferences.useAutoAlarm(context)){
            service.bind();
            // Unbinding follows a failed change too; the exception is only logged.
            try {
                changeAlarm(goPunch);
            } finally {
                service.unbindWait();
            }
        }}catch(Exception e){CrashUtils.logException("Failed to change auto alarm.", e);}
    }

    /**
     * Returns a string resource id for the active sleep mode, or -1 while awake. Smart alarm is
     * checked first, then movement, then voice; voice only refines a movement mode or, on its own,
     * gives mode_sound. Example: smart alarm off, movement on, voice on yields
     * mode_movement_sound, while smart alarm on, movement off, voice on yields mode_alarm.
     */
    public static int getModeMessage(Context context) {
        int message_id = -1;
        if (!Functions.isAwake(context)) {
            message_id = R.string.mode_classic;
            if (Preferences.useSmartAlarm(context)) {
                message_id = R.string.mode_alarm;
                if (Preferences.useRecordMovement(context)) {
                    message_id = R.string.mode_alarm_movement;
                    if (Preferences.useRecordVoice(context))
                        message_id = R.string.mode_complete;
                }
            } else if (Preferences.useRecordMovement(context)) {
                message_id = R.string.mode_movement;
                if (Preferences.useRecordVoice(context))
                    message_id = R.string.mode_movement_sound;
            } else if (Preferences.useRecordVoice(context)) {
                message_id = R.string.mode_sound;
            }
        }
        return message_id;
    }

    /**
     * On wake, sends the end-sensor-activity broadcast and stops both recording services. On
     * sleep, starts each service its preference enables. Movement recording also launches
     * SensorsActivity with the start extra, and FLAG_ACTIVITY_NEW_TASK allows the launch from a
     * context that need not be an activity. Without movement recording, the movement-service alarm
     * is re-timed to the next pending alarm instead. Any exception is logged and swallowed.
     */
    public void sendBroadcastToSensorsComponents(boolean goPunch) {
        try {
            if (!goPunch) {
                SLog.d("Stopping services.");
                context.sendBroadcast(new Intent("com.mysleepbot.sensors.END_SENSOR_ACTIVITY"));
                context.stopService(new Intent(context, RecordVoiceService.class));
                context.stopService(new Intent(context, RecordMovementService.class));
            } else {
                if (Preferences.useRecordVoice(context))
                    context.startService(new Intent(context, RecordVoiceService.class));
                if (Preferences.useRecordMovement(context)) {
                    context.startService(new Intent(context, RecordMovementService.class));
                    Intent intent = new Intent(context, SensorsActivity.class);
                    intent.putExtra("com.mysleepbot.sensors.START_SENSOR_ACTIVITY", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    Behaviors.refreshMovementServiceAlarm(context, Functions.getPendingAlarms(context, application).nextAlarmTime(), application);
                }
            }
        } catch (Exception e) {
            SLog.e("Something went wrong.", e);
        }
    }

    /**
     * Delegates to ReminderService, prefixing the caller's TAG with "Push Behavior change: " to
     * form the reason text.
     */
    public static void updateReminder(Context context, String TAG) {
        ReminderService.updateReminderNotification(context, "Push Behavior change: " + TAG);
    }

    /**
     * Posts the ongoing notification shown while asleep, unless the notification setting is 2.
     * Tapping it opens WidgetUpdater with from_notification set. It reuses the shared punch id, so
     * it replaces whichever punch notification is showing.
     */
    public static void showSleepNotification(Context context, NotificationManager mNotificationManager) {
        if(Preferences.getNotificationOn(context)!=2){
            CharSequence contentTitle = context.getText(R.string.notification_awake_title) + " " + new SimpleDateFormat("", Locale.getDefault()).format(new Date());
            CharSequence contentText =  Preferences.getNotificationSleep(context);
            Intent notificationIntent = new Intent(context, WidgetUpdater.class);
            notificationIntent.putExtra("from_notification", true);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icon_asleep)
                    .setTicker(context.getText(R.string.notification_awake_toast))
                    .setContentText(contentText)
                    .setContentTitle(contentTitle)
                    .setContentIntent(contentIntent);
            Notification notification = mBuilder.getNotification();
            // Assigning, rather than OR-ing, replaces every flag the builder set with
            // FLAG_ONGOING_EVENT alone, which keeps the notification from being swiped away.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            mNotificationManager.notify(Notifications.getPunchId(context), notification);
        }
    }

    /**
     * A setting of 0 posts an ongoing awake notification under the same punch id. Any other value
     * cancels all of this app's notifications through the manager instead, the sleep notification
     * included.
     */
    public static void showAwakeNotification(Context context, NotificationManager nManager) {
        if(Preferences.getNotificationOn(context)!=0){
            try {
                nManager.cancelAll();
            } catch (Exception e) {
                SLog.e("Something went wrong.", e);
            }
        }
        else if(Preferences.getNotificationOn(context) == 0){
            try {
                CharSequence contentTitle = context.getText(R.string.notification_sleep_title);
                CharSequence contentText = Preferences.getNotificationAwake(context);
                Intent notificationIntent = new Intent(context, WidgetUpdater.class);
                notificationIntent.putExtra("from_notification", true);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setTicker(context.getText(R.string.notification_sleep_toast))
                        .setOngoing(true)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setContentIntent(contentIntent);
                nManager.notify(Notifications.getPunchId(context), mBuilder.getNotification());
            } catch (Exception e) {
                SLog.e("Something went wrong.", e);
            }
        }
    }

    /**
     * Adds a calendar event spanning sleepTime to awakeTime only when a calendar id is configured;
     * -1 means none is set.
     */
    public static void insertIntoCalender(Context context, long sleepTime, long awakeTime) {
        int calID = Preferences.getCalID(context);
        if(calID!=-1){
            CalendarUtils.insertEntry(context, calID, "", sleepTime, awakeTime);
        }
    }

    /**
     * First cancels any pending start of RecordMovementService. Then, while asleep with smart
     * alarm on and an alarm pending, it schedules the service to start smart-alarm-interval
     * minutes before that alarm. The cancel matches the same service intent and request code 0
     * used for set, so a repeat call replaces the earlier start rather than adding one. Example:
     * an alarm at 07:00 with a 30-minute interval starts the service at 06:30; if 06:30 is already
     * past or under 5 s away, it starts 15 s from now.
     */
    public static void refreshMovementServiceAlarm(Context context,AlarmTime next_alarm, Application app) {
        AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, RecordMovementService.class);
        PendingIntent pending_intent = PendingIntent.getService(context, 0, intent, 0);
        alarm_manager.cancel(pending_intent);
        if (!Functions.isAwake(context) && Preferences.useSmartAlarm(context)) {
            if (next_alarm != null) {
                Calendar calendar = next_alarm.calendar();
                // The interval is stored in minutes and converted to seconds here for the SECOND
                // field.
                int min = Preferences.getSmartAlarmInterval(context) * 60;
                calendar.add(Calendar.SECOND, -min);
                // Too close or already past: start the movement service shortly instead
                if(calendar.getTimeInMillis() < System.currentTimeMillis() + 5000){
                    calendar = Calendar.getInstance();
                    calendar.add(Calendar.SECOND, 15);
                }
                alarm_manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);
            }
        }
    }

    /**
     * Alarms named with the auto-alarm name are marked true; they get moved to the optimal time
     * and enabled. Other alarms whose next ring is close to that time are marked false and left
     * unchanged. If none qualify, a new enabled auto alarm is added. Every qualified alarm is then
     * scheduled on sleep or unscheduled on wake, and a toast reports the result when a handler
     * exists.
     */
    private void changeAlarm(boolean punch) {
        // 3.6E06F is milliseconds per hour. Example: 7.5 optimal hours with no delay gives
        // 27,000,000 ms, so sleeping at 23:40 lands at 07:10.
        long optimal_awake_time = (long) (Preferences.getOptimalHour(context) * 3.6E06F + Preferences.getDelayInMS(context));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Preferences.getSleepTime(context) + optimal_awake_time);
        // Keeps only hour, minute and second of the computed instant; the date part is dropped.
        AlarmTime optimal_time = new AlarmTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        DbAccessor alarm_db = SleepBotApplication.getAlarmDb(application);
        List<Long> alarms = alarm_db.getAllAlarms();
        AlarmInfo alarm = null;
        final HashMap<AlarmInfo, Boolean> qualified_alarms = new HashMap<>();
        for (Long alarmId : alarms) {
            try {
                alarm = alarm_db.readAlarmInfo(alarmId);
                if (alarm_name_string.equals(alarm.getName())) {
                    qualified_alarms.put(alarm, true);
                } else {
                    // Absolute difference between how far ahead this alarm and the optimal time
                    // each are.
                    long diff = alarm.getTime().timeUntil() - optimal_time.timeUntil();
                    if (diff < 0L) diff = -diff;
                    // Alarms within 15 minutes of the optimal time
                    if (diff < 900000L) {
                        qualified_alarms.put(alarm, false);
                    }
                }
            } catch (Exception e) {
                SLog.e("Something went wrong.", e);
            }
        }
        // The new alarm is marked false because it already carries the optimal time and is
        // enabled, so the rewrite loop skips it. If adding fails, nothing is scheduled.
        if (qualified_alarms.isEmpty()) {
            alarm = new AlarmInfo(optimal_time, true, alarm_name_string);
            if (alarm_db.addAlarm(alarm))
                qualified_alarms.put(alarm, false);
        }
        // Only auto-named alarms are rewritten. The write result is only logged, and scheduling
        // below proceeds either way.
        for (AlarmInfo alarmInfo : qualified_alarms.keySet()) {
            if (qualified_alarms.get(alarmInfo)) {
                alarmInfo.setTime(optimal_time);
                alarmInfo.setEnabled(true);
                if (alarm_db.writeAlarmInfo(alarmInfo.getAlarmId(), alarmInfo)) {
                    SLog.e("Wrote alarm info: {} {}", alarmInfo.getAlarmId(), alarmInfo.enabled());
                } else {
                    SLog.e("Failed to write alarm info.");
                }
            }
        }
        // The set grows inside the loop and is saved after each addition, so the stored set ends
        // up holding every id scheduled on this sleep. Wake calls leave it untouched.
        final HashSet<String> last_auto_alarms = new HashSet<>();
        for (final AlarmInfo alarmInfo : qualified_alarms.keySet()) {
            if (punch) {
                SLog.d("Try schedule alarm {}.", alarmInfo.getAlarmId());
                service.scheduleAlarm(alarmInfo.getAlarmId());
                alarm = alarmInfo;
                last_auto_alarms.add(String.valueOf(alarmInfo.getAlarmId()));
                Preferences.setLastAutoAlarms(context, last_auto_alarms);
            } else {
                try {
                    // Uses the clock interface when the binder exposes one, otherwise the binder's
                    // own call. A RemoteException skips only that alarm.
                    if (service.clock() != null) {
                        service.clock().unscheduleAlarm(alarmInfo.getAlarmId());
                    } else {
                        service.unscheduleAlarm(alarmInfo.getAlarmId());
                    }
                } catch (RemoteException e) {
                    SLog.e("Something went wrong.", e);
                }
            }
        }
        // Toasts need the handler; without one, the change happens silently.
        if(mHandler!=null){
            if (punch) {
                String msg = context.getString(R.string.options_auto_alarm_success);
                // Tells the time of the last alarm scheduled above, or of the new auto alarm if
                // adding it failed.
                msg = msg + " " + alarm.getTime().localizedString(context) + ", " + alarm.getTime().timeUntilString(context);
                Toaster.showShortToast(context, msg, mHandler);
            } else {
                Toaster.showShortToast(context, context.getString(R.string.options_auto_alarm_disabled), mHandler);
            }
        }
    }

    /*
     * Toggle the mobile data state to a value. Returns true for success, false
     * for failure.
     */
    private boolean setMobileDataEnabled(boolean state) {
        // Reads ConnectivityManager's private mService field by reflection and calls its
        // setMobileDataEnabled(boolean) method. Any exception, such as a missing field or method
        // or a refused call, is logged and reported as false.
        boolean success = true;
        try {
            final ConnectivityManager conman = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final Class<?> conmanClass = Class.forName(conman.getClass()
                    .getName());
            final Field iConnectivityManagerField = conmanClass
                    .getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField
                    .get(conman);
            final Class<?> iConnectivityManagerClass = Class
                    .forName(iConnectivityManager.getClass().getName());
            final Method setMobileDataEnabledMethod = iConnectivityManagerClass
                    .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);

            setMobileDataEnabledMethod.invoke(iConnectivityManager, state);
            SLog.i("Data state modified: {}", state);
        } catch (Exception e) {
            SLog.e("Failed to modify mobile data.", e);
            success = false;
        }
        return success;
    }

    /**
     * Method to handle airplane mode change if necessary
     * @param punch Whether or not user will sleep
     * @param fromWidget Whether or not the punch was automatic
     */
    public void changeAirplaneModeIfNecessary(boolean punch, boolean fromWidget){
        // Skipped when the flight-mode preference is off, and also for widget-triggered punches
        // when auto-punch mode is 1.
        if (Preferences.getFlightMode(context)) {
            if (!fromWidget || Preferences.getAutoPunchMode(context)!=1) {
                // On sleep the target is always off; on wake it is the state saved before the
                // previous change. Example: data is on at sleep, so false is saved and data is
                // turned off. At wake the target is false while data is off, so data is turned
                // back on.
                boolean turn_off_mode = punch || Preferences.getOldFlightMode(context);
                SLog.i("Setting mobile data state off: {}", turn_off_mode);
                // From API 17 on, the mobile-data radio is toggled through reflection instead of
                // the airplane-mode setting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    boolean data_off = !AppUtils.hasMobileNetworkAccess(context);
                    SLog.i("Mobile access state: {}", data_off);
                    // The current state is saved before any change; the next call reads it as the
                    // state to restore.
                    Preferences.setOldFlightMode(context, data_off);
                    if (data_off != turn_off_mode) {
                        boolean success = setMobileDataEnabled(!turn_off_mode);
                        if (mHandler != null) {
                            if (success) {
                                Toaster.showShortToast(context, turn_off_mode ? R.string.data_turned_off : R.string.data_turned_on);
                            } else {
                                Toaster.showShortToast(context, R.string.fail_to_modify_data);
                            }
                        }
                    }
                } else {
                    // Below API 17, the airplane-mode setting is flipped directly and
                    // ACTION_AIRPLANE_MODE_CHANGED is broadcast with the new state, so receivers
                    // of that action see the change.
                    boolean airplane_on = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
                    Preferences.setOldFlightMode(context, airplane_on);
                    if (airplane_on != turn_off_mode) {
                        Settings.System.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, airplane_on ? 0 : 1);
                        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", !airplane_on);
                        context.sendBroadcast(intent);
                        if (mHandler != null)
                            Toaster.showShortToast(context, airplane_on ? R.string.toast_airplane_mode_off : R.string.toast_airplane_mode_on, mHandler);
                    }
                }
            }
        }
    }

    /**
     * Method to handle phone sound mode
     * @param punch Whether or not user will sleep
     */
    public void changeSoundModeIfNecessary(boolean punch){
        int sound_mode = Preferences.getSoundMode(context);
        // A preference of normal ringer mode means no change. On wake the saved ringer
        // mode is restored.
        if(sound_mode != AudioManager.RINGER_MODE_NORMAL){
            AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // On wake, the target becomes the mode saved at sleep. It must be read before the next
            // line overwrites the saved value with the current ringer mode.
            if(!punch) sound_mode = Preferences.getOldSoundMode(context);
            Preferences.setOldSoundMode(context, manager.getRingerMode());
            manager.setRingerMode(sound_mode);
            // Each toast names the mode just applied, and appears only when a handler exists.
            if(sound_mode == AudioManager.RINGER_MODE_VIBRATE && mHandler!=null)
                Toaster.showShortToast(context, R.string.toast_vibrate, mHandler);
            if(sound_mode == AudioManager.RINGER_MODE_SILENT && mHandler!=null){
                Toaster.showShortToast(context, R.string.toast_silent, mHandler);
            }
            if(sound_mode == AudioManager.RINGER_MODE_NORMAL && mHandler!=null){
                Toaster.showShortToast(context, R.string.toast_normal, mHandler);
            }
        }
    }

    /**
     * Method to change Wifi setting if necessary
     * @param punch Whether or not user will sleep
     */
    public void changeWifiIfNecessary(boolean punch){
         // On sleep, Wi-Fi is turned off only if it was on, and whether it was on is saved. On
         // wake, it is turned back on only if saved as on, so Wi-Fi that was off before sleep
         // stays off.
         if(Preferences.getWiFiSetting(context)){
             try {
                 WifiManager wManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                 if (punch) {
                     if (wManager.isWifiEnabled()) {
                         wManager.setWifiEnabled(false);
                         Preferences.setOldWifi(context, true);
                         if (mHandler != null)
                             Toaster.showShortToast(context, R.string.toast_wifi_mode_off, mHandler);
                     } else
                         Preferences.setOldWifi(context, false);
                 } else if (Preferences.getOldWiFiSetting(context)) {
                     wManager.setWifiEnabled(true);
                     if (mHandler != null)
                         Toaster.showShortToast(context, R.string.toast_wifi_mode_on, mHandler);
                 }
             } catch (SecurityException e) {
                 // A SecurityException from the Wi-Fi calls is always logged, but the toast
                 // appears only when running on the main thread.
                 if (Looper.myLooper() == Looper.getMainLooper()) {
                     Toaster.showShortToast(context, "Wifi cannot be changed due to a system permission bug on this device.");
                 }
                 CrashUtils.logException("Failed to change wifi because of a firmware bug.", e);
             }
         }

    }

    /**
     * Matches clazz against running services by fully qualified class name; Integer.MAX_VALUE puts
     * no practical cap on the list. Returns false when none match.
     */
    public static boolean isServiceRunning(Context context, Class<Service> clazz) {
        boolean result = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (clazz.getName().equals(service.service.getClassName())) {
                result = true;
                break;
            }
        }
        return result;
    }
}
