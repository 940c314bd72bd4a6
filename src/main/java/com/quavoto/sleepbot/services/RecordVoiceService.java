/*
 * Records voice on a background RecordingThread into the voice directory when external storage is
 * mounted. The first onStartCommand creates and starts the thread; later commands do nothing. A
 * bound client's listener is kept in the service and copied into the thread under its
 * LISTENER_LOCK, whether it is set before or after the thread exists. onDestroy clears the
 * thread's run flag, interrupts it and waits for it to end.
 */
package com.quavoto.sleepbot.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.quavoto.sleepbot.SleepBotApplication;
import com.quavoto.sleepbot.activities.SensorsActivity;
import com.quavoto.sleepbot.utils.BuildInfo;
import com.quavoto.sleepbot.utils.CrashUtils;
import com.quavoto.sleepbot.utils.SLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordVoiceService extends Service {

    /**
     * Volatile because onDestroy writes it outside the synchronized onStartCommand.
     */
    private volatile boolean hasServiceStarted;
    private SensorsActivity.OnValueUpdateListener listener;
    private final IBinder mBinder = new RecordVoiceServiceBinder();
    private RecordingThread thread;

    @Override
    public IBinder onBind(Intent intent) {
        SLog.d("onBind");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Crashlytics.log("Service was destroyed.");
        SLog.d("onDestroy: {}", new SimpleDateFormat("HH:mm", Locale.US).format(new Date()));
        try {
            if (thread != null) {
                // The run flag is cleared before the interrupt, and join blocks until the thread
                // ends; any exception, such as an interrupted join, is logged.
                thread.runVoiceAmpThread = false;
                thread.interrupt();
                thread.join();
            }
        } catch (Exception e) {
            CrashUtils.logException("Destroy service has failed", e);
        }

        try {
            hasServiceStarted = false;
        } catch (Exception e) {
            CrashUtils.logException("Destroy service has failed", e);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Crashlytics.log("Service was created.");
        hasServiceStarted = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        SLog.d("Unbind");
        // With no thread yet, the stored listener is left unchanged.
        if (this.thread != null) {
            this.setListener(null);
        }
        return false;
    }

    /**
     * The stored listener is handed to a thread created later; a running thread gets it under its
     * lock.
     */
    public void setListener(SensorsActivity.OnValueUpdateListener listener) {
        this.listener = listener;
        if (this.thread != null) {
            synchronized (this.thread.LISTENER_LOCK) {
                this.thread.listener = this.listener;
            }
        }
    }

    public class RecordVoiceServiceBinder extends Binder {
        public RecordVoiceService getService() {
            return RecordVoiceService.this;
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        Crashlytics.log("Service was started.");

        if (!this.hasServiceStarted) {
            this.hasServiceStarted = true;

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File f = new File(BuildInfo.dirVoice());
                // mkdirs also returns false when the directory already exists, so this is only
                // logged and recording goes ahead.
                if (!f.mkdirs()) {
                    Crashlytics.log("Failed to make directory.");
                }

                this.thread = new RecordingThread(BuildInfo.dirVoice(), (SleepBotApplication) this.getApplication());
                // The listener is set before start so the thread sees it from its first run.
                this.thread.listener = this.listener;
                this.thread.runVoiceAmpThread = true;
                this.thread.start();

                SLog.d("Recording started");
            } else {
                SLog.d("SD Card is required.");
                // hasServiceStarted stays true, so later start commands do nothing until the
                // service is recreated.
                Toast.makeText(getApplicationContext(), "SD Card is required to record voice", Toast.LENGTH_LONG).show();
                stopSelf();
            }
        }
        return START_STICKY;
    }
}
