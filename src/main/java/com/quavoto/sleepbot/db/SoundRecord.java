package com.quavoto.sleepbot.db;

import android.text.format.DateUtils;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.j256.ormlite.field.DatabaseField;
import com.quavoto.sleepbot.cloud.Uploader;
import com.quavoto.sleepbot.utils.SLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundRecord extends AccelRecord {
	@DatabaseField private String filePath;
	@DatabaseField private String remotePath;
		
	@DatabaseField private Long fileEnd;
	
	private int graphStart = -1;
	private int graphEnd = -1;
	
	// State flag for downloading
	private boolean downloading = false;
	
	public SoundRecord(long startTime) {
		super(startTime);
		setInterval(DefaultInterval);
	}

	public SoundRecord() {
		setInterval(DefaultInterval);
	}
	
	// To help with figuring out boundaries between recordings
	public long getFileEnd(){
		// A null or 0 fileEnd falls back to the record's end time.
		return (fileEnd == null || fileEnd == 0) ? getEndTime() : fileEnd;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getFilePath() {
		return filePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}
	
	public String getRemotePath() {
		return remotePath;
	}
	
	// Turns "bucket:key" into an S3 URL
	public String getConvertedRemotePath() {
		if (remotePath == null) {
			return null;
		}
		
		// The path is split at the first colon, so the key may contain more colons. "b:x/y.3gp"
		// maps to bucket b and key x/y.3gp.
		int colon = remotePath.indexOf(':');
		if (colon == -1) {
			return null;
		}
		
		return "https://s3.amazonaws.com/" + remotePath.substring(0, colon) + "/" + remotePath.substring(colon+1);
	}
	
	@Override
	public String toString() {
		return super.toString() + " path: " + filePath + "remote path: " + remotePath; 
	}
	
	// Largest sample amplitude
	@Override
	public int getMax() {
		// 32767 is the largest 16-bit sample value.
		return Short.MAX_VALUE;
	}
	
	@Override
	public JSONObject toJSONObject() throws UnsupportedOperationException {
		// Sound records are serialized only through ListToJSON.
		throw new UnsupportedOperationException();
	}
	
	// has the dual effect of converting and uploading all the files to the cloud
	// we need the address of those files to be retrieved post-upload
	public static void ListToJSON(List<SoundRecord> records, Uploader uploader,  DatabaseHelper dbHelper, boolean provideLocalPath, JsonGenerator generator) 
	throws JsonGenerationException, IOException, JSONException {

		// records must be non-empty, or start and finish keep their MAX/MIN seeds.
		JSONArray files = new JSONArray();
		// get the ends and starts of the record series
		// assume that the series are still correct
		long start = Long.MAX_VALUE;
		long finish = Long.MIN_VALUE;
		
		for (SoundRecord record: records){
			record.bindValuesFromData();
			
			// find the beginning of sound records
			if (record.getStartTime() < start) {
				start = record.getStartTime();
			}
			
			// find the end of sound records
			if (finish < record.getEndTime()) {
				finish = record.getEndTime();
			}
		}

        // scale down if the values are implausibly large
        if (start > System.currentTimeMillis() * 2) {
            start /= DateUtils.SECOND_IN_MILLIS;
        }
        if (finish > System.currentTimeMillis() * 2) {
            finish /= DateUtils.SECOND_IN_MILLIS;
        }

		// sampling interval
		int interval = getInterval(finish-start);
		// total length of data points = data
		int length = Math.round((finish-start)/interval) + 1;
		double data[] = new double[length];
		
		for (SoundRecord record: records){
			ArrayList<Long> times = record.getTimes();
			ArrayList<Integer> values = record.getValues();
			
			int count = times.size();
			for (int i=0; i<count; i++) {
				// create a distributed dataset
				try{
				// Samples that fall into the same slot overwrite each other. Indexes past the end
				// are dropped, and a failing sample is logged and skipped.
				int index = (int) ((times.get(i) - start)/ interval);
				double value = record.normalize(values.get(i));
				if (index < length){
					data[index] = value;
				}
				} catch (Exception e) {
					SLog.e("Times {} , Start {}, Interval {}.", times.get(i), start, interval);
				}
			}
			
			if (record.filePath != null) {		
				// If we don't have any remote path yet, upload the file
				if (uploader != null 
						&& (record.remotePath == null || record.remotePath.length() == 0)
						&& !provideLocalPath) {
					// The upload runs only once per file. The remote path is saved so later
					// exports reuse it.
					record.remotePath = Uploader.upload(uploader, new File(record.filePath));				
					dbHelper.saveSoundRecord(record, true);
				}

				JSONObject fileJSON = new JSONObject();
			    fileJSON.put("start", record.getStartTime()/DateUtils.SECOND_IN_MILLIS);
			    // need the full 0-data range
			    fileJSON.put("end", record.getFileEnd()/DateUtils.SECOND_IN_MILLIS);
				fileJSON.put("path", record.remotePath);
				if (provideLocalPath){
				    fileJSON.put("localPath", record.filePath);
				}				
				files.put(fileJSON);
			} 		
		}
		
		// send out sound file array and collected data
	    generator.writeObjectFieldStart("value");
	    // start and interval are written in seconds. Integer division turns an interval under 1000
	    // ms into 0.
	    generator.writeNumberField("start", start/DateUtils.SECOND_IN_MILLIS);
	    generator.writeNumberField("interval", interval/1000);
	    generator.writeFieldName("files");
	    // files is already serialized JSON, so it is written raw.
	    generator.writeRawValue(files.toString());
	    // start writing the data array
	    generator.writeArrayFieldStart("data");
	    for (int i=0; i<data.length; i++) {
	    	generator.writeNumber(data[i]);
	    }
	    // end the data array
	    generator.writeEndArray();
	    // end the value object
	    generator.writeEndObject();		
	}
	
	// has the dual effect of converting and uploading all the files to the cloud
	// we need the address of those files to be retrieved post-upload
	public static JSONObject ListToJSON(List<SoundRecord> records, Uploader uploader,  DatabaseHelper dbHelper, boolean provideLocalPath) 
	throws JSONException {
		JSONObject result = new JSONObject();

		JSONArray data = new JSONArray();		
		JSONArray files = new JSONArray();
		// get the ends and starts of the record series
		// assume that the series are still correct
		long start = Long.MAX_VALUE;
		long finish = Long.MIN_VALUE;
		
		for (SoundRecord record: records){
			record.bindValuesFromData();
			
			// find the beginning of sound records
			if (record.getStartTime() < start) {
				start = record.getStartTime();
			}
			
			// find the end of sound records
			if (finish < record.getEndTime()) {
				finish = record.getEndTime();
			}
		}
		
		// sampling interval
		int interval = getInterval(finish-start);
		// total length of data points = data
		
		int index = 0;
		// Both ends are included here as well. The array is zero-filled before samples overwrite
		// their slots.
		for (long time = start; time <= finish; time += interval) {
			data.put(index++,0);
		}
		
		for (SoundRecord record: records){
			ArrayList<Long> times = record.getTimes();
			ArrayList<Integer> values = record.getValues();
			
			int count = times.size();
			for (int i=0; i<count; i++) {
				// create a distributed dataset
				index = (int) ((times.get(i) - start)/ interval);
				double value = record.normalize(values.get(i));
				data.put(index, value);
			}
			
			if (record.filePath != null) {		
				// If we don't have any remote path yet, upload the file
				if (uploader != null 
						&& (record.remotePath == null || record.remotePath.length() == 0)
						&& !provideLocalPath) {
					record.remotePath = Uploader.upload(uploader, new File(record.filePath));				
					dbHelper.saveSoundRecord(record, true);
				}

				JSONObject fileJSON = new JSONObject();
			    fileJSON.put("start", record.getStartTime()/DateUtils.SECOND_IN_MILLIS);
			    // need the full 0-data range
			    fileJSON.put("end", record.getFileEnd()/DateUtils.SECOND_IN_MILLIS);
				fileJSON.put("path", record.remotePath);
				if (provideLocalPath){
				    fileJSON.put("localPath", record.filePath);
				}				
				files.put(fileJSON);
			} 		
		}
		
		result.put("data", data);
		result.put("files", files);
		result.put("start", start/DateUtils.SECOND_IN_MILLIS);
		result.put("interval", interval/1000);
		
		return result;
	}

	/**
	 * The input must have the shape ListToJSON writes. The data points are split into consecutive
	 * index ranges, one per file, and any points left over go into one final record.
	 */
	public static void JSONToList(JSONObject object, DatabaseHelper dbHelper, long token) throws JSONException{
		JSONArray files = object.getJSONArray("files");
		JSONArray data = object.getJSONArray("data");
		
		long start = object.getLong("start");
		int interval = object.getInt("interval");
		
		int filesCount = files.length();
		int dataCount = data.length();
		
		if (filesCount == 0) {
			// no files, so just create one record saver
			SoundRecord record = new SoundRecord();
			// With no files, a single record holds points 0 to dataCount-1.
			record.setDataFromJson(data, token, start, interval, 0, dataCount-1);
			dbHelper.saveSoundRecord(record);
		} else {
			int f = 0;
			int s = 0;
			
			while (s < dataCount) {
				if (f < filesCount){
					// get a file
					JSONObject file = files.getJSONObject(f);
					// start
					file.getLong("start");
					// end
					long fileEnd = file.getLong("end");
					
					// end point = time duration
					int end = (int) Math.min(dataCount - 1, 
							Math.max(Math.ceil((fileEnd - start)/(double)interval), 0));

					SoundRecord record = new SoundRecord();
					record.setDataFromJson(data, token, start, interval, s, end);
					record.setRemotePath(file.optString("path"));
					record.setFilePath(file.optString("localPath"));
					// need to convert to millis
					record.fileEnd = fileEnd * DateUtils.SECOND_IN_MILLIS;
					dbHelper.saveSoundRecord(record);
					
					// The next range starts after this one, so ranges never overlap.
					s = end + 1;
					f++;
				} else {
					SoundRecord record = new SoundRecord();
					record.setDataFromJson(data, token, start, interval, s, dataCount-1);
					dbHelper.saveSoundRecord(record);
					
					// This record holds every remaining point.
					s = dataCount;
				}
			}
		}

	}
	
	public int getGraphStart() {
		return graphStart;
	}

	public void setGraphStart(int graphStart) {
		this.graphStart = graphStart;
	}

	public int getGraphEnd() {
		return graphEnd;
	}

	public void setGraphEnd(int graphEnd) {
		this.graphEnd = graphEnd;
	}

	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
}
