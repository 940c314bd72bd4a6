/*
 * Holds one accelerometer recording (start and end time, sample interval in milliseconds, and the
 * samples as a JSON string of {"t","v"} objects) as an ORMLite-mapped row. Samples come in through
 * addValue into the parallel times/values lists. bindValuesToData folds those lists into the JSON
 * string, optionally appending to a parent record's data. bindValuesFromData rebuilds the lists
 * from the JSON for display. Each record can be bound only once, in either direction. toJSONObject
 * turns the stored data into a gap-filled array of normalized values with start and interval in
 * seconds.
 */
package com.quavoto.sleepbot.db;

import android.content.Context;
import android.util.SparseArray;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.j256.ormlite.field.DatabaseField;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.CrashUtils;
import com.quavoto.sleepbot.utils.SLog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccelRecord {
	/**
	 * Sample slot length in milliseconds; every constructor except the Context one with a parent
	 * falls back to it.
	 */
	public static int DefaultInterval = 30 * 1000;
	public static double THIRTY_SECONDS = 30 * 1000;
	public static int MIN_DATA_POINTS = 10;

	/**
	 * Primary key generated by ORMLite on insert; bindValuesToData overwrites it with the parent's
	 * id when a parent is set.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField
	private Long punchToken;

	/**
	 * Milliseconds; setDataFromJson converts from seconds, and bindValuesFromData scales oversized
	 * values down by 1000.
	 */
	@DatabaseField
	private Long startTime;

	@DatabaseField
	private Long endTime;

	/**
	 * JSON array text of {"t": slot index from startTime, "v": value} objects, read and written by
	 * the bind and toServerData methods.
	 */
	@DatabaseField
	private String data;

	/**
	 * Slot length in milliseconds; t * interval + startTime gives a sample's timestamp.
	 */
	@DatabaseField
	private Integer interval;

	/**
	 * Parallel to values: index i of each list describes the same sample.
	 */
	private ArrayList<Long> times;
	private ArrayList<Integer> values;

	private int current_index;
	/**
	 * Non-null once bound; holds an exception created at bind time, so its stack trace shows where
	 * the first bind happened.
	 */
	private Exception binded = null;

	/**
	 * Earlier record whose data bindValuesToData extends; cleared by release.
	 */
	private AccelRecord parent;

	public void setInterval(Integer ms) {
		this.interval = ms;
	}

	public int getInterval() {
		return interval;
	}

	public void setStartTime(long millis) {
		this.startTime = millis;
	}

	/**
	 * start and interval arrive in seconds and are stored in milliseconds; values at indices
	 * startIndex..endIdx are renumbered from t = 0.
	 */
	public void setDataFromJson(JSONArray data, long token, long start,
			int interval, int startIndex, int endIdx) throws JSONException {
		// Example: start 1000, interval 30, startIndex 2 gives (1000 + 60) * 1000 = 1,060,000 ms.
		this.startTime = (start + startIndex * interval) * 1000L;
		this.punchToken = token;
		this.interval = interval * 1000;
		// An endIdx past the array is clamped to the last index so getInt below cannot run off the
		// end.
		if (data.length() - 1 < endIdx) {
			endIdx = data.length() - 1;
		}

		JSONArray newArr = new JSONArray();
		for (int si = startIndex; si <= endIdx; si++) {
			JSONObject now = new JSONObject();
			now.put("t", si - startIndex);
			// Maps a 0..100 value into the stored range, e.g. 80 becomes 40.0.
			now.put("v", unNormalize(data.getInt(si)));
			newArr.put(now);
		}
		this.data = newArr.toString();

		this.endTime = (start + endIdx * interval) * 1000L;
	}

	public void setEndTime(long millis) {
		this.endTime = millis;
	}

	public long getStartTime() {
		return this.startTime;
	}

	public long getEndTime() {
		return this.endTime;
	}
	
	/**
	 * Synchronized so a timestamp and its value are appended as a pair, keeping the two lists the
	 * same length.
	 */
	public synchronized void addValue(int value) {
		getTimes().add(System.currentTimeMillis());
		getValues().add(value);
		current_index++;
	}

	public int getCurrentIndex() {
		return this.current_index;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Leaves times and values null, so addValue fails on a record made this way.
	 */
	public AccelRecord() {
		setInterval(DefaultInterval);
	}

	/**
	 * With no parent, start time and punch token come from saved preferences. With a parent, the
	 * record starts now and copies its token and interval for a later merge.
	 */
	public AccelRecord(Context context, AccelRecord parent) {
		setValues(new ArrayList<Integer>());
		setTimes(new ArrayList<Long>());
		current_index = 0;
		if (parent == null) {
			startTime = Preferences.getSleepTime(context);
			setPunchToken(Preferences.getPunchToken(context));
			setInterval(DefaultInterval);
		} else {
			startTime = System.currentTimeMillis();
			this.parent = parent;
			setPunchToken(parent.getPunchToken());
			setInterval(parent.interval);
		}
	}

	public AccelRecord(long start) {
		this.startTime = start;
		setValues(new ArrayList<Integer>());
		setTimes(new ArrayList<Long>());
		current_index = 0;
		setInterval(DefaultInterval);
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Returns null, after logging, when data is not valid JSON.
	 */
	public JSONArray getDataAsJSON() {
		JSONArray res;
		try {
			res = new JSONArray(data);
		} catch (JSONException e) {
			CrashUtils.logException("Fail to make from data.", e);
			res = null;
		}
		return res;
	}

	public String getData() {
		return this.data;
	}

	public long getDuration() {
		return endTime - startTime;
	}

	/**
	 * Under two hours of duration, every stored sample becomes a point. Otherwise each run of div
	 * samples, where div is the whole hours recorded, collapses to its maximum value. Throws if
	 * already bound or if data is malformed.
	 */
	public final void bindValuesFromData() {
		if (isBinded()) {
			throw new IllegalStateException("Cannot bind data again");
		}
		setBinded(true);
		setValues(new ArrayList<Integer>());
		setTimes(new ArrayList<Long>());
		// Duration is taken before the start and end scaling below, so div uses the stored values.
		long duration = this.getDuration();
		// Number of samples merged into one point: one per hour of recording
		int div = (int) (duration / 1000 / 60 / 60);
		int localMax = Integer.MIN_VALUE;
		long localMaxT = 0;
		if (this.interval == null) {
			this.interval = DefaultInterval;
		}
		try {
			JSONArray parsed = new JSONArray(data);
			int size = parsed.length();
			// Times more than twice the present epoch milliseconds are divided by 1000 before
			// timestamps are built.
			if (startTime > System.currentTimeMillis() * 2) {
				startTime = startTime / 1000L;
			}
			if (endTime > System.currentTimeMillis() * 2) {
				endTime = endTime / 1000L;
			}
			if (div < 2) {
				if (parsed.length() > 0) {
					long t = parsed.getJSONObject(0).getInt("t");
					// Slots before the first stored t are filled with zero points so the series
					// starts at startTime.
					for (int i = 0; i < t; i++) {
						getTimes().add(startTime + this.interval * i);
						getValues().add(0);
					}
				}
				for (int i = 0; i < size; i++) {
					JSONObject current = parsed.getJSONObject(i);
					long t = current.getInt("t");
					getTimes().add(startTime + this.interval * t);
					getValues().add(current.getInt("v"));
				}
			} else {
				if (parsed.length() > 0) {
					int t = parsed.getJSONObject(0).getInt("t");
					// Leading zeros step by div, e.g. first t 12 and div 5 give zeros at slots 0,
					// 5 and 10.
					for (int i = 0, increment = 0; i < t; i += increment) {
						if (t - i > div)
							increment = div;
						else
							increment = t - i;
						getTimes().add(startTime + this.interval * i);
						getValues().add(0);
					}
				}
				// Example: 12 samples with div 5 are grouped 5, 5, 2, giving three points.
				for (int i = 0, increment = 0; i < size; i += increment) {
					if (size - i > div)
						increment = div;
					else
						increment = size - i;
					localMax = Integer.MIN_VALUE;
					for (int j = i; j < i + increment; j++) {
						JSONObject current = parsed.getJSONObject(j);
						int localValue = current.getInt("v");
						
						if (localValue > localMax) {
							localMax = localValue;
							localMaxT = current.getInt("t");
						}
					}
					// Each group is placed at the t of its maximum, not at the group's first slot.
					getTimes().add(startTime + this.interval * localMaxT);
					getValues().add(localMax);
				}
			}
		} catch (JSONException e) {
			CrashUtils.logException("Failed to make from data", e);
			throw new IllegalStateException("Invalid data found: " + e.getMessage());
		}
	}

	/**
	 * Drops the data string, sample lists and parent link; getters return null afterwards.
	 */
	public void release() {
		this.data = null;
		this.values = null;
		this.times = null;
		this.parent = null;
	}

	/**
	 * Folds the timed samples into per-slot maxima and writes them as the data JSON. When bound
	 * already, it throws (the cause shows the first bind) unless ignoreDoubleBinding is set. With
	 * null values, nothing is written but the record still counts as bound.
	 */
	public void bindValuesToData(boolean ignoreDoubleBinding) {
		if (isBinded()) {
			if (!ignoreDoubleBinding) {
				throw new IllegalStateException(binded);
			}
			return;
		}
		setBinded(true);
		if (this.getValues() != null) {
			int i;
			int interval = this.getInterval();
			int size = this.getValues().size();

			Long data_start = this.startTime;
			JSONArray array = new JSONArray();
			// Merging onto the parent's array means the new slots are counted from the parent's
			// start. The record takes the parent's start time and id. If the parent's data does
			// not parse, it is logged and the record starts from an empty array.
			if (parent != null) {
				try {
					array = new JSONArray(parent.data);
					data_start = parent.startTime;
					this.startTime = data_start;
					this.id = parent.id;
				} catch (JSONException e) {
					SLog.e("Cannot add parent data.", e);
				}
			}
			SparseArray<Integer> toBind = new SparseArray<Integer>();
			for (i = 0; i < size; i++) {
				long time = getTimes().get(i);
				time -= data_start;
				// Example: interval 30000 and samples 10000 ms and 25000 ms after data_start both
				// fall in slot 0, and the larger value is kept.
				long real_time = (int) (time / interval);
				int value = getValues().get(i);
				// The default of 0 means values of 0 or below never get a slot.
				int current_value = toBind.get((int) real_time, 0);
				if (value > current_value) {
					toBind.put((int) real_time, value);
				}
			}

			// SparseArray keeps keys sorted, so entries are appended in ascending t after any
			// parent entries.
			for (i = 0, size = toBind.size(); i < size; i++) {
				int time = toBind.keyAt(i);
				JSONObject o = new JSONObject();
				try {
					o.put("t", time);
					o.put("v", toBind.get(time));
					array.put(o);
				} catch (JSONException e) {
					CrashUtils.logException("Failed to bind data", e);
				}
			}
			this.interval = interval;
			// A record never given an end time is closed at the moment of binding.
			if (this.endTime == null) {
				this.endTime = System.currentTimeMillis();
			}
			this.data = array.toString();

		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("startTime: ");
		builder.append(this.startTime);
		builder.append(" endTime: ");
		builder.append(this.endTime);
		builder.append(" data: ");
		builder.append(this.data);
		builder.append(" interval: ");
		builder.append(this.interval);
		return builder.toString();
	}

	/**
	 * The array field is opened here but closed inside toServerData, so this order of writes must
	 * stay paired.
	 */
	public void toJSONObject(JsonGenerator output) throws IOException,
			JSONException {
		output.writeStartObject();
		output.writeNumberField("start", this.startTime / 1000);

		output.writeNumberField("interval", this.interval / 1000);
		output.writeArrayFieldStart("data");
		toServerData(output);
		output.writeEndObject();
	}

	/**
	 * Same shape as the streaming version, built in memory from the whole data array.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("start", this.startTime / 1000);

		object.put("data", toServerData(new JSONArray(this.data)));
		object.put("interval", this.interval / 1000);

		return object;
	}

	public int getMax() {
		return 50;
	}

	public double unNormalize(double v) {
		return (getMax() * v) / 100.;
	}

	/**
	 * Scales into 0..100 and truncates, e.g. 20 becomes 40.0 and 60 is capped at 100.0.
	 */
	public double normalize(double v) {
		return (int) Math.min(v / getMax() * 100, 100);
	}

	/**
	 * Ignores duration and always returns 30000.
	 */
	public static int getInterval(long duration) {
		return (int) THIRTY_SECONDS;
	}

	// Streams the stored data as a gap-filled array of normalized values.
	private void toServerData(JsonGenerator output) throws IOException {
		// A mapping factory gives the parser an ObjectMapper codec, which readValueAsTree needs.
		JsonFactory f = new MappingJsonFactory();
		JsonParser jp = f.createJsonParser(data);

		JsonToken current = jp.nextToken();
		if (current != JsonToken.START_ARRAY) {
			SLog.e("Error: root should be array.");
			throw new JsonParseException("root should be array",
					jp.getCurrentLocation());
		}
		// The slot before the first, so a first sample at t fills slots 0..t-1 with zeros.
		int lastT = -1;
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			JsonNode node = jp.readValueAsTree();
			// fields are "t" and "v"
			int currentT = node.get("t").asInt();

			// Example: entries t 0 then t 3 produce [v0, 0, 0, v3]; entries must come in ascending
			// t for array positions to match t.
			while (lastT < currentT - 1) {
				output.writeNumber(0);
				lastT++;
			}
			lastT = currentT;
			output.writeNumber(normalize(node.get("v").asDouble()));
		}
		output.writeEndArray();
	}
	/**
	 * Works for any order of entries: the array is first zero-filled up to the largest t. Each
	 * value is then written at its own index, so a later duplicate t overwrites an earlier one.
	 * Empty data yields [0].
	 */
	private JSONArray toServerData(JSONArray data) throws JSONException {
		int size = data.length();
		int maxTime = 0;
		for (int i = 0; i < size; i++) {
			JSONObject current = data.getJSONObject(i);
			int time = current.getInt("t");
			if (maxTime < time)
				maxTime = time;
		}
		JSONArray serverData = new JSONArray();
		for (int i = 0; i <= maxTime; i++) {
			serverData.put(i, 0);
		}
		for (int i = 0; i < size; i++) {
			JSONObject current = data.getJSONObject(i);
			serverData.put(current.getInt("t"),
					normalize(current.getDouble("v")));
		}

		return serverData;
	}

	public int getId() {
		return this.id;
	}

	public Long getPunchToken() {
		return punchToken;
	}

	public void setPunchToken(Long punchToken) {
		this.punchToken = punchToken;
	}

	public ArrayList<Long> getTimes() {
		return times;
	}

	public void setTimes(ArrayList<Long> times) {
		this.times = times;
	}

	public ArrayList<Integer> getValues() {
		return values;
	}

	public void setValues(ArrayList<Integer> values) {
		this.values = values;
	}

	public boolean isBinded() {
		return binded != null;
	}

	/**
	 * Creating the exception here captures the caller's stack for later reporting.
	 */
	public void setBinded(boolean binded) {
		this.binded = binded ? new IllegalStateException(
				"Data was binded here.") : null;
	}
}
