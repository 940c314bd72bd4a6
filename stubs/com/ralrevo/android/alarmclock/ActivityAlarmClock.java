/*
 * This project's replacement of the embedded alarm-clock component (its code can't be had).
 * ActivityAlarmClock lists the alarms: add one with a time picker, turn one on or off, and delete
 * one with a long press.
 */
package com.ralrevo.android.alarmclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quavoto.sleepbot.R;

import java.util.Calendar;

/**
 * Lists the stored alarms from DbAccessor in time order and rebuilds the list on each resume and
 * after every change. The add button opens a time picker set to the current time, and a picked
 * time is stored enabled and scheduled only if the insert succeeds. A row's checkbox schedules or
 * unschedules its alarm, and a long press asks before unscheduling and deleting it.
 */
public class ActivityAlarmClock extends Activity {
	private DbAccessor db;
	private ArrayAdapter<AlarmInfo> adapter;

	/** Opens this screen through its action. */
	public static Intent getAlarmIntent() {
		return new Intent("com.quavoto.sleepbot.start.ALARM");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_list);
		db = DbAccessor.shared(this);
		adapter = new ArrayAdapter<AlarmInfo>(this, R.layout.alarm_list_item) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null)
					row = getLayoutInflater().inflate(R.layout.alarm_list_item, parent, false);
				bind(row, getItem(position));
				return row;
			}
		};
		ListView list = (ListView) findViewById(R.id.alarm_list);
		list.setAdapter(adapter);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDelete(adapter.getItem(position));
				return true;
			}
		});
		findViewById(R.id.add_alarm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar now = Calendar.getInstance();
				new TimePickerDialog(ActivityAlarmClock.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						AlarmInfo info = new AlarmInfo(new AlarmTime(hourOfDay, minute, 0), true, null);
						if (db.addAlarm(info))
							AlarmClockService.schedule(ActivityAlarmClock.this, info.getAlarmId());
						refresh();
					}
				}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
						DateFormat.is24HourFormat(ActivityAlarmClock.this)).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {
		adapter.clear();
		for (AlarmInfo info : db.readAlarms())
			adapter.add(info);
	}

	private void bind(View row, final AlarmInfo info) {
		((TextView) row.findViewById(R.id.alarm_time)).setText(info.getTime().localizedString(this));
		((TextView) row.findViewById(R.id.alarm_label)).setText(info.getName() == null ? "" : info.getName());
		((TextView) row.findViewById(R.id.next_alarm)).setText(
				info.enabled() ? AlarmTime.fromMillis(info.nextFire()).timeUntilString(this) : "");
		CheckBox enabled = (CheckBox) row.findViewById(R.id.alarm_enabled);
		enabled.setOnCheckedChangeListener(null);
		enabled.setChecked(info.enabled());
		enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked)
					AlarmClockService.schedule(ActivityAlarmClock.this, info.getAlarmId());
				else
					AlarmClockService.unschedule(ActivityAlarmClock.this, info.getAlarmId());
				refresh();
			}
		});
	}

	private void confirmDelete(final AlarmInfo info) {
		new AlertDialog.Builder(this).setMessage(R.string.confirm_delete)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlarmClockService.unschedule(ActivityAlarmClock.this, info.getAlarmId());
						db.deleteAlarm(info.getAlarmId());
						refresh();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
