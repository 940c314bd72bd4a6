/*
 * Lets the user set the sleep and wake date-times, the rating and the note of one sleep entry, and
 * writes them through the HoursProvider content provider. onCreate loads the entry into a Record,
 * copies its times into the two Calendars and wires the pickers and buttons. Each picker change
 * edits one Calendar in place and calls refreshTimes, which copies both Calendars back into the
 * Record and redraws the screen. save runs refreshTimes once more and stores the entry only when
 * the wake time follows the sleep time: it inserts when no URI was given and updates that URI
 * otherwise.
 */
package com.quavoto.sleepbot.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Record;
import com.quavoto.sleepbot.utils.Functions;

import java.util.Calendar;

/**
 * Edits the sleep entry that an ACTION_EDIT URI names, or makes a new one for ACTION_INSERT, which
 * is stored only on save. Unknown actions and missing entries finish the activity at once.
 */
public class EntryEditActivity extends BaseSimpleActivity {

	/**
	 * Set only for ACTION_EDIT. Null means a new entry: save then inserts instead of updating, and
	 * the graphs row stays hidden.
	 */
	private Uri mUri;
	private Record record;
	/**
	 * These Calendars hold the times being edited. The pickers change them in place, and the
	 * Record only sees the new values once refreshTimes copies them over.
	 */
	private final Calendar sleep = Calendar.getInstance();
	private final Calendar awake = Calendar.getInstance();

	private TextView duration, sleepDate, sleepTime, awakeDate, awakeTime, errorBody;
	private View errorLine;
	private RatingBar rating;
	private EditText note;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_editor);

		duration = (TextView) findViewById(R.id.editor_duration);
		sleepDate = (TextView) findViewById(R.id.sleepdateDisplay);
		sleepTime = (TextView) findViewById(R.id.sleep_time_Display);
		awakeDate = (TextView) findViewById(R.id.awakedateDisplay);
		awakeTime = (TextView) findViewById(R.id.awake_time_Display);
		rating = (RatingBar) findViewById(R.id.save_sleep_rating_bar);
		note = (EditText) findViewById(R.id.note);
		errorLine = findViewById(R.id.error_message_line);
		errorBody = (TextView) findViewById(R.id.error_message_body);

		String action = getIntent().getAction();
		if (Intent.ACTION_EDIT.equals(action)) {
			mUri = getIntent().getData();
			Cursor cursor = getContentResolver().query(mUri, HoursProvider.HoursColumn.PROJECTION, null, null, null);
			// A URI that matches no row leaves the cursor empty, so the screen closes before
			// anything is shown.
			if (!cursor.moveToFirst()) {
				cursor.close();
				finish();
				return;
			}
			record = new Record(this, cursor);
			cursor.close();
		} else if (Intent.ACTION_INSERT.equals(action)) {
			// A new entry ends now and lasts the optimal hours until the user changes it.
			long now = System.currentTimeMillis();
			// Example: with 8 optimal hours, the sleep time is set 28,800,000 ms before now.
			record = new Record(this, now - (long) (Preferences.getOptimalHour(this) * 3600000L), now);
			((TextView) findViewById(R.id.header)).setText(R.string.add_data);
			// There is no stored row to delete until the new entry is saved.
			findViewById(R.id.delete).setVisibility(View.GONE);
		} else {
			finish();
			return;
		}
		// The Calendars start from the Record's times so that each picker opens on the current
		// value.
		sleep.setTimeInMillis(record.get_sleep_time());
		awake.setTimeInMillis(record.get_awake_time());
		rating.setRating(record.getRating());
		note.setText(record.getNote());
		// Movement and sound graphs exist only for a stored entry that recorded them.
		findViewById(R.id.graphs).setVisibility(mUri != null && (record.hasMovement() || record.hasVoice())
				? View.VISIBLE : View.GONE);

		// The date and time listeners for the same end share one Calendar, so a date pick keeps
		// the chosen time, and a time pick keeps the chosen date.
		sleepDate.setOnClickListener(new DateClick(sleep));
		awakeDate.setOnClickListener(new DateClick(awake));
		sleepTime.setOnClickListener(new TimeClick(sleep));
		awakeTime.setOnClickListener(new TimeClick(awake));
		findViewById(R.id.share_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Functions.share_text(EntryEditActivity.this, getString(R.string.share_entry_title), record.toString(),
						getString(R.string.share_entry_title));
			}
		});
		findViewById(R.id.graphs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZoomedSensorGraphs.startActivity(EntryEditActivity.this, mUri);
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Functions.showDeleteConfirmation(mUri, EntryEditActivity.this);
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		// The first refresh fills every time field before the user touches anything.
		refreshTimes();
	}

	/**
	 * Shows the chosen times and their duration; a wake time that is not after the sleep time shows
	 * the error line instead, and returns false.
	 */
	private boolean refreshTimes() {
		// The Record is updated first because the text getters below format the Record's times,
		// not the Calendars.
		record.setSleepTime(sleep.getTimeInMillis());
		record.setAwakeTime(awake.getTimeInMillis());
		sleepDate.setText(record.get_sleep_formatted());
		sleepTime.setText(record.get_sleep_text());
		awakeDate.setText(record.get_awake_formatted());
		awakeTime.setText(record.get_awake_text());
		// Equal times count as invalid. Example: sleep at 23:00 on the 1st and wake at 07:00 on
		// the 1st is an error until the wake date moves to the 2nd.
		boolean valid = record.get_awake_time() > record.get_sleep_time();
		duration.setText(valid ? record.getDuration_text() : "");
		errorBody.setText(valid ? "" : getString(R.string.error_invalid_time));
		errorLine.setVisibility(valid ? View.GONE : View.VISIBLE);
		return valid;
	}

	private void save() {
		// Refreshing again makes an invalid pair keep the screen open with the error shown, and
		// nothing is stored.
		if (!refreshTimes())
			return;
		ContentValues values = new ContentValues();
		values.put(HoursProvider.HoursColumn.SLEEP, record.get_sleep_time());
		values.put(HoursProvider.HoursColumn.AWAKE, record.get_awake_time());
		values.put(HoursProvider.HoursColumn.NOTE, note.getText().toString());
		// Partial stars are dropped, so 3.5 is stored as 3.
		values.put(HoursProvider.HoursColumn.RATING, (int) rating.getRating());
		if (mUri == null)
			getContentResolver().insert(HoursProvider.CONTENT_URI, values);
		else
			getContentResolver().update(mUri, values, null, null);
		// RESULT_OK is set only after a store. Cancel leaves the default result.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Changes only the year, month and day of its Calendar. Hour, minute and seconds stay as they
	 * were.
	 */
	private class DateClick implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
		private final Calendar time;

		DateClick(Calendar time) {
			this.time = time;
		}

		@Override
		public void onClick(View v) {
			new DatePickerDialog(EntryEditActivity.this, this, time.get(Calendar.YEAR), time.get(Calendar.MONTH),
					time.get(Calendar.DAY_OF_MONTH)).show();
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			time.set(year, month, day);
			refreshTimes();
		}
	}

	/**
	 * Changes only the hour and minute of its Calendar. The date stays, and seconds and
	 * milliseconds keep their loaded values.
	 */
	private class TimeClick implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
		private final Calendar time;

		TimeClick(Calendar time) {
			this.time = time;
		}

		@Override
		public void onClick(View v) {
			// The dialog shows 12- or 24-hour format according to the user's preference.
			new TimePickerDialog(EntryEditActivity.this, this, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
					Preferences.getUse24(EntryEditActivity.this)).show();
		}

		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			time.set(Calendar.HOUR_OF_DAY, hour);
			time.set(Calendar.MINUTE, minute);
			refreshTimes();
		}
	}
}
