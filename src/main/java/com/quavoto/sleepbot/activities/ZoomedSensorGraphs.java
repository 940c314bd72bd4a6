/*
 * Shows one sleep record's movement and sound data as two graphs, each as wide as the screen times
 * the record's whole hours, and plays the recorded sound clip nearest to a touch on the sound
 * graph. onCreate reads the record's start, end and reference from the content URI, loads the
 * accelerometer record and the sound records through the database helper, and hands them to
 * makeGraphs. makeGraphs turns them into value and label arrays for GraphView and fills a map from
 * sound graph index to SoundRecord. The touch listener searches that map, highlights the chosen
 * clip and plays it, downloading it first in an AsyncTask when no local file exists. A single
 * MediaPlayer is shared by the UI thread, the playback thread and the lifecycle methods, and they
 * guard it with the activity's monitor.
 */
package com.quavoto.sleepbot.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.db.AccelRecord;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.db.SoundRecord;
import com.quavoto.sleepbot.helpers.async.activities.sleepbot.TrackedTaskManagedDatabaseActivity;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.BuildInfo;
import com.quavoto.sleepbot.utils.SLog;
import com.quavoto.sleepbot.views.GraphView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ZoomedSensorGraphs extends TrackedTaskManagedDatabaseActivity implements MediaPlayer.OnCompletionListener {
    private GraphView movementGraph;
    private GraphView soundGraph;
    private LinearLayout movementContainer;
    private LinearLayout soundContainer;
    /**
     * Whole hours in the record, at least 1; it scales both the graph width and how many time
     * labels are shown.
     */
    private long multiplier;
    private final Random random = new Random();
    /**
     * Opens this screen for one hours row; onCreate reads that row back through the URI set as the
     * intent data.
     */
    public static void startActivity(Context context, Uri hUri){
        Intent intent = new Intent(context, ZoomedSensorGraphs.class);
        intent.setData(hUri);
        context.startActivity(intent);
    }
    /**
     * Maps a sound graph bucket index to the SoundRecord whose sample was last written there;
     * makeGraphs fills it and the touch listener reads it.
     */
    private SparseArray<SoundRecord> soundRecordMap;
	@Override
	public synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Uri uri = getIntent().getData();
		// Columns 1, 2 and 15 read below are positions in HoursColumn.PROJECTION, so reordering
		// that projection changes which values are read.
		Cursor cursor = getContentResolver().query(uri, HoursProvider.HoursColumn.PROJECTION, null, null, null);
        // An empty result closes the screen before any layout is set.
        boolean isValid = cursor.moveToFirst();
        if (!isValid){
            finish();
            cursor.close();
            return;
        }
        long hStartTime = cursor.getLong(1);
        long hEndTime = cursor.getLong(2);
        long hReference = cursor.getLong(15);
        cursor.close();
        AccelRecord accel;
        try {
	        accel = getDatabaseHelper().getAccelRecord(hReference,hStartTime,hEndTime);
        } catch (IllegalStateException ex){
            reOpenDatabaseHelper();
            accel = getDatabaseHelper().getAccelRecord(hReference,hStartTime,hEndTime);
        }
        // The sound query runs 120000 ms (two minutes) past the record end, so clips that finish
        // just after it are still included.
        List<SoundRecord> snd = getDatabaseHelper().getSoundRecords(hReference,hStartTime, hEndTime+120000);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer division of milliseconds by one hour: 7.5 hours gives 7, and under one hour
        // gives 0, which the next line turns into 1. With a 1080 pixel screen and 7 hours the
        // graphs are 7560 pixels wide.
        multiplier = (hEndTime - hStartTime) / 3600000;
        multiplier = (multiplier == 0) ? 1 : multiplier;
        float width = metrics.widthPixels * multiplier;

        int count = 0;
        if(accel!=null) {
	        count++;
        }
        if (snd.size()!=0)
            count++;
        // The layout must be set before findViewById, or the two containers would be null.
        setContentView(R.layout.record_graphs);
        movementContainer = (LinearLayout) findViewById(R.id.movement);
        soundContainer = (LinearLayout) findViewById(R.id.sound);
        makeGraphs(accel, snd, count, width);
    }
    private MediaPlayer mp;
    @Override
    protected synchronized void onResume(){
        super.onResume();
        // Any player left from an earlier visit is released here; initMediaPlayer creates a new
        // one only when playback is next needed.
        if(mp!=null){
            mp.release();
            mp = null;
        }
    }
    @Override
    protected synchronized void onPause(){
        super.onPause();
        // Only a player that is still playing is released on pause; an idle one is kept until
        // onResume.
        if(mp!=null && mp.isPlaying()){
            mp.release();
            mp = null;
        }
    }
    @SuppressLint("UseSparseArrays")
	private void makeGraphs(AccelRecord accel, List<SoundRecord> snd, int count, float width){
        // The 12-hour pattern has no AM/PM marker.
        SimpleDateFormat formatter = new SimpleDateFormat(Preferences.getUse24(this) ? "HH:mm" : "hh:mm", Locale.US);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width,
                LinearLayout.LayoutParams.MATCH_PARENT);
        int v = 0;
        if (accel != null) {
            accel.bindValuesFromData();
            ArrayList<Integer> values = accel.getValues();
            ArrayList<Long> times = accel.getTimes();
            int size = values.size();
            float[] coords = new float[size];
            String[] horlabels = new String[size];
            // About 12 labels per hour: 840 samples over 7 hours gives a factor of 10, so every
            // tenth sample gets a time label and the rest get empty strings.
            int factor = (int) (size / (12 * multiplier));
            factor = (factor == 0) ? 1 : factor;
            int max = Integer.MIN_VALUE;
            int min = Integer.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                int value = values.get(i);
                if (min > value) {
                    min = value;
                }
                if (max < value) {
                    max = value;
                }
            }
            for (int i = 0; i < size; i++) {
                int value = values.get(i);
                coords[i] = value;
                if (i % factor == 0) {
                    horlabels[i] = formatter.format(new Date(times.get(i)));
                } else
                    horlabels[i] = "";
            }

            movementGraph = new GraphView(this);
            movementGraph.setLayoutParams(params);
            movementGraph.set(coords, getString(R.string.accel_graph_title),
                    horlabels, getResources().getStringArray(
                            R.array.accel_graph_verticle_labels),
                    GraphActivity.TYPE_ACCEL, size, 100, 100, null);
            v++;
        }
        if (snd.size() != 0) {
            // Sound samples are placed into fixed time buckets of this width rather than plotted
            // at their own times.
            int scala = AccelRecord.DefaultInterval;
            int n = snd.size();
            long sstart = snd.get(0).getStartTime();
            long send = snd.get(n - 1).getEndTime();
            // One bucket per AccelRecord.DefaultInterval between the first sound start and the
            // last sound end, inclusive, with a part interval rounded up. Example: a 10 minute span
            // with a 60000 interval gives 11 buckets.
            int num = (int) Math.ceil((send - sstart) / (double) scala) + 1;
            float[] vol = new float[num];
            long[] gtimes = new long[num];
            String[] labs = new String[num];
            int factor = (int) (num / (12 * multiplier));
            factor = (factor == 0) ? 1 : factor;
            int max = Integer.MIN_VALUE;
            //build scale
            for (int i = 0; i < num; i++) {
                // Bucket i stands for time sstart + i times the interval.
                gtimes[i] = (i * scala) + sstart;
                if (i % factor == 0) {
                    // DateFormat.format accepts a boxed long and treats it as epoch milliseconds.
                    labs[i] = formatter.format(gtimes[i]);
                } else
                    labs[i] = "";
            }
            //find max volume level
            for (int i = 0; i < n; i++) {
                SoundRecord record = snd.get(i);
                record.bindValuesFromData();
                int valsize = record.getValues().size();
                for (int j = 0; j < valsize; j++) {
                    int value = record.getValues().get(j);
                    if (max < value) {
                        max = value;
                    }
                }
            }
            //fill volume values
            int index = 0;
            soundRecordMap = new SparseArray<SoundRecord>();
            for (int i = 0; i < n; i++) {
                SoundRecord record = snd.get(i);
                int valsize = record.getValues().size();
                for (int j = 0; j < valsize; j++) {
                    int value = record.getValues().get(j);
                    long time = record.getTimes().get(j);
                    // Moves to the first bucket whose time is not before the sample time.
                    while (index < num && gtimes[index] < time)
                        index++;
                    // A sample later than the last bucket ends this record's loop; since index
                    // stays at num, later records place nothing either.
                    if (index >= num)
                        break;
                    // savedIndex keeps the bucket actually written, which can be one before index.
                    int savedIndex = index;
                    // The first bucket takes the sample directly, and index then moves past it.
                    if (index == 0) {
                        if (record.getGraphStart() == -1)
                            record.setGraphStart(index);
                        record.setGraphEnd(index);
                        vol[index++] = value;

                    } else if (vol[index - 1] != 0) {
                        vol[index] = value;
                        if (record.getGraphStart() == -1)
                            record.setGraphStart(index);
                        record.setGraphEnd(index);
                        index++;
                    } else {
                        // Otherwise the sample goes to the nearer of the two bucket times, ties
                        // going to the current one. Buckets at 0 and 60000 with a sample at 20000
                        // give distances 20000 and 40000, so the previous bucket is used and index
                        // stays put.
                        if (Math.abs(time - gtimes[index - 1]) < Math.abs(time - gtimes[index])) {
                            savedIndex = index - 1;
                            vol[index - 1] = value;
                            if (record.getGraphStart() == -1)
                                record.setGraphStart(index - 1);
                            record.setGraphEnd(index - 1);
                        } else {
                            vol[index] = value;
                            if (record.getGraphStart() == -1)
                                record.setGraphStart(index);
                            record.setGraphEnd(index);
                            index++;
                        }
                    }
                    // A later sample landing in the same bucket replaces both the volume and the
                    // map entry.
                    soundRecordMap.put(savedIndex, record);
                }
            }
            soundGraph = new GraphView(this);
            soundGraph.setLayoutParams(params);
            soundGraph.set(vol, getString(R.string.sound_graph_title),
                    labs, getResources().getStringArray(
                            R.array.accel_graph_verticle_labels),
                    GraphActivity.TYPE_SOUND, n, max, max, null);
            soundGraph.setOnTouchListener(new SoundGraphOnTouchListener(soundGraph, snd, soundRecordMap));
            v++;
        }

        // With only a sound graph, it goes into the sound container and the movement container
        // stays empty.
        if(v>=1){
            if(movementGraph!=null){
                movementContainer.addView(movementGraph);
            }
            else{
                soundContainer.addView(soundGraph);
            }
        }
        if(v>=2){
            soundContainer.addView(soundGraph);
        }
    }
    /**
     * Creates the shared player once; being synchronized, the UI thread and the playback thread
     * get the same instance.
     */
    private synchronized void initMediaPlayer(){
        if(mp==null) {
            mp = new MediaPlayer();
            mp.setOnCompletionListener(this);
        }
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        soundGraph.clearColorValues();
    }


    /**
     * Turns a touch on the sound graph into a graph index, picks the nearest mapped SoundRecord
     * and plays it from a local file, a download or the remote stream.
     */
    public class SoundGraphOnTouchListener implements View.OnTouchListener {

        private DownloadSoundFileAndPlayer downloadTask;
        private SparseArray<SoundRecord> soundRecordMap;

        public SoundGraphOnTouchListener(GraphView soundGraph, List<SoundRecord> records, SparseArray<SoundRecord> map){
            this.soundRecordMap = map;
        }
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_DOWN is handled; every other action returns false.
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                try {
                    // Stopping takes the activity lock because the playback thread may be
                    // preparing the same player.
                    synchronized (ZoomedSensorGraphs.this) {
                        if (mp != null && mp.isPlaying()) {
                            mp.stop();
                        }
                    }
                }
                catch (Exception e){

                }
                // x1 holds the screen x of each plotted point; without it the touch is not
                // handled.
                if(soundGraph.x1 != null) {
                    float x = event.getX();
                    float[] pointXs = soundGraph.x1;
                    int pointCount = pointXs.length;
                    int index = pointCount -1;
                    // Takes the first point at or right of the touch, or the last point if the
                    // touch is past them all.
                    for(int i=0;i<pointCount;i++){
                        if(x <= pointXs[i]){
                            index = i;
                            break;
                        }
                    }
                    // Steps back when the previous point is nearer: points at 100 and 140 with a
                    // touch at 110 give distances 30 and 10, so index becomes 0.
                    if(index!=0 && (Math.abs(pointXs[index] - x) - Math.abs(pointXs[index-1] - x))>0){
                        index--;
                    }
                        int found = -1;
                    int minDiff = Integer.MAX_VALUE;
                    int size = soundRecordMap.size();
                    int key=-1;
                    // Keys are visited in ascending order and only a strictly smaller distance
                    // wins, so on a tie the lower key is kept.
                    for(int i=0;i<size;i++){
                        key = soundRecordMap.keyAt(i);
                        int diff = Math.abs(key - index);
                        if(diff < minDiff){
                            found = key;
                            minDiff = diff;
                        }
                    }
                    SoundRecord rec = null;
                    // A record is chosen only when its key is within 30 buckets of the touched
                    // point.
                    if(minDiff < 30){
                        rec = soundRecordMap.get(found);
                    }

                    if(rec!=null){
                        // The color values are reset with null, then each bucket from the record's
                        // graphStart to graphEnd is set to 1, stopping at the array end.
                        soundGraph.updateColorValues(null);
                        int[] colorValues = soundGraph.getColorValues();
                        if(rec.getGraphStart()!=-1) {
                            for (int i = rec.getGraphStart(); i <= rec.getGraphEnd(); i++) {
                                if(i >= colorValues.length) break;
                                colorValues[i] = 1;
                            }
                        }
                        SLog.i("{} from indexes: {} to {}, Record: {}.",found,rec.getGraphStart(),rec.getGraphEnd(), rec);
                        soundGraph.updateColorValues(colorValues);
                        // playRecord returns false when there is no local file, which leads to the
                        // remote path below.
                        boolean played = playRecord(rec);
                        if(!played){
                            if(rec.getRemotePath()!=null && rec.getRemotePath().length()>0) {
                                // With external storage mounted the clip is downloaded and then
                                // played; without it the converted remote path is streamed
                                // directly.
                                if (Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {

                                    // A running download is cancelled without interrupting it and
                                    // replaced, so only the latest touched record is played after
                                    // download.
                                    if (downloadTask != null) {
                                        downloadTask.cancel(false);
                                        downloadTask = new DownloadSoundFileAndPlayer();
                                    } else
                                        downloadTask = new DownloadSoundFileAndPlayer();
                                    downloadTask.execute(rec);
                                } else {

                                    // prepare blocks until the stream is ready, and this runs on
                                    // the UI thread while holding the activity lock.
                                    synchronized (ZoomedSensorGraphs.this) {
                                        try {
                                            mp.setDataSource(rec
                                                    .getConvertedRemotePath());
                                            mp.prepare();
                                            mp.start();
                                            return true;
                                        } catch (Exception e) {
                                            Crashlytics.log("Can not play: "
                                                    + e.getMessage() + " "
                                                    + e.getCause());
                                        }
                                    }
                                }
                            } else
                                return false;
                        }

                    } else
                        return false;
                } else
                    return false;
                return false;
            }
            return false;
        }

    }




    /**
     * Starts playback of the record's local file on a new thread and returns whether that file
     * exists, not whether playback succeeded.
     */
    private boolean playRecord(SoundRecord rec){
        boolean fileExists = false;
        initMediaPlayer();
        String path = rec.getFilePath();
        if(path!=null && new File(path).exists()) {
            fileExists = true;
            SLog.d("Playing {}",rec.getFilePath());
            new Thread(new PlayRunnable(path)).start();
        }
        return fileExists;
    }

    /**
     * Plays one local file on its own thread using the shared player.
     */
    public class PlayRunnable implements Runnable {

        private String path;

        public PlayRunnable(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            // The screen stops and releases this player from its own thread, so both hold the
            // screen's lock while they use it.
            synchronized (ZoomedSensorGraphs.this) {
                try {
                    initMediaPlayer();
                    // reset returns a used player to the idle state so a new data source can be
                    // set.
                    mp.reset();
                    mp.setDataSource(path);
                    mp.prepare();
                    mp.start();
                } catch (Exception e) {
                    Crashlytics.log("Could not play: " + e.getMessage());
                }
            }
        }
    }
    /**
     * Downloads a record's remote clip to local storage behind a progress dialog, saves the new
     * file path and then plays it.
     */
    private class DownloadSoundFileAndPlayer extends
            AsyncTask<SoundRecord, Void, Boolean> {
        private ProgressDialog pd;
        private SoundRecord record;
        @Override
        protected Boolean doInBackground(SoundRecord... params) {
            record = params[0];
            try {
                // The downloading flag stops a second download of the same record; such a call
                // returns false, so its dialog closes without playing.
                if (!record.isDownloading()) {
                    record.setDownloading(true);
                    URL url = new URL(record.getConvertedRemotePath());
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    InputStream input = new BufferedInputStream(url.openStream());
                    // The file name is the current milliseconds followed by a random number from 0
                    // to 999, placed in the voice directory.
                    String localPath = BuildInfo.dirVoice()
                            + "/"
                            + System.currentTimeMillis()
                            + random
                            .nextInt(1000);
                    OutputStream output = new FileOutputStream(
                            localPath);
                    // Copies the response in 1024-byte chunks until read returns -1.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                    output.close();
                    input.close();
                    record.setFilePath(localPath);
                    // Saving the record with its local path lets later touches play the file
                    // without downloading it again.
                    getDatabaseHelper().saveSoundRecord(record,true);
                    record.setDownloading(false);
                    return true;
                }
            } catch (IOException e) {
                record.setDownloading(false);
                SLog.e("Something has went wrong.",e);
            }
            return false;
        }

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(ZoomedSensorGraphs.this);
            pd.setMessage(getString(R.string.retriving_file));
            pd.show();
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is closed and the clip played only for a task that was not cancelled and
            // whose download succeeded.
            if (!isCancelled()) {
                pd.dismiss();
                if(result)
                    playRecord(record);
            }
        }
        @Override
        protected void onCancelled() {
            // A task superseded by a touch on another record closes its own dialog.
            pd.dismiss();
        }
    }
	

}
