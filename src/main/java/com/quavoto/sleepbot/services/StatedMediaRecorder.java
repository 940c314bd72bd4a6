/*
 * A MediaRecorder that tracks in isStarted whether it is recording and logs each lifecycle step
 * and error. createAndStart builds, configures and starts a microphone recorder. When the
 * microphone source cannot be set, it waits 5 seconds and falls back to the default audio source.
 */
package com.quavoto.sleepbot.services;

import android.media.MediaRecorder;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

public class StatedMediaRecorder extends MediaRecorder implements MediaRecorder.OnErrorListener {
    protected volatile boolean isStarted;

    public static StatedMediaRecorder createAndStart(final String output) throws IOException {
        StatedMediaRecorder recorder = new StatedMediaRecorder();
        try {
            recorder.setAudioSource(AudioSource.MIC);
        } catch (RuntimeException e) {
            Crashlytics.log("Recorder was not able to work because audio source was busy.");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                // The caller gets null when the wait is interrupted.
                return null;
            }
            recorder.release();
            recorder = new StatedMediaRecorder();
            recorder.setAudioSource(AudioSource.DEFAULT);
        }
        // MediaRecorder needs this order: source, format, encoder, output file, prepare, start.
        recorder.setOutputFormat(OutputFormat.MPEG_4);
        recorder.setAudioEncoder(AudioEncoder.AMR_NB);
        try {
            recorder.setOutputFile(output);
            recorder.prepare();
            recorder.start();
            return recorder;
        } catch (IOException | RuntimeException e) {
            try {
                recorder.release();
            } catch (Exception e1) {/* Ignore */}
            // Released before rethrowing so the microphone doesn't stay held, and the caller can
            // retry a missing file with another path.
            throw e;
        }
    }

    public StatedMediaRecorder() {
        super();
        setOnErrorListener(this);
        Crashlytics.log("A new Recorder was made.");
    }

    @Override
    public synchronized void start() {
        isStarted = true;
        super.start();
        Crashlytics.log("Recorder was started");
    }

    @Override
    public synchronized void stop() {
        super.stop();
        isStarted = false;
        Crashlytics.log("Recorder was stopped.");
    }

    @Override
    public synchronized void release() {
        super.release();
        isStarted = false;
        Crashlytics.log("Recorder was released.");
    }

    @Override
    public synchronized void reset() {
        // A failed stop is logged and the reset still goes ahead.
        if (isStarted) {
            try {
                stop();
            } catch (RuntimeException e) {
                Crashlytics.log("Recorder stop failed, but we will reset it.");
            }
        }
        super.reset();
        isStarted = false;
        Crashlytics.log("Recorder was resetted.");
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Errors are only logged; the recorder is not stopped here.
        Crashlytics.log("Recorder Error: " + what + " - " + extra);
    }
}
