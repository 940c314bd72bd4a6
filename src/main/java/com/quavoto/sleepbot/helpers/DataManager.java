/*
 * Backs up, restores and syncs the sleep-hour rows held by HoursProvider, running on a worker
 * thread whose mode field picks the job. A backup is a JSON document of metadata, settings and
 * every row, byte-shifted and Base64-encoded into the backup directory; restore reverses that and
 * inserts the rows through the content resolver. A backup file whose first five bytes contain
 * "Date" is treated as an old CSV export: restore leaves a marker in error and shows a date-format
 * chooser, which re-reads the file as CSV on its own thread. Outcome messages are left in the
 * inherited error field, and completion is signalled by an empty message 0 on the handler. Sync
 * builds a JSON payload of rows changed since the last sync and merges server rows back by
 * creation time.
 */
package com.quavoto.sleepbot.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.SettingAdvancedActivity;
import com.quavoto.sleepbot.SleepBot;
import com.quavoto.sleepbot.cloud.SleepBotSessionStore;
import com.quavoto.sleepbot.db.DBHelper;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.utils.DayLightFix;
import com.quavoto.sleepbot.helpers.utils.Base64;
import com.quavoto.sleepbot.helpers.utils.Utilities;
import com.quavoto.sleepbot.models.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager extends Exporter implements Runnable {

	static final String TAG = Utilities.getTag(DataManager.class);

	/**
	 * Job codes read from the MODE spec and checked in run(); MODE_RESTORE_ALL both empties the
	 * table and restores.
	 */
	public static final int MODE_INVALID = 0;
	public static final int MODE_BACKUP_ALL = 1;
	public static final int MODE_RESTORE_ALL = 2;
	public static final int MODE_RESTORE_INCREMENT = 3;
	public static final int MODE_RESTORE_EXPORT = 4;

	/**
	 * Keys of the specs map given to the constructor; MODE holds an integer as text and FILE holds
	 * a path.
	 */
	public static final String MODE = "mode";
	public static final String FILE = "file_name";
	/**
	 * Indices into softwareMode, passed to getSyncExport; only SOFTWARE_MODE_LOCAL also sends the
	 * local settings.
	 */
	public static final int SOFTWARE_MODE_LOCAL = 1;
	public static final int SOFTWARE_MODE_SERVER = 2;
	public static final int SOFTWARE_MODE_IGNORE = 3;
	/**
	 * Entry 0 is the JSON key and entries 1 to 3 are its values, so a software mode number picks
	 * the word sent under that key.
	 */
	private static final String[] softwareMode = new String[] { "updateSettings", "useLocal", "useServer", "ignore" };
	/**
	 * Selects the work run() does; the file chooser switches it to MODE_RESTORE_EXPORT before
	 * starting the thread.
	 */
	int mode;
	private Handler mHandler;
	/**
	 * Stored in error while the user still has to pick a date format; run() checks for it so that
	 * it holds back its completion message.
	 */
	private static final String doOldExport = "DO_OLD_EXPORT";
	/**
	 * JSON keys shared by the backup and sync documents; restoreFromBackup reads dbVersion and
	 * hourEntries back under the same names.
	 */
	private static final String hoursEntries = "hourEntries";
	private static final String softwareSettings = "softwareSettings";
	private static final String timeDelay = "punchDelay";
	private static final String optimalHour = "optimalAmount";
	private static final String usageCount = "usageCount";

	private static final String dateFormat = "dateFormat";
	private static final String timeFormat = "timeFormat";
	private static final String timezone = "timezoneId";
	private static final String createTime = "createTime";
	private static final String softwareBuildTime = "softwareBuildTime";
	private static final String softwareVersion = "softwareVersion";
	private static final String debtRange = "debtRange";
	private static final String dbVersion = "dbVersion";
	private static final String category = "category";
	private static final String categoryStart = "categoryStart";
	private static final String last_sync = "last_sync";
	private static final String device_model = "device_model";
	private static final String platform = "platform";
	private static final String systemCharset = "systemCharset";
	private static final String extras = "extras";
	private static final String lastReset = "lastReset";
	/**
	 * Built once by the constructor and shown by restore() when the backup file turns out to be an
	 * old CSV export.
	 */
	private AlertDialog.Builder export_detected;
	/**
	 * Index into the date format value array, set by the chooser and passed to restoreFromExport
	 * when run() handles an export.
	 */
	public int which;

	/**
	 * Integer.parseInt throws NumberFormatException if the MODE spec is missing or not a number.
	 * The chooser built here gets no progress dialog and receives the FILE spec, so when a file
	 * name was given it restores on its own thread.
	 */
	public DataManager(Activity activity, Map<String, String> specs, Handler handler) {
		super(activity, "");
		mHandler = handler;
		mode = Integer.parseInt(specs.get(MODE));
		if (mode == MODE_RESTORE_EXPORT) {
			f = new File(specs.get(FILE));
		}
		export_detected = getDateFormatChooser(activity, mHandler, specs.get(FILE), this, null);
	}

	/**
	 * Builds a two-step dialog: a notice with a Next button, then a single-choice list of date
	 * formats. With a file, picking a format restores the manager's file at once. Without one, the
	 * choice is kept and the user then picks a file from the export directory, which starts the
	 * manager as a thread. In that branch the activity must be a SettingAdvancedActivity, since
	 * its canBack flag is set.
	 */
	public static AlertDialog.Builder getDateFormatChooser(final Activity activity, final Handler mHandler,
			final String file, final DataManager mgr, final ProgressDialog pd) {
		CharSequence[] dateFormats = activity.getResources().getTextArray(R.array.date_entrie_values);
		final CharSequence[] dateFormatText = activity.getResources().getTextArray(R.array.date_entries);
		// Preselects the format stored in preferences; if none matches, the first entry stays
		// selected, and if several match, the last one wins.
		int current_dateFormat = 0;
		CharSequence current = Preferences.getDateFormat(activity);
		for (int i = 0; i < dateFormats.length; i++) {
			if (dateFormats[i].toString().equals(current)) {
				current_dateFormat = i;
			}
		}
		final int foundCurrent = current_dateFormat;
		return new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.restore_old_file_title))
				.setMessage(activity.getString(R.string.restore_old_file_body))
				.setPositiveButton(activity.getString(R.string.next), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.restore_old_file_title))
								.setSingleChoiceItems(dateFormatText, foundCurrent,
										new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int whichDate) {

												if (file != null) {
													new Thread(new Runnable() {
														public void run() {
															// whichDate indexes the date value array;
															// restoreFromExport clamps it to the last entry when
															// it is out of range. The manager's file is the export
															// it was built for, or the backup found to be one.
															mgr.restoreFromExport(mgr.f, whichDate);
															mHandler.sendEmptyMessage(0);
														}
													}).start();

												}

												else {

													boolean hasExport = true;
													// Kept in which because the thread started later
													// reaches restoreFromExport(f, which) through run().
													mgr.which = whichDate;
													File folder = new File(SleepBot.getExportDir() + "/");
													File[] listOfFiles;
													String[] f_names = null;
													try {
														// listFiles returns null when the folder is missing
														// or unreadable; that case and an empty folder both
														// fall to the catch below, which leads to the
														// no-file message.
														listOfFiles = folder.listFiles();
														if (listOfFiles == null || listOfFiles.length == 0) {
															throw new FileNotFoundException();
														}
														ArrayList<String> temp_f_names = new ArrayList<String>();
														for (int i = 0; i < listOfFiles.length; i++) {
															// Subfolders are left out of the list.
															if (listOfFiles[i].isFile()) {
																temp_f_names.add(listOfFiles[i].getName());
															}
														}
														f_names = new String[temp_f_names.size()];
														temp_f_names.toArray(f_names);
													} catch (Exception e) {
														hasExport = false;
														e.printStackTrace();
														Log.i(TAG, "\tdoes not have export");
													}

													final String[] names = f_names;
													AlertDialog.Builder dialog1 = new AlertDialog.Builder(activity)
															.setTitle(activity
																	.getString(R.string.restore_choose_file_title));

													if (hasExport) {
														dialog1.setItems(f_names, new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int which) {
																// The mode is set before the thread starts so that
																// run() takes the export branch.
																mgr.mode = MODE_RESTORE_EXPORT;
																mgr.f = new File(SleepBot.getExportDir() + "/"
																		+ names[which]);
																// Back navigation is blocked on the activity while
																// the restore runs; the Cancel button below sets it
																// back.
																new Thread(mgr).start();
																((SettingAdvancedActivity) activity).canBack = false;
																if (pd != null) {
																	pd.show();
																}
																dialog.dismiss();
															}
														});
													}

													else {
														dialog1.setMessage(activity
																.getString(R.string.restore_no_export_file_found));
													}

													// Cancel lets the user leave the activity again
													// without restoring anything.
													dialog1.setNegativeButton(activity.getString(R.string.cancel),
															new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int which) {
																	((SettingAdvancedActivity) activity).canBack = true;
																	dialog.dismiss();
																}
															}).show();

												}
												// Closes the format list in both branches once the
												// choice is handled.
												dialog.dismiss();
											}
										}).show();
					}

				});

	}

	/**
	 * Order matters for MODE_RESTORE_ALL: the table is emptied before restore() refills it. Each
	 * branch leaves its message for the user in error.
	 */
	public void run() {
		if (mode == MODE_RESTORE_ALL) {
			clear_database("alexmorgan");
		}
		if (mode == MODE_RESTORE_EXPORT) {
			restoreFromExport(f, which);
		}
		if (mode == MODE_BACKUP_ALL) {
			backup();
		}
		if (mode == MODE_RESTORE_INCREMENT || mode == MODE_RESTORE_ALL) {
			restore();
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (error == null || !error.equals(doOldExport)) { // if not waiting for
															// the user to
															// choose between
															// date formats
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Serialises every row and setting with getJSONexport and writes them through backupToFile. It
	 * returns true in every case; the outcome is read from error, which is replaced by the done
	 * message only when the write succeeded.
	 */
	public boolean backup() {
		boolean isSuccess = true;

		try {
			if (backupToFile(SleepBot.getBackupDir(), getJSONexport(activity).toString())) {
				error = activity.getString(R.string.backup_done) + "\n" + SleepBot.getBackupDir();
			}

		} catch (Exception e) {
			Log.i(TAG, e.getMessage());
		}
		return isSuccess;
	}

	/**
	 * Reads the default backup file whole, then uses its first bytes to choose between the old CSV
	 * export path and the encoded JSON path. It sets f to that file, which the date-format chooser
	 * later reuses.
	 */
	private boolean restore() {
		boolean isSuccess = true;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // storage
																						// readable
			f = new File(SleepBot.getBackupDefaultFile());
			try {
				FileInputStream fin = new FileInputStream(f);
				byte[] in = new byte[fin.available()];

				fin.read(in);
				fin.close();

				// An encoded file is Base64 text, while a CSV export begins with its header row,
				// so "Date" in the first five bytes marks the old format. Files of 20 bytes or
				// fewer always take the JSON path.
				if (in.length > 20 && (new String(in, 0, 20).substring(0, 5).contains("Date"))) { // has
																									// old
																									// format
																									// headers
					isSuccess = false;
					// Leaves the marker so run() sends no completion message; the chooser's thread
					// sends it after importing.
					error = doOldExport;

					// Runs on the worker thread started for MODE_RESTORE_INCREMENT; the dialog
					// is shown on the handler's thread, as a dialog needs a looper.
					mHandler.post(new Runnable() {
						public void run() {
							export_detected.show();
						}
					});

				}

				else { // is new file
					// Reverses the encoding done by backupToFile: Base64-decode, then undo the
					// byte shift.
					String decoded = deObfuscate(in);
					Log.i(TAG, decoded);
					JSONObject parsed = new JSONObject(decoded);

					// May throw DatabaseMismatchException for a newer dbVersion, which is handled
					// below.
					restoreFromBackup(parsed);
				}
			} catch (FileNotFoundException e) {
				error = activity.getString(R.string.error_restore_file_not_found);
				isSuccess = false;
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				error = activity.getString(R.string.error_restore_file_malformatted);
				isSuccess = false;
				Log.e(TAG, e.getMessage());
			} catch (JSONException e) {
				error = activity.getString(R.string.error_restore_file_malformatted);
				isSuccess = false;
				Log.e(TAG, e.getMessage());
				Log.e(TAG, "Cause: JSONException");
			} catch (StringIndexOutOfBoundsException e) {
				error = activity.getString(R.string.error_restore_file_malformatted);
				isSuccess = false;
				Log.e(TAG, "Restore File Header Malformatted.");
			} catch (DatabaseMismatchException e) {
				error = activity.getString(R.string.error_export_db_is_too_new);
				isSuccess = false;
				Log.e(TAG, "Given database is too new");
			}

		} else {
			error = activity.getString(R.string.error_file_sd_missing);

			isSuccess = false;
			Log.e(TAG, "SD card mount error");
		}
		return isSuccess;
	}

	public final static String FORMAT_MYSQL = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Imports a CSV export line by line and inserts one row per line through the content resolver.
	 * Each line gives the day (field 1), the wake time (field 3), the hours slept (field 4) and
	 * the note (everything after the fourth comma, commas included); field 2 is skipped.
	 */
	public void restoreFromExport(File f, int which) {

		String day, awake, note, hour;

		CharSequence[] format_string = activity.getResources().getTextArray(R.array.date_entrie_values);
		// An out-of-range index is clamped to the last format instead of failing.
		if (which >= format_string.length) {
			which = format_string.length - 1;
		}
		// The pattern has no separator between date and time because the day and wake strings are
		// joined directly before parsing.
		SimpleDateFormat format = new SimpleDateFormat(format_string[which] + "HH:mm");
		Log.i(TAG, "Start restoring from " + f.toString() + "using " + which + " - " + format_string[which] + "HH:mm");
		long awake_time, sleep_time;

		String reader;

		int temp, temp2;

		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(f));
			// Skips the header row.
			in.readLine();
			while ((reader = in.readLine()) != null) {
				Log.i(TAG, "read : " + reader);
				temp = reader.indexOf(',');
				day = reader.substring(0, temp);
				temp2 = reader.indexOf(',', temp + 1);
				temp = reader.indexOf(',', temp2 + 1);
				awake = reader.substring(temp2 + 1, temp);

				temp2 = reader.indexOf(',', temp + 1);
				hour = reader.substring(temp + 1, temp2);
				awake_time = format.parse(day + awake).getTime();

				// The sleep start is derived by subtracting the hours as milliseconds; for
				// example, an hours field of 7.5 moves it back 7.5 × 3,600,000 = 27,000,000 ms.
				sleep_time = (long) (awake_time - Double.parseDouble(hour) * (60 * 60 * 1000));
				note = "";
				// A line that ends right after the fourth comma gets an empty note.
				if (temp2 + 1 < reader.length()) {
					note = reader.substring(temp2 + 1);
				}

				ContentValues values = new ContentValues();
				values.put("sleep", sleep_time);
				values.put("awake", awake_time);
				values.put("note", note);
				activity.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
			}
			in.close();

		} catch (Exception e) {
			// Any bad line (a missing comma, an unparsable date or number) ends the import at that
			// line; rows already inserted stay.
			e.printStackTrace();
			try {
				if (in != null)
					in.close();
			} catch (IOException closeError) {
			}
		}
	}

	/**
	 * Inserts each entry of a decoded backup, using the provider's own column names as keys, so
	 * unknown keys in the backup are ignored and missing ones are left out. A failure on one
	 * column drops just that column, while a failure on a whole entry counts towards num_fail. The
	 * result goes into error as "restored/total" followed by the closing text.
	 */
	private void restoreFromBackup(JSONObject parsed) throws JSONException, DatabaseMismatchException {

		int num_fail = 0;
		int dbversion = (Integer) parsed.get(dbVersion);
		Log.i(TAG, "Restoring from dbversion " + dbversion);

		// getJSONexport writes dbVersion 15; anything newer is refused before any row is inserted.
		if (dbversion > 15) {
			throw new DatabaseMismatchException();
		}

		JSONArray entries = parsed.getJSONArray(hoursEntries);
		int length = entries.length();
		JSONObject entry;

		// Queried only to learn the column names; the cursor is closed right after.
		Cursor cur = activity.managedQuery(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null,
				null);
		String[] names = cur.getColumnNames();
		Uri table = HoursProvider.CONTENT_URI;
		cur.close();
		ContentResolver cr = activity.getContentResolver();
		ContentValues values;
		for (int i = 0; i < length; i++) {

			try {
				entry = (JSONObject) entries.get(i);
				values = new ContentValues();
				for (int j = 0; j < names.length; j++) {
					try {
						// Before version 15 the four time columns are read as numbers and
						// corrected with DayLightFix; from 15 on they take the string path like
						// every other column.
						if ((names[j].equals("awake") || names[j].equals("sleep")
								|| names[j].equals("modifiedDate") || names[j].equals("createdDate"))
								&& dbversion < 15) { // time columns of pre-15 backups need correction
							values.put(names[j], DayLightFix.getCorrectedUTC1011(entry.getLong(names[j])));
						}
						else{
							// getEntries writes every value as a string, so a non-string value
							// throws here and that column is left out.
							String data = (String) entry.get(names[j]);
							// _id is never copied, so the provider assigns new ids; with
							// MODE_RESTORE_INCREMENT existing rows stay beside the restored ones,
							// while MODE_RESTORE_ALL has emptied the table first.
							if (!names[j].equals("_id")) {
								values.put(names[j], data);
							}
						}

					} catch (Exception e) {

					}

				}
				cr.insert(table, values);

			}

			catch (Exception e) {
				num_fail++;

			}

		}
		error = String.valueOf(length - num_fail) + "/" + length + " " + activity.getString(R.string.restore_suc_end);
		// Runs even when some entries failed.
		Preferences.setResetTime(activity, SleepBot.getToday_UTCtime());
	}


	/**
	 * Merges server rows into the provider. Each row's times arrive as MySQL-format GMT strings
	 * and its length in seconds. A row is matched to a local one by created time within one
	 * second, then updated if found and inserted otherwise. Any parse error or missing field is
	 * thrown to the caller and stops the remaining rows.
	 */
	public static void restoreFromSync(Activity context, JSONArray data) throws Exception{
		int id = SleepBotSessionStore.getCurrentID(context);

		SimpleDateFormat gmtFormat = new SimpleDateFormat(FORMAT_MYSQL);
		// Parsing in GMT maps the server strings to UTC milliseconds whatever the device zone is.
		gmtFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
			int num_v = data.length();
			JSONObject temp; 
			int duration, deleted, offset, rating;
			long awake, sleep, modified, created;
			String note;
			for (int i = 0; i < num_v; i++) {
				temp = data.getJSONObject(i);
				duration = temp.getInt("duration");
				awake = gmtFormat.parse(temp.getString("end")).getTime();
				// duration is in seconds; for example, 28,800 puts sleep 28,800,000 ms (8 hours)
				// before awake.
				sleep = awake - (duration*1000);
				modified = gmtFormat.parse(temp.getString("modified")).getTime();
				created = gmtFormat.parse(temp.getString("created")).getTime();

				// Missing note, rating and utc_offset default to "", -1 and 0.
				if (temp.isNull("note")) note = "";
				else note = temp.getString("note");

				if(temp.isNull("rating")) rating = -1; 
				else rating = temp.getInt("rating");

				if (temp.isNull("utc_offset")) offset = 0;
				else offset = temp.getInt("utc_offset");
				deleted = temp.getInt("deleted");

				// Looks for a row created between created and created + 1000 ms, both ends
				// included, because the server strings carry whole seconds while local times may
				// hold milliseconds.
				Cursor c = context.managedQuery(
						HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
						"GET_ALL" + "createdDate"
						+ " BETWEEN " + (created) + " AND " + (created+1000), null,
						null);

				ContentValues values = new ContentValues();
				values.put("user", id);
				values.put("awake", awake);
				values.put("sleep", sleep);
				values.put("createdDate", created);
				values.put("modifiedDate", modified);
				values.put("note", note);
				values.put("utc_offset", offset);
				values.put("rating", rating);
				Log.i(TAG, "Got Date: "+awake +" from " + temp.getString("end"));

				if (!c.moveToFirst()) { //not Found.
					context.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
				}

				else { //found repeat.
					// The deleted flag is written only on update; new rows are inserted without
					// it.
					values.put("deleted", deleted);
					c.moveToFirst();
					// Column 0 of the projection is used as the row id in the update URI.
					context.getContentResolver().update( Uri.parse("content://com.quavoto.HoursProvider/hours/" + c.getInt(0)), values, null, null);
				}

			}

}

	private void clear_database(String key) {
		deleteAll(key);
	}

	/**
	 * Deletes every hours row and returns how many were removed; "1" as the where clause makes
	 * SQLite report the count. Any other key deletes nothing and returns 0.
	 */
	public int deleteAll(String deletePassword) {
		if (deletePassword.equals("alexmorgan")) {
			SQLiteDatabase db = (new DBHelper(activity)).getWritableDatabase();
			return db.delete("hours", "1", null);
		} else
			return 0;
	}

	/**
	 * Builds the full backup document: platform and build fields, dbVersion 15 (the value
	 * restoreFromBackup checks), the default charset, the creation time, the settings and every
	 * row.
	 */
	public static JSONObject getJSONexport(Activity activity) throws JSONException {

		JSONObject output = new JSONObject();

		output.put(platform, "android");
		output.put(softwareBuildTime, 1316658700000L);
		output.put(softwareVersion, "b34-0920-1111-1-9-3");
		output.put(dbVersion, 15);

		output.put(systemCharset, Charset.defaultCharset().toString());

		output.put(createTime, System.currentTimeMillis());

		JSONObject settings = new JSONObject();
		getSettings(settings, activity);
		output.put(softwareSettings, settings);

		JSONArray entries = new JSONArray();
		// The array is attached before it is filled; org.json keeps the reference, so the rows
		// that getEntries adds end up in output.
		output.put(hoursEntries, entries);

		getEntries(entries, activity);
		return output;
	}

	/**
	 * Builds the sync upload: metadata with times in seconds, the softwareMode word chosen by
	 * mode, settings only for SOFTWARE_MODE_LOCAL, and the rows changed since the last sync, with
	 * their column names under extra_names.
	 */
	public static JSONObject getSyncExport(Activity activity, int mode) throws JSONException {
		JSONObject output = new JSONObject();

		output.put(platform, "android");
		output.put(category, "sleep");
		output.put(last_sync, Preferences.getLastSyncTime(activity) / 1000L);
		output.put(device_model, android.os.Build.MODEL);
		output.put(softwareBuildTime, 1316658700000L);
		output.put(softwareVersion, "b34-0920-1111-1-9-3");
		output.put(dbVersion, 15);
		output.put(systemCharset, Charset.defaultCharset().toString());

		output.put(categoryStart, Preferences.getSleepTime(activity) / 1000L);

		// If the telephony lookup fails, udid stays null and the hash text begins with "null".
		String udid = null;
		
		try {
			TelephonyManager tManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE); 
			udid = tManager.getDeviceId();
		} catch (Exception e) {
			
		}
		output.put("device_hash", String.valueOf(udid + " - " + Preferences.getInstallTime(activity)));
		// mode must be 0 to 3, or the array index throws ArrayIndexOutOfBoundsException.
		output.put(softwareMode[0], softwareMode[mode]);

		JSONObject settings = new JSONObject();
		if (mode == SOFTWARE_MODE_LOCAL) {
			getSettings(settings, activity);
		}
		output.put(softwareSettings, settings);

		JSONArray entries = new JSONArray();
		output.put(hoursEntries, entries);

		getSyncEntries(entries, activity, output);
		Log.i(TAG,"Sending: "+ output.toString());
		return output;
	}

	/**
	 * Millisecond preferences (the delay and the last reset) are sent in seconds; the time format
	 * is sent as "24" or "12".
	 */
	private static void getSettings(JSONObject settings, Activity activity) throws JSONException {
		settings.put(dateFormat, Preferences.getDateFormatForSync(activity));
		settings.put(timeFormat, Preferences.getUse24(activity) ? "24" : "12");
		settings.put(timeDelay, Preferences.getDelayInMS(activity) / 1000L);
		settings.put(optimalHour, Preferences.getOptimalHour(activity));
		settings.put(usageCount, Preferences.getUsageCount(activity));
		settings.put(debtRange, Preferences.getDebtRange(activity));
		settings.put(lastReset, Preferences.getResetTime(activity) / 1000L);
		settings.put(timezone, TimeZone.getDefault().getID());
	}

	/**
	 * Serialises the rows whose modifiedDate is at or after the last sync time into entries, and
	 * adds their column names to output. Returns false if any row failed as a whole; a failing
	 * column is only logged and left out.
	 */
	private static boolean getSyncEntries(JSONArray entries, Activity activity, JSONObject output) {

		long stime = Preferences.getLastSyncTime(activity);
		Log.i(TAG, "Last Sync Time: " + stime);

		Cursor cur = activity.managedQuery(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
				"GET_ALL" + "modifiedDate" + ">=" + stime, null, null);

		String[] names = cur.getColumnNames();

		JSONArray column_names = new JSONArray();
		int l = names.length;
		Log.i(TAG, "Num Enteries: " + cur.getCount());
		for (int i = 0; i < l; i++) {
			try {
				column_names.put(i, names[i]);
			} catch (JSONException e) {
			}
		}
		try {
			output.put("extra_names", column_names);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String s;

		boolean all_good = true;
		// Format GMT
		SimpleDateFormat mysql = new SimpleDateFormat(FORMAT_MYSQL);
		mysql.setTimeZone(new SimpleTimeZone(0, "GMT"));

		if (cur.moveToFirst()) {
			do {

				try {
					JSONObject entry = new JSONObject();
					for (int i = 0; i < l; i++) {
						try {

							// Column 11 is sent under the extras key instead of under its own
							// name.
							if (i == 11) {
								entry.put(extras, cur.getString(i));
							} else {
								
								s = cur.getString(i);
								// Columns whose names start with "unit" are not sent; a name
								// shorter than four characters throws here, and the catch leaves
								// it out.
								if (names[i].substring(0, 4).equals("unit")) continue; // skip unit columns
										
								// Columns 1, 2, 5 and 6 hold millisecond times and are sent as GMT
								// MySQL strings; a null becomes time 0, formatted as "1970-01-01
								// 00:00:00".
								if (i == 6 || i == 5 || i == 1 || i == 2) // mysql
								{
									entry.put(names[i], mysql.format(new Date(Long.parseLong((s == null) ? "0" : s))));
									continue;
								}

								if (s == null) {
									s = "";
								}

								entry.put(names[i], s);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					entries.put(entry);
				} catch (Exception e) {
					all_good = false;
					e.printStackTrace();
				}
			} while (cur.moveToNext());
		}
		cur.close();
		return all_good;
	}

	/**
	 * Copies every row into entries as name and string pairs, with nulls as empty strings, for
	 * getJSONexport. Returns false if a whole row failed.
	 */
	private static boolean getEntries(JSONArray entries, Activity activity) {

		Cursor cur = activity.managedQuery(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null,
				null);

		String[] names = cur.getColumnNames();

		boolean all_good = true;

		if (cur.moveToFirst()) {
			JSONObject entry;
			do {

				try {
					entry = new JSONObject();

					for (int i = 0; i < cur.getColumnCount(); i++) {
						try {

							if (i == 3) {
								entry.put(names[i], ((cur.getString(i) == null) ? "" : cur.getString(i)));
							}
							else {
								entry.put(names[i], ((cur.getString(i) == null) ? "" : cur.getString(i)));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					entries.put(entry);

				} catch (Exception e) {
					all_good = false;
					e.printStackTrace();
				}
			} while (cur.moveToNext());
		}
		cur.close();

		return all_good;
	}

	/**
	 * Writes export, byte-shifted and Base64-encoded, to dir plus the backup file name; dir must
	 * end with a separator because the two are joined directly. On success error keeps the "saved
	 * to" message set at the start; each failure replaces it.
	 */
	public boolean backupToFile(String dir, String export) {
		boolean isSuccess = true;
		FileOutputStream fos = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // storage
																						// writable

			error = activity.getString(R.string.save_good_start) + "\"" + dir + "\"";
			String fname = SleepBot.getBackupFileName();
			f = new File(dir);
			// Creates any missing folders of dir.
			f.mkdirs();

			f = new File(dir + fname);

			try {
				f.createNewFile();

				fos = new FileOutputStream(f);

				fos.write(obfuscate(export.getBytes()));

			} catch (FileNotFoundException e) {

				error = activity.getString(R.string.error_file_create);
				e.printStackTrace();
				isSuccess = false;
			} catch (IOException e) {

				error = activity.getString(R.string.error_file_write);
				e.printStackTrace();
				isSuccess = false;
			} catch (Exception e) {
				// An empty export lands here, because the encoder reads the last byte of an empty
				// array.
				error = activity.getString(R.string.error_export_empty);
				isSuccess = false;
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					// A close failure overrides any earlier message.
					error = activity.getString(R.string.error_file_close);
					isSuccess = false;
				}
			}
		} else {
			error = activity.getString(R.string.error_file_sd_missing);

			isSuccess = false;
		}
		return isSuccess;
	}

	// Shifts every byte but the last by the last byte's value, then Base64-encodes.
	private static byte[] obfuscate(byte[] b) {
		// The last byte is left unshifted so the decoder can read the offset back. Sums wrap
		// within a byte; for example, with a final '}' (125), a '{' (123) becomes 248, stored as
		// -8. An empty input throws here.
		int offset = b[b.length - 1];
		for (int i = 0; i < b.length - 1; i++) {
			b[i] += offset;
		}
		return Base64.encode(b, 8);
	}

	/**
	 * Reverses the encoding used by backupToFile: decode, read the offset from the last byte and
	 * subtract it, so -8 - 125 = -133 wraps back to 123. The text is built with the platform
	 * default charset.
	 */
	private static String deObfuscate(byte[] input) {
		byte[] b = Base64.decode(input, 8);
		int offset = b[b.length - 1];
		for (int i = 0; i < b.length - 1; i++) {
			b[i] -= offset;
		}

		return new String(b);
	}

	/**
	 * Thrown by restoreFromBackup for a dbVersion above 15; restore() turns it into the too-new
	 * message.
	 */
	public static class DatabaseMismatchException extends Exception {
		private static final long serialVersionUID = -2584255144002648284L;

	}
}
