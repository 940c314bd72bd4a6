/*
 * Runs backup and restore jobs for the app's sleep data and reports their outcome to a UI handler.
 * The constructor reads the job mode, an optional file and the auto flag from a string map, and
 * prepares a date-format chooser dialog. run then dispatches on the mode to backup, restore or the
 * inherited export restore, and sends a Message whose bundle carries result, error and mode. The
 * inherited error field doubles as the status text on success. backup and restore hand JSON
 * building, file encoding and database insertion to LocalBackup, and restore switches to the
 * chooser when the default backup file holds an old-style export.
 */
package com.quavoto.sleepbot.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.SettingActivity;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.BuildInfo;
import com.quavoto.sleepbot.utils.SLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager extends CsvExporter implements Runnable {
	/**
	 * Keys of the specs map read by the constructor; MODE and, when present, AUTO are parsed from
	 * their string values.
	 */
	public final static String AUTO = "auto";
	public final static String EXTRAS = "extras";
	public final static String FILE = "file_name";
	public final static String FORMAT_MYSQL = "yyyy-MM-dd HH:mm:ss";
	public final static String MODE = "mode";
	/**
	 * Job codes stored in mode; run acts on MODE_BACKUP_ALL, MODE_RESTORE_INCREMENT and
	 * MODE_RESTORE_EXPORT.
	 */
	public final static int MODE_INVALID = 0;
	public final static int MODE_BACKUP_ALL = 1;
	public final static int MODE_RESTORE_ALL = 2;
	public final static int MODE_RESTORE_INCREMENT = 3;
	public final static int MODE_RESTORE_EXPORT = 4;
	
	// mode to decide how local/remote data is processed.
	public final static int SOFTWARE_MODE_LOCAL = 1; // keep local.
	/**
	 * The softwareMode array below is indexed by these values: 1 gives "useLocal", 2 gives
	 * "useServer" and 3 gives "ignore", while index 0 holds "updateSettings".
	 */
	public final static int SOFTWARE_MODE_SERVER = 2; // use updated from the
														// server.
	public final static int SOFTWARE_MODE_IGNORE = 3; // ignore, not report by
														// remote.

	protected static final String softwareMode[] = { "updateSettings", "useLocal",
			"useServer", "ignore" };

	protected static final String category = "category";

	// general software settings included.
	protected static final String softwareVersion = "softwareVersion";
	/**
	 * JSON keys of the backup header; the constants' string values, not their names, are what gets
	 * written, as LocalBackup.getLocalJSONexport shows.
	 */
	protected static final String softwareBuildTime = "softwareBuildTime";
	protected static final String platform = "platform";
	protected static final String systemCharset = "systemCharset";
	protected static final String dbVersion = "dbVersion";
	protected static final String createTime = "createTime";
	
	/**
	 * Key of the nested settings object; the keys after it name its fields, e.g. timeDelay is
	 * written as "punchDelay" and holds seconds.
	 */
	protected static final String softwareSettings = "softwareSettings";
	protected static final String categoryStart = "categoryStart";
	protected static final String dateFormat = "dateFormat";
	protected static final String timeFormat = "timeFormat";
	protected static final String locale = "locale";
	protected static final String timeDelay = "punchDelay";
	protected static final String optimalHour = "optimalAmount";
	protected static final String usageCount = "usageCount";
	protected static final String debtRange = "debtRange";
	protected static final String lastReset = "lastReset";	
	protected static final String timezone = "timezoneId";
	protected static final String extras = "extras";
	
	/**
	 * Key of the array of hour entries; each entry's extras go under its own extras key.
	 */
	protected static final String hoursEntries = "hourEntries";
	protected static final String device_pcode = "device_pcode";
	protected static final String device_model = "device_model";
	protected static final String device_hash  = "device_hash";
	protected static final String lastSync = "last_sync";
	protected static final String simple_sync = "simple_sync";
	protected static final String doOldExport = "DO_OLD_EXPORT";
	/**
	 * Job code taken from specs; the chooser replaces it with MODE_RESTORE_EXPORT when the user
	 * picks an export file.
	 */
	private int mode;
	/**
	 * Selects which default backup file restore tries first and which file name backupToFile
	 * writes.
	 */
	private boolean auto;
	/**
	 * Index of the input date format picked in the chooser, which run passes to restoreFromExport.
	 */
	public int which;

	private Handler mHandler;
	/**
	 * Built once in the constructor and shown by restore when the backup file turns out to be an
	 * old-style export.
	 */
	protected AlertDialog.Builder export_detected;
	private Runnable postAction;

	// constructor.
	public DataManager(final Activity activity, Map<String, String> specs,
			final Handler handler, Runnable postAction, DatabaseOpener dbOpener) {
		super(activity, "", dbOpener);		
		mHandler = handler;
		// A missing or non-numeric MODE entry makes parseInt throw NumberFormatException, so specs
		// must always carry one.
		mode = Integer.parseInt(specs.get(MODE));
		if (mode == MODE_RESTORE_EXPORT) {
			// Only the export-restore mode gets its file here; restore later sets f to the backup
			// file it reads.
			f = new File(specs.get(FILE));
		}
		String auto = specs.get(AUTO);
		if(auto != null){
			this.setAuto(Boolean.parseBoolean(auto));
		}else{
			setAuto(false);
		}
		this.postAction = postAction;		
		// The chooser gets the FILE entry, which is null unless given. With null it lists the
		// export folder instead of restoring f directly.
		this.export_detected = getDateFormatChooser(activity, mHandler,
				specs.get(FILE), this, null, this.postAction);

	}
				
	/**
	 * Builds a two-step dialog: an intro, then a choice of input date format. With a file, the
	 * manager's file is restored on a new thread. Without one, the user picks a file from the
	 * export folder and the manager runs as a thread.
	 */
	public static AlertDialog.Builder getDateFormatChooser(
			final Activity activity, final Handler mHandler, final String file,
			final DataManager mgr, final ProgressDialog pd,
			final Runnable runnable) {
		// Values and display labels are parallel arrays, so an index chosen among the labels also
		// indexes the values.
		final CharSequence dateFormats[] = activity.getResources().getTextArray(
				R.array.date_entrie_values);
		final CharSequence dateFormatText[] = activity.getResources()
				.getTextArray(R.array.date_entries);
		final CharSequence current = Preferences
				.getDateFormat(activity);
		// Preselects the stored date format. If none matches, index 0 is preselected, and if
		// several match, the last one wins.
		int current_dateFormat = 0;
		for (int i = 0; i < dateFormats.length; i++) {
			if (dateFormats[i].toString().equals(current)) {
				current_dateFormat = i;
				SLog.d("Found currnet dateformat to be: {}", current_dateFormat);
			}
		}
		final int foundCurrent = current_dateFormat;
		return new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.restore_old_file_title))
				.setMessage(
						activity.getString(R.string.restore_old_file_body))
				.setPositiveButton(activity.getString(R.string.next),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The second step shows the format list, and its click listener
								// receives the chosen index as whichDate.
								new AlertDialog.Builder(activity)
										.setTitle(

										activity.getString(
												R.string.restore_old_file_title))
										.setSingleChoiceItems(dateFormatText,
												foundCurrent, new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int whichDate) {
														if (file != null) {
															new Thread(
																	new Runnable() {

																		public void run() {
																			// The manager's file: the export it was built for,
																			// or the backup found to be one.
																			mgr.restoreFromExport(
																					activity,
																					mgr.f,
																					whichDate);
																			// Either the caller's runnable or an empty message
																			// tells the handler that the restore has ended; both
																			// run on the handler's thread.
																			if (runnable != null) {
																				mHandler.post(runnable);
																			} else {
																				mHandler.sendEmptyMessage(0);
																			}
																		}

																	}).start();
														} else {
															// list the
															// entries currently
															// available for
															// import.

															// on click start
															// the importing.
															mgr.which = whichDate; // the
																					// input
																					// date
																					// format
																					// to
																					// use.
															final File folder = new File(
																	BuildInfo
																			.dirExport()
																			+ "/");
															AlertDialog.Builder chooser;
															String names[] = null;
															boolean hasExport = true;
															try {
																// A missing, unreadable or empty folder gives a null
																// or empty listing, which is turned into
																// FileNotFoundException so that the chooser shows
																// the no-file message instead.
																File[] listOfFiles = folder
																		.listFiles();
																if (listOfFiles == null || listOfFiles.length == 0) {
																	throw new FileNotFoundException();
																}
																ArrayList<String> temp_f_names = new ArrayList<String>();
																// Only plain files are offered; subfolders are
																// skipped, so a folder holding only subfolders
																// yields an empty list.
																for (File listOfFile : listOfFiles) {
																	if (listOfFile
																			.isFile()) {
																		temp_f_names
																				.add(listOfFile
																						.getName());
																	}
																}
																names = new String[temp_f_names
																		.size()];
																temp_f_names
																		.toArray(names);
															} catch (Exception e) {
																hasExport = false;
																SLog.e("does not have export.", e);
															}
															final String[] f_names = names;

															chooser = new AlertDialog.Builder(
																	activity)
																	.setTitle(activity
																			.getString(R.string.restore_choose_file_title));
															if (hasExport) {
																chooser.setItems(
																						f_names,
																						new DialogInterface.OnClickListener() {
																							@Override
																							public void onClick(
																									DialogInterface dialog,
																									int which) {
																								// Setting the mode makes run take the export-restore
																								// path, with mgr.which as the date format.
																								mgr.mode = DataManager.MODE_RESTORE_EXPORT;
																								mgr.f = new File(
																										BuildInfo
																												.dirExport()
																												+ "/"
																												+ f_names[which]);
																								// The manager runs on its own thread and reports
																								// back through mHandler. The activity must be a
																								// SettingActivity, because it is cast here and in
																								// the cancel button to toggle back navigation.
																								new Thread(
																										mgr)
																										.start();
																								((SettingActivity) activity)
																										.setCanBack(false);
																								if (pd != null)
																									pd.show();
																								dialog.dismiss();
																							}
																						});

															} else {
																chooser.setMessage(activity
																		.getString(R.string.restore_no_export_file_found));
															}
															chooser.setNegativeButton(
																			activity.getString(R.string.cancel),
																			new DialogInterface.OnClickListener() {
																				@Override
																				public void onClick(
																						DialogInterface dialog,
																						int which) {
																					((SettingActivity) activity)
																							.setCanBack(true);
																					dialog.dismiss();
																				}
																			})
																	.show();
														}
														// Dismisses the format list in both branches, after
														// the restore thread has started or the file chooser
														// has been shown.
														dialog.dismiss();
													}
												}).show();
							}
						});
	}

	@Override
	public void run() {
		// Runs on a worker thread, as the chooser starts it, and reports to mHandler through a
		// Message.
		Message msg = new Message();
		Bundle data = new Bundle();
		boolean success = true;
		if (mode == MODE_RESTORE_EXPORT) {
			int restored = restoreFromExport(getActivity(), f, which);
			// restoreFromExport returns a negative count on failure. For example, 12 gives success
			// with "12 " followed by the restore-success string, and -1 gives the
			// malformatted-file error.
			success = restored >= 0;
			error = restored < 0 ? getActivity().getString(R.string.error_restore_file_malformatted)
					: restored + " " + getActivity().getString(R.string.restore_suc_end);
		}
		if (mode == MODE_BACKUP_ALL) {
			success = backup();
		}

		if (mode == MODE_RESTORE_INCREMENT) {
			success = restore();
		}

		// A failed job reports false with its error text; an old-style export found in place of
		// the backup is one, with the old-export marker as its error.
		if (!success) {
			data.putBoolean("result", false);
			data.putString("error", error);
		} else {
			data.putBoolean("result", true);
		}
		data.putInt("mode", mode);
		msg.setData(data);
		// The result message is delayed by one second while postAction is posted at once, so
		// postAction is queued first on the handler's thread.
		mHandler.sendMessageDelayed(msg, 1000);
		if (postAction != null) {
			mHandler.post(postAction);
		}
	}

	/* Backup: serialize the fields into a single JSON object. */
	public boolean backup() {
		try {
			// A false from backupToFile keeps the error text it set, while an exception here is
			// only logged and leaves error as it was.
			JSONObject output = LocalBackup.getLocalJSONexport(getActivity(), dbOpener);
			if (LocalBackup.backupToFile(this,
					BuildInfo.backupDir(), output.toString())) {
				// On success, the status text set by backupToFile is replaced with the done
				// message followed by the folder.
				error = getActivity().getString(R.string.backup_done)
						+ "\n" + BuildInfo.backupDir();
				return true;
			}
		} catch (Exception e) {
			SLog.e("Backup error.", e);
		}
		return false;
	}

	/**
	 * Returns the default backup file's modification time; File.lastModified gives 0 when the file
	 * does not exist.
	 */
	public static long lastModifiedBackUp(boolean auto) {
		File f = new File(BuildInfo.fileBackupDefault(auto));
		return f.lastModified();
	}

	private boolean restore() {
		boolean success = true;

		// Without mounted external storage, nothing is read and the SD-missing error is returned.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			boolean retry = false;
			// The file for the current auto setting is tried first, then the one for the opposite
			// setting. If both are missing, the second open throws FileNotFoundException, which is
			// caught below.
			f = new File(BuildInfo.fileBackupDefault(this.isAuto()));
			try {
				// First try restoring from the default file.
				FileInputStream fin = null;
				try {
					fin = new FileInputStream(f);
				} catch (FileNotFoundException e) {
					retry = true;
				}

				// If the restore from default failed,
				// Try restoring from the other default file.
				if (retry) {
					f = new File(BuildInfo.fileBackupDefault(!this.isAuto()));
					fin = new FileInputStream(f);
				}

				// The whole file is read in one go, sized by available().
				byte input[] = new byte[fin.available()];
				fin.read(input);
				fin.close();
				// An old-style export starts with a "Date" header.
				if (input.length > 20
						&& new String(input, 0, 20).substring(0, 5).contains(
								"Date")) {
					// Restore ends with false and the doOldExport marker, so run reports failure
					// with that marker while the chooser takes over and restores f, the file found
					// here.
					success = false;
					error = doOldExport;
					// The chooser is shown on the handler's thread, as a dialog needs a looper.
					mHandler.post(new Runnable() {
						public void run() {
							export_detected.show();
						}
					});

					// We need to ask the user what date format.
				} else {
					// Reverses the encoding that backupToFile applies and parses the JSON; a bad
					// encoding or bad JSON ends in the malformatted-file error.
					String decoded = LocalBackup.deObfuscate(input);
					SLog.d(decoded);
					JSONObject parsed = new JSONObject(decoded);
					// On success, error holds the count text from restoreFromBackup, e.g. "3/5 "
					// plus the success string.
					error = LocalBackup.restoreFromBackup(getActivity(), parsed, dbOpener);
					success = true;
				}
			} catch (FileNotFoundException e) {
				error = getActivity().getString(
						R.string.error_restore_file_not_found);
				success = false;
				SLog.e("File not found", e);
			} catch (IOException e) {
				error = getActivity().getString(
						R.string.error_restore_file_malformatted);
				success = false;
				SLog.e("Something has went wrong.", e);
			} catch (JSONException e) {
				error = getActivity().getString(
						R.string.error_restore_file_malformatted);
				success = false;
				SLog.e("Cause: JSONException.", e);
			} catch (StringIndexOutOfBoundsException e) {
				error = getActivity().getString(
						R.string.error_restore_file_malformatted);
				success = false;
				SLog.e("Restore File Header Malformatted.", e);
			} catch (DatabaseMismatchException e) {
				error = getActivity().getString(
						R.string.error_export_db_is_too_new);
				success = false;
				SLog.e("Given database is too new", e);
			}

		} else {
			error = getActivity().getString(R.string.error_file_sd_missing);
			success = false;
			SLog.d("SD card mount error");
		}

		return success;
	}

	/**
	 * Writes the nine settings fields into a JSONObject. getStreamingSettings writes the same
	 * fields to a Jackson generator, so a field added to one belongs in the other too.
	 */
	protected static void getSettings(JSONObject settings, Context context)
			throws JSONException {
		settings.put(DataManager.dateFormat,
				Preferences.getDateFormatForSync(context));
		// The 24-hour preference is written as the string "24", and otherwise as "12".
		settings.put(DataManager.timeFormat, Preferences.getUse24(context) ? "24" : "12");
		settings.put(DataManager.locale, Locale.getDefault().toString());
		// Delay and reset time are stored in seconds: 90000 ms becomes 90, and integer division
		// drops any remainder.
		settings.put(DataManager.timeDelay, Preferences.getDelayInMS(context) / 1000L);
		settings.put(DataManager.optimalHour, Preferences.getOptimalHour(context));
		settings.put(DataManager.usageCount, Preferences.getUsageCount(context));
		settings.put(DataManager.debtRange, Preferences.getDebtRange(context));
		settings.put(DataManager.lastReset, Preferences.getResetTime(context) / 1000L);
		settings.put(DataManager.timezone, TimeZone.getDefault().getID());
	}
	
	/**
	 * Must be called while the generator is inside an open JSON object, since it writes named
	 * fields.
	 */
	protected static void getStreamingSettings(JsonGenerator settings, Context context) throws JsonGenerationException, IOException {
		settings.writeStringField(DataManager.dateFormat, Preferences.getDateFormatForSync(context));
		settings.writeStringField(DataManager.timeFormat, Preferences.getUse24(context) ? "24" : "12");
		settings.writeStringField(DataManager.locale, Locale.getDefault().toString());
		settings.writeNumberField(DataManager.timeDelay, Preferences.getDelayInMS(context) / 1000L);
		settings.writeNumberField(DataManager.optimalHour, Preferences.getOptimalHour(context));
		settings.writeNumberField(DataManager.usageCount, Preferences.getUsageCount(context));
		settings.writeNumberField(DataManager.debtRange, Preferences.getDebtRange(context));
		settings.writeNumberField(DataManager.lastReset, Preferences.getResetTime(context) / 1000L);
		settings.writeStringField(DataManager.timezone, TimeZone.getDefault().getID());
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	/**
	 * Thrown by LocalBackup.restoreFromBackup and caught by restore, which maps it to the
	 * database-too-new error.
	 */
	public static class DatabaseMismatchException extends Exception {
		private static final long serialVersionUID = -2584255144002648284L;
	}
	
}
