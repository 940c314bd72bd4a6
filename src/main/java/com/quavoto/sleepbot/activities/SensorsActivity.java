/*
 * Shows a night screen while the user is not awake: it binds to the movement and voice recording
 * services, draws their values into a graph and a volume bar, and shows a clock, the next alarm
 * and a charging warning. onResume registers one broadcast receiver, binds the services and
 * schedules a dim 15 seconds later. Dimming darkens the window, fades in a black overlay and
 * unbinds the services. Undimming restores brightness and binds again. onPause unregisters,
 * unbinds and removes pending callbacks, and whenever Functions.isAwake reports true the activity
 * finishes.
 */
package com.quavoto.sleepbot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevo.android.alarmclock.ActivityAlarmClock;
import com.ralrevo.android.alarmclock.AlarmTime;
import com.ralrevo.android.alarmclock.PendingAlarmList;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.helpers.PushButton;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.services.RecordMovementService;
import com.quavoto.sleepbot.services.RecordVoiceService;
import com.quavoto.sleepbot.services.SyncService;
import com.quavoto.sleepbot.utils.AppUtils;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;
import com.quavoto.sleepbot.views.GraphView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SensorsActivity extends BaseSimpleActivity implements PushButton.PushButtonEnabledActivity {
    
    // Custom Broadcast Actions
    public static final String ACTIVITY_EXTRA_START =
            "com.mysleepbot.sensors.START_SENSOR_ACTIVITY";
    /**
     * As an action, it undims without scheduling a new dim; as an extra, onCreate passes it to
     * unDimScreen.
     */
    public static final String ACTIVITY_EXTRA_END =
            "com.mysleepbot.sensors.END_SENSOR_ACTIVITY";

    // Sensors
    private boolean mIsBindedWithMovementService;
    /**
     * Set to true as soon as a bind is requested, not when the connection arrives, so a second
     * bindWithServices call before connection does not bind twice; cleared by unbindWithServices
     * or onServiceDisconnected.
     */
    private boolean mIsBindedWithVoiceService;
    private RecordMovementService movementService;
    private RecordVoiceService voiceService;
    
    /**
     * Preference flags read once in onCreate; changes made while the activity lives are not seen.
     */
    private boolean usesVoice;
    private boolean usesAlarm;
    private boolean screenOff;
    private boolean showChargingWarning;
    
    /**
     * Static and filled once in the static block, so every instance registers for the same six
     * actions.
     */
    private static final IntentFilter mSensorServicesfilter = new IntentFilter();
    /**
     * Guards register and unregister so each happens once per pause/resume cycle; unregistering a
     * receiver that is not registered throws.
     */
    private boolean isRegistered = false;

    // Views
    private ImageView punchButtonView;
    private TextView clockView;
    private TextView clockApmView;
    private ProgressBar volumeBar;
    private View powerWarningView;
    private GraphView movementGraph;
    private TextView alarmButton;
    private View blackOverlay;
    /**
     * True from DimRunnable until unDimScreen; while true, punch button clicks are ignored and
     * Back undims instead.
     */
    private boolean isDim;

    /**
     * The current decay thread for the volume bar; replaced on each voice update.
     */
    private Thread voiceProgressThread;
    
    /**
     * Created with the activity on the main thread, so posted runnables (clock, dim, progress
     * updates from the decay thread) run on the UI thread.
     */
    private final Handler mHandler = new Handler();
    private final PushButton punchButton = new PushButton(this);
    private final SensorActivityReceiver mServiceReceiver =
            new SensorActivityReceiver();
    private final Runnable mDimRunnable = new DimRunnable();
    private final Runnable mClockRunnable = new ClockRunnable();
    private final OnValueUpdateListener mGraphUpdateListener =
            new OnGraphValueUpdateListener();
    private final ServiceConnection mMovementConnection =
            new MovementServiceConnection();
    private final VoiceProgressRunnable mVoiceProgressRunnable = new VoiceProgressRunnable();
    private final ServiceConnection mVoiceConnection = new VoiceServiceConnection();
    private AlertDialog.Builder alertBuilder;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    
    private boolean use24;

    private SimpleDateFormat format;

    private SimpleDateFormat apmFormat;

    public interface OnValueUpdateListener {
        public void onValueUpdated(int value);
    }

    static {
        mSensorServicesfilter.addAction(ACTIVITY_EXTRA_START);
        mSensorServicesfilter.addAction(ACTIVITY_EXTRA_END);
        mSensorServicesfilter.addAction(SyncService.INTERNAL_STATE_CHANGE);
        mSensorServicesfilter.addAction("com.ralrevo.android.alarmclock.ALARM_CHANGED");
        mSensorServicesfilter.addAction(Intent.ACTION_POWER_CONNECTED);
        mSensorServicesfilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
    }

    /**
     * Holds the peak volume and lowers it by 1000 every 20 ms until it reaches zero. Example: a
     * peak of 32767 takes 33 steps (about 660 ms), and the last step leaves it at -233 before it
     * is reset to 0.
     */
    private class VoiceProgressRunnable implements Runnable {
        private int value;
        private final Runnable setProgress = new SetProgressAction();

        private void setValue(final int v) {
            // Only raises the level. After an interrupt the value keeps its partly decayed level,
            // so if the bar is at 5000 and 3000 arrives, the new thread goes on decaying from
            // 5000.
            if (v > value) value = v;
        }

        @Override
        public void run() {
            // Let the volume bar decay gradually to zero.
            while (value > 0) {
                value -= 1000;
                mHandler.post(setProgress);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Returns without zeroing, so the next thread continues from the current
                    // level.
                    return;
                }
            }
            // Reset after the loop because the last subtraction can leave a negative value.
            value = 0;
            mHandler.post(setProgress);
        }

        private class SetProgressAction implements Runnable {
            @Override
            public void run() {
                // Reads value when it runs on the UI thread, not when it was posted, so several
                // posts may show the same, newer level.
                volumeBar.setProgress(value);
            }
        }
    }

    public class VoiceServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            SLog.d("OnVoiceServiceConnected");
            // The cast requires the binder returned by RecordVoiceService.
            voiceService = ((RecordVoiceService.RecordVoiceServiceBinder) (service))
                    .getService();
            // Start listening to volume values.
            voiceService.setListener(new OnValueUpdateListener() {
                @Override
                public void onValueUpdated(int value) {
                    volumeBar.setProgress(value);
                    // Each volume update starts a new decay thread on the one shared runnable and
                    // its value field, so the previous thread is stopped first.
                    if (voiceProgressThread != null)
                        voiceProgressThread.interrupt();
                    // Each update starts a fresh Thread, since a finished or interrupted Thread
                    // cannot be restarted; all of them share one runnable.
                    voiceProgressThread = new Thread(mVoiceProgressRunnable);
                    // The peak is raised before start so the new thread decays from at least this
                    // value.
                    mVoiceProgressRunnable.setValue(value);
                    voiceProgressThread.start();
                }
            });
            mIsBindedWithVoiceService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            SLog.d("OnVoiceServiceDisconnected");
            if (voiceService != null)
                voiceService.setListener(null);
            voiceService = null;
            if (voiceProgressThread != null) {
                voiceProgressThread.interrupt();
                voiceProgressThread = null;
            }
            mIsBindedWithVoiceService = false;
        }
    }

    public class DimRunnable implements Runnable {
        @Override
        public void run() {
            // Runs 15 seconds after dimScreen unless the callback is removed by onPause; changes
            // the live window attributes in place.
            WindowManager.LayoutParams windowParams = getWindow().getAttributes();
            // Dim Window
            windowParams.screenBrightness = 0.01f;
            // Keep the screen on unless screen-off tracking is allowed.
            if (!screenOff) windowParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(windowParams);
            isDim = true;
            // Black Overlay should be visible.
            if (blackOverlay.getVisibility() == View.GONE)
                blackOverlay.setVisibility(View.VISIBLE);
            blackOverlay.startAnimation(fadeInAnimation);
            // The services are unbound while dim, so graph and volume updates stop until
            // unDimScreen binds again.
            unbindWithServices();
            
            // The toast text tells whether the screen may now turn off or stays dimmed.
            Toast.makeText(SensorsActivity.this,
                    screenOff ? R.string.screen_off_toast : R.string.screen_already_dimmed,
                            Toast.LENGTH_LONG).show();
        }
    }
    
    public class ClockRunnable implements Runnable {
        @Override
        public void run() {
            setTimeText();
            // Reposts itself every minute; onResume aligns the first run to the next minute
            // boundary and onPause removes it.
            mHandler.postDelayed(this, 60000L);
        }
    }

    public class MovementServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            SLog.d("OnMovementServiceConnected");
            // The cast requires the binder returned by RecordMovementService.
            movementService = ((RecordMovementService.RecordMovementBinder) (service))
                    .getService();
            // Start Listening Graph Values;
            movementService.setListener(mGraphUpdateListener);
            // Forces one redraw from the service's current buffers instead of waiting for the next
            // sample; the passed value is ignored.
            mGraphUpdateListener.onValueUpdated(0);
            mIsBindedWithMovementService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            SLog.d("OnMovementServiceDisconnected");
            // Disconnect Listener
            if (movementService != null) {
                SLog.d("Remove Listener from MovementService");
                movementService.setListener(null);
            }
            movementService = null;
            mIsBindedWithMovementService = false;
        }
    }

    public class OnGraphValueUpdateListener implements OnValueUpdateListener {
        @Override
        synchronized public void onValueUpdated(final int value) {
            movementGraph.updateValues((movementService.hasOverFlow ? (movementService.graph_i + 1) % 100
                    : 0), movementService.graph_y, movementService.graph_x,
                    movementService.graph_i);
        }
    }

    public class SensorActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // START and END are checked separately from the later actions, so they only change
            // dimming.
            if (ACTIVITY_EXTRA_END.equals(action)) unDimScreen(false);
            if (ACTIVITY_EXTRA_START.equals(action)) dimScreen();

            // SleepBot State Changed.
            if (SyncService.INTERNAL_STATE_CHANGE.equals(action)) {
                SLog.d("SleepBot Internal State Changed.");
                // Once awake, the activity closes and the return skips the other checks.
                if (Functions.isAwake(SensorsActivity.this)) {
                    punchButtonView.setImageResource(R.drawable.mainbuttonsleep);
                    finish();
                    return;
                } else {
                    punchButtonView.setImageResource(R.drawable.mainbuttonwake);
                } 
            }
            // Alarm Changed.
            if ("com.ralrevo.android.alarmclock.ALARM_CHANGED".equals(action)) setAlarmText();
            // Set Power Warning Sign.
            if (Intent.ACTION_POWER_DISCONNECTED.equals(action)
                    || Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // Connected means charging; disconnected shows the warning (if enabled) and plays
                // a sound.
                updatePowerStatus(Intent.ACTION_POWER_CONNECTED.equals(action));
            }
        }
    }

    private void bindWithServices() {
        // Voice Service binding
        if (!mIsBindedWithVoiceService && usesVoice) {
            SLog.d("Binding with Voice Service");
            mIsBindedWithVoiceService = true;
            bindService(new Intent(this, RecordVoiceService.class),
                    mVoiceConnection, BIND_AUTO_CREATE);
        }
        // Movement Service Binding
        if (!mIsBindedWithMovementService) {
            SLog.d("Binding with Movement Service");
            bindService(new Intent(this, RecordMovementService.class),
                    mMovementConnection, BIND_AUTO_CREATE);
            mIsBindedWithMovementService = true;
        }
    }
    
    /**
     * Listeners are cleared first so the services stop calling into this activity's views.
     * unbindService does not call onServiceDisconnected, so the service fields stay set, and the
     * finally blocks clear the flags even if unbinding throws.
     */
    private void unbindWithServices() {
        // UnBind Voice service if there is any
        if (mIsBindedWithVoiceService) {
            SLog.d("unBinding with Voice Service");
            if (voiceService != null)
                voiceService.setListener(null);
            try {
                unbindService(mVoiceConnection);
            } catch (Exception e) {
                // Just in case unbindService throws exception.
                SLog.e("unBinding with Voice Service Failed.", e);
            } finally {
                mIsBindedWithVoiceService = false;
            }
        }

        // UnBind Movement Service
        if (mIsBindedWithMovementService) {
            SLog.d("unBinding with Movement Service");
            if (movementService != null)
                movementService.setListener(null);
            try {
                unbindService(mMovementConnection);
            } catch (Exception e) {
                SLog.e("unBinding with Movement Service Failed.", e);
            } finally {
                mIsBindedWithMovementService = false;
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules closing, so the setup below still runs.
        if (Functions.isAwake(this)) {
            finish();
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.sensors_main);
        isDim = false;

        // setup clock.
        use24 = Preferences.getUse24(this);
        // HH gives 00–23 and hh gives 01–12; in 12-hour mode the AM/PM text comes from apmFormat
        // in a separate view.
        format = new SimpleDateFormat(use24 ? "HH:mm" : "hh:mm", // 24 hour design
                Locale.US); // time format for the clock (AM/PM vs 24hr)

        clockView = (TextView) findViewById(R.id.time);
        clockView.setTypeface(Functions.fontRobotoThin(getApplicationContext()));

        clockView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Functions.modify_sleep_session(SensorsActivity.this);
            }
        });

        clockApmView = (TextView) findViewById(R.id.apm);

        punchButtonView = (ImageView) findViewById(R.id.push_button);
        punchButton.initialize(punchButtonView);
        punchButtonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (!isDim) {
                    punchButton.onClick(v);
                }
            }
        });

        screenOff = Preferences.allowScreenOffTracking(this);
        // Equivalent to !screenOff || !noWarningInScreenOff: the warning is suppressed only when
        // screen-off tracking is allowed and its warning is turned off.
        showChargingWarning = !screenOff || (screenOff && !Preferences.noWarningInScreenOff(this));

        powerWarningView = findViewById(R.id.power_warning);

        movementGraph = (GraphView) findViewById(R.id.movement_graph);
        movementGraph.setBackgroundColor(null);
        movementGraph.setColors(new int[] { 0x8CFFFFFF });

        alarmButton = (TextView) findViewById(R.id.alarm_button);

        apmFormat = new SimpleDateFormat(
                "aaa", // 12 hour design
                Locale.US); // time format for the clock (AM/PM vs 24hr)

        if (use24) {
            clockApmView.setVisibility(View.GONE);
        }

        clockApmView.setTypeface(Functions.fontRobotoThin(getApplicationContext()));

        volumeBar = (ProgressBar) findViewById(R.id.volume_bar);
        // Voice levels are shown on a 0..32767 scale; the decay thread lowers them in steps of
        // 1000.
        volumeBar.setMax(32767);

        usesVoice = Preferences.useRecordVoice(this);
        usesAlarm = Preferences.useSmartAlarm(this);
        
        if (!usesVoice) volumeBar.setVisibility(View.GONE);

        // The movement graph's value limit scales with sensitivity: for example, sensitivity 2.0
        // gives max 100.
        final int max = (int) (Preferences.getMovementSensitivity(getApplicationContext()) * 50.0);
        // 100 points, matching the ring size used by OnGraphValueUpdateListener.
        movementGraph.set(null, null, null, null, GraphActivity.TYPE_ACCEL, 100, max, max, null);
        SLog.d("Movement max: {}", max);

        blackOverlay = findViewById(R.id.black_overlay);
        // The overlay starts hidden; the fade animations switch its visibility.
        blackOverlay.setVisibility(View.GONE);
        
        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // START binds at once instead of waiting for onResume; END goes to unDimScreen, which
            // acts only if isDim is set.
            if (extras.getBoolean(ACTIVITY_EXTRA_START)) {
                bindWithServices();
            } else if (extras.getBoolean(ACTIVITY_EXTRA_END)) {
                unDimScreen(false);
            }
        }

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(300L);
        // The overlay becomes visible when the fade-in starts and is hidden when the fade-out
        // ends, so it is never left visible at zero opacity.
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(final Animation animation) {
                blackOverlay.setVisibility(View.VISIBLE);
            }
            
            public void onAnimationRepeat(final Animation animation) {
            }
            
            public void onAnimationEnd(final Animation animation) {
            }
        });
        
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(300L);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(final Animation animation) {
            }
            
            public void onAnimationRepeat(final Animation animation) {
            }
            
            public void onAnimationEnd(final Animation animation) {
                blackOverlay.setVisibility(View.GONE);
            }
        });
        
        final WindowManager.LayoutParams winParams = getWindow().getAttributes();
        // Lets the screen appear over the lock screen and dismiss the keyguard, full screen.
        winParams.flags |=
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        
        getWindow().setAttributes(winParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Restores normal brightness first in case the activity paused while dim.
        unDimScreen(false);
        if (! Functions.isAwake(this)) {
            // Schedules the dim 15 seconds ahead; onPause removes it if the user leaves first.
            dimScreen();
            // Intent Filter..
            registerReceivers();
            // Binding Sensors;
            bindWithServices();
            // Alarm and time and powerstatus should updated when resumed.
            setAlarmText();
            setTimeText();
            updatePowerStatus(AppUtils.isCharging(null, this));
            
            punchButtonView.setImageResource(Functions.isAwake(this) ? R.drawable.mainbuttonsleep : R.drawable.mainbuttonwake);
            // Delay to the next whole minute: at 45.3 s past the minute, 60000 - 45300 = 14700 ms.
            mHandler.postDelayed(mClockRunnable, 60000L - (System.currentTimeMillis() % 60000L));
            
        } else {
            finish();
        }
    }
    
    private void registerReceivers() {
        if (!isRegistered) {
            registerReceiver(mServiceReceiver, mSensorServicesfilter);
            isRegistered = true;
        }
    }
    
    private void unregisterReceivers() {
        if (isRegistered) {
            unregisterReceiver(mServiceReceiver);
            isRegistered = false;
        }
    }

    @Override
    public void onPause() {
        // Undoes everything onResume set up, and the pending dim and clock runs are removed so
        // they cannot fire while paused.
        unregisterReceivers();
        unbindWithServices();
        mHandler.removeCallbacks(mDimRunnable);
        mHandler.removeCallbacks(mClockRunnable);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        super.onPause();
    }
    
    /**
     * Synchronized because both onResume and ClockRunnable call it.
     */
    private synchronized void setTimeText() {
        final Date date = new Date();
        clockView.setText(format.format(date));
        if (!use24) {
            clockApmView.setText(apmFormat.format(date));
        }
    }
    
    private void setAlarmText() {
        final PendingAlarmList pendingAlarms = Functions.getPendingAlarms(this, this.getApplication());
        final AlarmTime nextAlarm = pendingAlarms.nextAlarmTime();
        if (nextAlarm != null) {
            // With the smart alarm, shows a range from the early alarm time to the alarm time
            // joined by " ~ "; otherwise only the alarm time.
            alarmButton.setText(
                    (usesAlarm ? nextAlarm.earlyAlarmTime(this).localizedString(this) + " ~ " : "")
                            + nextAlarm.localizedString(this));
        } else {
            alarmButton.setText(getString(R.string.no_alarm_set));
        }
    }

    private void dimScreen() {
        // The warning toast is shown only when the screen stays on.
        if (!screenOff) {
            Toast.makeText(this, R.string.screen_dim_soon, Toast.LENGTH_SHORT).show();
        }
        mHandler.postDelayed(mDimRunnable, 15000L);
    }
    
    public void updatePowerStatus(final boolean isCharging) {
        // Each call that finds no charging with warnings enabled plays the notification sound
        // again.
        if (!isCharging && showChargingWarning) {
            powerWarningView.setVisibility(View.VISIBLE);
            AppUtils.playNotificationSound(this);
        } else {
            powerWarningView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless dim. BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system
     * setting; the services are bound again. When user is true (Back press), a new dim is
     * scheduled 15 seconds later.
     */
    private void unDimScreen(final boolean user) {
        if (isDim) {
            final WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(lp);
            isDim = false;
            blackOverlay.startAnimation(fadeOutAnimation);
            bindWithServices();
            if (user)
                dimScreen();
        }
    }
    
    @Override
    public void onBackPressed() {
        // When not dim, Back leaves only if the user is awake; otherwise the press is swallowed.
        if (!isDim) {
            if (Functions.isAwake(this)) {
                super.onBackPressed();
            }
        } else {
            unDimScreen(true);
        }
    }

    // Start Alarm Clock.
    public void start_klock(View v) {
        // Opens the alarm clock through the intent from ActivityAlarmClock.
        startActivity(ActivityAlarmClock.getAlarmIntent());
    }

    @Override
    public void setAlertBuilder(AlertDialog.Builder alert) {
        alertBuilder = alert;
    }

    /**
     * Refreshing content closes this activity.
     */
    @Override
    public void refreshContent() {
        // Whatever content changes, the activity closes instead of redrawing.
        this.finish();
    }
    
    /**
     * Launch Sensor Activity if Sensors were enabled.
     * @param actx the calling activity, finished when the sensors are launched
     * @return if Activity Launched or not
     */
    public static boolean shouldLaunchSensors(Activity actx) {
        // Launches only when the user is not awake and movement recording is enabled; the caller
        // is finished so it leaves the back stack.
        if (! Functions.isAwake(actx) && Preferences.useRecordMovement(actx)) {
            Intent intent = new Intent(actx, SensorsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            actx.startActivity(intent);
            actx.finish();
            return true;
        }
        return false;
    }
}
