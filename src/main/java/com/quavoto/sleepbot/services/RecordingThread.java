/*
 * Watches microphone loudness on a background thread and saves loud stretches as audio clips with
 * their amplitude readings. Each pass of onRunVoiceThread keeps a monitoring recorder writing to
 * "/dev/null" and reads its peak. Once a peak exceeds THRESHOLD, the pass swaps that recorder for
 * one writing a timestamped file and opens a SoundRecord. The clip then runs in sampling rounds of
 * several seconds until a round's peak falls below THRESHOLD, when the recorder is stopped and the
 * record saved. The recorder, the record and the two started flags carry over between passes.
 */
package com.quavoto.sleepbot.services;

import com.crashlytics.android.Crashlytics;
import com.quavoto.sleepbot.SleepBotApplication;
import com.quavoto.sleepbot.activities.SensorsActivity;
import com.quavoto.sleepbot.db.SoundRecord;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.CrashUtils;
import com.quavoto.sleepbot.utils.SLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RecordingThread extends Thread {
    private final String filePrefix;
    private final File privateFileDir;
    /**
     * Starts false and the constructor leaves it so, so it must be set true before start() or
     * run() exits at once. Clearing it ends the thread only after the current pass, and a pass
     * that is recording a clip lasts until a quiet round.
     */
    public volatile boolean runVoiceAmpThread;
    /**
     * The one live recorder. startRecorder stops any previous one first, and stopRecording always
     * leaves this null.
     */
    private StatedMediaRecorder recorder;
    private volatile boolean isMainStarted;
    private volatile boolean isSecondaryStarted;
    private final SleepBotApplication application;

    /**
     * Preference value scaled to the 16-bit amplitude range, so a setting of 0.1 gives 3276.7. It
     * is read once, so a changed preference applies only to a new thread.
     */
    private final double THRESHOLD;

    /**
     * Called only while LISTENER_LOCK is held, so a swap made under the same lock never overlaps a
     * callback.
     */
    public volatile SensorsActivity.OnValueUpdateListener listener;
    public final int[] LISTENER_LOCK = new int[0]; // Empty data saves memory.
    /**
     * Created when a clip starts and cleared only by a successful save. A failed save leaves it
     * here for the next saveIfNecessary call to retry.
     */
    private SoundRecord record;

    public enum RecordMode {
        INCLUDE_ALL, IGNORE_SMALL
    }

    private final String nullOutput = "/dev/null";

    public RecordingThread(final String sdCardPath, final SleepBotApplication application) {
        filePrefix = sdCardPath + "/";
        privateFileDir = application.getFilesDir();
        isMainStarted = false;
        isSecondaryStarted = false;
        this.application = application;
        THRESHOLD = Preferences.getVoiceMinimumVolume(this.application) * 32767.0;
    }

    @Override
    public void run() {
        while (runVoiceAmpThread) {
            // Loop until stopped or interrupted.
            if (!onRunVoiceThread()) {
                break;
            }
        }
        // A clip cut short by stopping has its record stored too.
        if (recorder != null) {
            stopRecording();
            if (record != null) {
                Crashlytics.log("Save sound record on service completion.");
                saveIfNecessary();
            }
        }
    }

    /**
     * A RuntimeException from the database is logged and the record is kept, so the save is tried
     * again before the next clip replaces it.
     */
    private void saveIfNecessary() {
        if (record != null) {
            try {
                application.getDbHelper().saveSoundRecord(record);
                record = null;
            } catch (RuntimeException e) {
                CrashUtils.logException("Failed to save record.", e);
            }
        }
    }

    private void startRecorder(final String output) throws IllegalStateException, IOException {
        if (recorder != null) {
            stopRecording();
        }
        recorder = StatedMediaRecorder.createAndStart(output);
        SLog.d("Start recorder on {}", output);
    }

    /**
     * MediaRecorder.getMaxAmplitude reports the peak since its previous call, so each read here
     * returns that peak and starts a new measuring window. The result is 0 when there is no
     * recorder or the read throws.
     */
    private int getAmp() {
        int amp = 0;
        if (recorder != null) {
            try {
                amp = recorder.getMaxAmplitude();
            } catch (Exception e) {
                CrashUtils.logException("Failed to get max amp.", e);
            }
        }
        return amp;
    }

    /**
     * Needs a non-null recorder. stop runs only for a started recorder, and reset and release each
     * run in a finally, so a throw in one step never skips the next. recorder ends null even if
     * all three fail.
     */
    private synchronized void stopRecording() {
        SLog.d("Stopping recorder...");
        try {
            if (recorder.isStarted) {
                recorder.stop();
            }
        } catch (Exception e) {
            CrashUtils.logException("Failed to stop.", e);
        } finally {
            try {
                recorder.reset();
            } catch (Exception e) {
                CrashUtils.logException("Failed to reset.", e);
            } finally {
                try {
                    recorder.release();
                } catch (Exception e) {
                    CrashUtils.logException("Failed to release.", e);
                } finally {
                    recorder = null;
                }
            }
        }
    }

    /**
     * Runs one recording step.
     *
     * @return false only when the thread was interrupted.
     */
    private boolean onRunVoiceThread() {
        try {
            // Counts finished sampling rounds. The first round can never end a clip, so a clip
            // lasts at least two rounds: about 10 s with a listener (2 × 100 × 50 ms) and 8 s
            // without (2 × 4 s).
            int counter = 0;
            int maxAmp;
            if (!isMainStarted) {
                // Thread.interrupted clears the flag while testing it, so the interrupt is
                // consumed here and ends the thread through return false.
                if (Thread.interrupted()) {
                    Crashlytics.log("Thread was interrupted.");
                    return false;
                }
                startRecorder(nullOutput);
                isMainStarted = true;
            }
            maxAmp = getAmp();
            // Update Listener.
            synchronized (LISTENER_LOCK) {
                if (listener != null) {
                    listener.onValueUpdated(maxAmp);
                }
            }

            if (record != null) {
                record.addValue(maxAmp);
            }
            // maxAmp is not read again inside this loop. Once entered, it ends only through a
            // quiet round that closes the clip, an interruption or an exception.
            while (true) {
                if (maxAmp > THRESHOLD) {
                    try {
                        if (isMainStarted) {
                            Crashlytics.log("stop main.");
                            // Stop last file.
                            stopRecording();
                            isMainStarted = false;
                        }
                        // Only the first loud round opens a clip, and later rounds keep writing
                        // the same file. Any unsaved earlier record is saved first. The file is
                        // named by the start time in milliseconds plus ".no_mp4".
                        if (!isSecondaryStarted) {
                            final long now = System.currentTimeMillis();
                            final String fileName = filePrefix + now + ".no_mp4";
                            Crashlytics.log("Save file from main.");
                            saveIfNecessary();// save last one.
                            Crashlytics.log("Start secondary");
                            record = new SoundRecord(now);
                            record.setPunchToken(Preferences.getPunchToken(application));
                            record.setFilePath(fileName);
                            record.addValue(maxAmp);
                            // Start into new file.
                            try {
                                startRecorder(fileName);
                            } catch (FileNotFoundException e) {
                                // Fall back to the app's private files directory.
                                final String privateFileName = privateFileDir.getPath() + "/" + now + ".no_mp4";
                                // The record's path is updated before starting, so it names the
                                // file actually written. A second failure goes to the outer catch.
                                record.setFilePath(privateFileName);
                                startRecorder(privateFileName);
                            }
                            isSecondaryStarted = true;
                        }
                        // Sample the amplitude for a few seconds before deciding whether to stop.
                        int maxMaxAmp = 0;
                        if (listener != null) { // Sample more often while a listener is attached.
                            // 100 reads 50 ms apart make a 5-second round, and the listener hears
                            // each new peak as soon as it rises.
                            for (int i = 0; i < 100; i++) {
                                Thread.sleep(50);
                                int amp = getAmp();
                                if (maxMaxAmp < amp) {
                                    maxMaxAmp = amp;
                                    // Update Listener.
                                    synchronized (LISTENER_LOCK) {
                                        if (listener != null) {
                                            listener.onValueUpdated(maxMaxAmp);
                                        }
                                    }
                                }
                            }
                        } else {
                            // The first read takes the peak since the last read. Two 2-second
                            // windows follow, and the running peak goes to the listener after
                            // each.
                            maxMaxAmp = getAmp();
                            Thread.sleep(2000); // Get amp from last 2 seconds.
                            int amp = getAmp();
                            if (maxMaxAmp < amp) {
                                maxMaxAmp = amp;
                            }
                            // Update Listener.
                            synchronized (LISTENER_LOCK) {
                                if (listener != null) {
                                    listener.onValueUpdated(maxMaxAmp);
                                }
                            }
                            Thread.sleep(2000); // Get amp from next 2 seconds.
                            amp = getAmp();
                            if (maxMaxAmp < amp) {
                                maxMaxAmp = amp;
                            }
                            // Update Listener.
                            synchronized (LISTENER_LOCK) {
                                if (listener != null) {
                                    listener.onValueUpdated(maxMaxAmp);
                                }
                            }
                        }
                        record.addValue(maxMaxAmp);
                        if (maxMaxAmp < THRESHOLD) {
                            // A round ends the clip only if it is not the first round and its peak
                            // is below THRESHOLD; a peak exactly at THRESHOLD keeps recording.
                            if (counter > 0 && isSecondaryStarted) {
                                stopRecording();
                                isSecondaryStarted = false;
                                saveIfNecessary();
                                SLog.d("RVS Secondary recorder stopped.");
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        Crashlytics.log("Thread was interrupted. ");
                        return false;
                    }
                    counter++;
                } else {
                    break;
                }
            }
            try {
                // Paces idle passes, so each monitoring read covers about one second.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Crashlytics.log("Thread was interrupted. ");
                return false;
            }
        } catch (Exception e) {
            CrashUtils.logException("Failed to record.", e);
            // The failed step's recorder is stopped and released, and the next step starts a
            // fresh "/dev/null" recorder instead of touching the failed one.
            if (recorder != null) {
                stopRecording();
            }
            isMainStarted = false;
            isSecondaryStarted = false;
        }
        // Also returned after a logged failure, so only an interruption stops the loop in run().
        return true;
    }
}
