package com.quavoto.sleepbot.backup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.db.DBHelper;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.db.SoundRecord;
import com.quavoto.sleepbot.helpers.Base64;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.BuildInfo;
import com.quavoto.sleepbot.utils.DayLightFix;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalBackup {
	/**
	 * Header fields come first, then settings. The entries array is attached before it is filled;
	 * entries added afterwards still appear in output because the object holds the array itself.
	 */
	protected static JSONObject getLocalJSONexport(Activity activity, DatabaseOpener opener)
			throws JSONException {
		JSONObject output = new JSONObject();
		output.put(DataManager.platform, "android");
		output.put(DataManager.softwareBuildTime, 1369804000000L);
		output.put(DataManager.softwareVersion, "b62: 3-2-1");
		output.put(DataManager.dbVersion, DBHelper.DATABASE_VERSION);
		output.put(DataManager.systemCharset, Charset.defaultCharset().name());
		output.put(DataManager.createTime, System.currentTimeMillis());
		
		JSONObject settings = new JSONObject();
		DataManager.getSettings(settings, activity);
		output.put(DataManager.softwareSettings, settings);
	
		JSONArray entries = new JSONArray();
		output.put(DataManager.hoursEntries, entries);
	
		getExportEntries(entries, activity, opener);
		return output;
	}
	
	/**
	 * Copies every provider row into a JSON object keyed by column name, writing nulls as empty
	 * strings, and returns false if any row failed.
	 */
	private static boolean getExportEntries(JSONArray entries, Activity activity, DatabaseOpener opener) {
		Cursor cur  = activity.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null, null);
		String names[] = cur.getColumnNames();
		boolean all_good = true;
		if(cur.moveToFirst()) {
			do {
				try {
					JSONObject entry = new JSONObject();
					for(int i = 0; i < cur.getColumnCount(); i++) {
						try {
							if(i == 3) {
								entry.put(names[i], cur.getString(i) == null ? "" : cur.getString(i));
							}else {
								entry.put(names[i], cur.getString(i) == null ? "" : cur.getString(i));
							}
						}catch(Exception e) {
							SLog.e("Something has went wrong.", e);
						}
						
					}			
					// Row values are strings that getLong parses. A row whose token or times do
					// not parse is logged and dropped, while the other rows are still exported.
					JSONArray extras = RemoteBackup.addExtrasForSyncEntry(null, entry.getLong("punch_token"), entry.getLong("sleep"), 
							entry.getLong("awake"), opener, true);
					if(extras != null) {
						entry.put("extras", extras);
					}
					entries.put(entry);
					SLog.d("Backup: {}", entry);				
				}catch(Exception e) {
					all_good = false;
					SLog.e("Cannot back up entry {}", cur.getPosition(), e);
				}
			}while(cur.moveToNext());
		}
		cur.close();
	
		return all_good;
	}
	
	/**
	 * Writes output under dir with the file name for dm's auto setting and reports the outcome
	 * through dm.error. dir is joined to the name with no separator added, so it must end with
	 * one.
	 */
	public static boolean backupToFile(DataManager dm, String dir, String output) {
		boolean success = true;
		FileOutputStream fos = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// This start message is set before writing and stays as dm.error on success.
			dm.error = dm.getActivity().getString(R.string.save_good_start)
					+ "\"" + dir + "\"";
	
			String fname = BuildInfo.fileBackup(dm.isAuto());
			new File(dir).mkdirs();
			File backupFile = new File(dir + fname);
			try {
				backupFile.createNewFile();
				fos = new FileOutputStream(backupFile);
				fos.write(LocalBackup.obfuscate(output.getBytes()));
	
			} catch (FileNotFoundException e) {
				dm.error = dm.getActivity().getString(R.string.error_file_create);
				success = false;
				SLog.e("Something has went wrong.", e);
			} catch (IOException e) {
				dm.error = dm.getActivity().getString(R.string.error_file_write);
				success = false;
				SLog.e("Something has went wrong.", e);
			} catch (Exception e) {
				dm.error = dm.getActivity().getString(R.string.error_export_empty);
				success = false;
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					dm.error = dm.getActivity().getString(R.string.error_file_close);
					success = false;
				}
			}
		} else {
			dm.error = dm.getActivity().getString(R.string.error_file_sd_missing);
			success = false;
		}
		return success;
	}
	
	
	
	private static byte[] obfuscate(byte input[]) {
		int sub = input[input.length - 1];
		for (int i = 0; i < input.length - 1; i++) {
			input[i] += sub;
		}
		return Base64.encode(input, 8);
	}
	
	/**
	 * Decodes with the same flag, reads the unchanged last byte and subtracts it from the others.
	 * The string uses the default charset, as getBytes did when writing.
	 */
	protected static String deObfuscate(byte input[]) {
		byte[] decoded = Base64.decode(input, 8);
		int sub = decoded[decoded.length - 1];
		for (int i = 0; i < decoded.length - 1; i++) {
			decoded[i] -= sub;
		}
		return new String(decoded);
	}
	
	
	protected static String restoreFromBackup(Activity activity, JSONObject parsed, DatabaseOpener opener)
			throws JSONException, DataManager.DatabaseMismatchException {
	
		// A backup newer than the current database version is refused before any entry is
		// inserted.
		int dbversion = (Integer) parsed.get(DataManager.dbVersion);
		SLog.d("Restoring from dbversion {}", dbversion);
	
		if(dbversion > DBHelper.DATABASE_VERSION) {
			throw new DataManager.DatabaseMismatchException();
		}
		
	
		JSONArray entries = parsed.getJSONArray(DataManager.hoursEntries);
	
		int length = entries.length();
	
		int numRestored = 0;
		// The provider's column names decide which fields are copied from each entry; the cursor
		// is needed only for them.
		Cursor cur = activity.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null, null);
		String names[] = cur.getColumnNames();
		cur.close();
		Uri table = HoursProvider.CONTENT_URI;
		String wheres = null;
		ContentResolver cr = activity.getContentResolver();
		
		for (int i = 0; i < length; i++) {
			try {
				JSONObject entry = (JSONObject) entries.get(i);
	
				// Entries count as duplicates by their modifiedDate, so restoring the same file
				// again inserts nothing new. Old backups are looked up by the corrected time that
				// they are stored with.
				long modified = entry.getLong("modifiedDate");
				// The where text goes to the provider as is. For a dbVersion 14 backup, the lookup
				// uses the corrected modifiedDate, which matches what the insert below stores.
				wheres = "GET_ALLmodifiedDate="
						+ (dbversion < 15 ? DayLightFix.getCorrectedUTC1011(modified) : modified);
	
				Cursor existing = cr.query(HoursProvider.CONTENT_URI,
						HoursProvider.HoursColumn.PROJECTION, wheres, null, null);
	
				// No matching row means the entry is new; otherwise it is skipped and not counted.
				if (existing == null || !existing.moveToFirst()) {
					if (existing != null)
						existing.close();
					ContentValues values = new ContentValues();
	
					// copy every column except _id; old backups get their times corrected.
					for (int j = 0; j < names.length; j++) {
						try {
							if((names[j].equals("awake") || names[j].equals("sleep") ||names[j].equals("modifiedDate") || names[j].equals("createdDate")) && dbversion < 15) {
								values.put(names[j], DayLightFix.getCorrectedUTC1011(entry.getLong(names[j])));
							}else {
								// A value that is not a string fails the cast, is logged, and
								// leaves that column out. _id is left out so the provider assigns
								// a new one.
								String data = (String) entry.get(names[j]);
								if(!names[j].equals("_id"))
									values.put(names[j], data);
							}
							
						} catch (Exception e) {
							SLog.e("Something has went wrong.", e);
						}
					}
	
					
					cr.insert(table, values);
					// Only movement and voice extras are restored, each parsed from the JSON
					// string in its value field and tied to the entry's punch_token; other
					// categories are passed over.
					if(entry.has("extras")) {
						JSONArray extras = entry.getJSONArray("extras");
						int eLength = extras.length();
						for(int k = 0; k < eLength;k++) {
							JSONObject extra = extras.getJSONObject(k);
							long token = entry.getLong("punch_token");
							String category = extra.getString(DataManager.category);
							if("movement".equals(category)) {
								SLog.d("attching movement data. ");
								JSONObject value = new JSONObject(extra.getString("value"));
								RemoteBackup.restoreMovementExtra(value, token, opener.getDatabaseHelper());
							}
							if("voice".equals(category)) {
								SLog.d("attching voice data.");
								JSONObject value = new JSONObject(extra.getString("value"));
								SoundRecord.JSONToList(value, opener.getDatabaseHelper(), token);
							}
						}
					}
					numRestored++;
				} else {
					existing.close();
					SLog.d("Ignore existing hour entry: {}", entry);
				}
			} catch (Exception e) {
				// A failing entry is logged and skipped. It is not counted as restored, but it
				// still counts in the total.
				SLog.e("Cannot restore certain entries", e);
			}
	
		}
	
		// The result reads restored over total, e.g. "3/5 " plus the success text when two of five
		// entries were skipped or failed.
		String error = numRestored + "/"
				+ length  + " " + activity.getString(R.string.restore_suc_end);
		// After every restore, even one that inserted nothing, the reset time moves to the start
		// of today and the last sync time is cleared to 0.
		Preferences.setResetTime(activity, Functions.getTodayStartTime());
		Preferences.setLastSynchTime(activity, 0);
	
		return error;
	}
	
}
