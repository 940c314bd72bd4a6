/*
 * Holds fixed build settings and builds the paths used for app data on external storage.
 */
package com.jalnotra.android.utils;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

/**
 * Constants for build.
 * 
 */
public class BuildInfo {

	// remote build flag
	public final static boolean REMOTE = true;
	
	// append debug options
	public final static boolean DEBUG = false;
	
	public static final String MARKET = "android";
	public static final String MARKET_ANDROID = "android";
	public static final String MARKET_AMAZON = "amazon";
	
	// c2dm sender
	public static final String C2DM_SENDER = "push-sender@app-backend.example";
	
	// permission
	public static final String PERMISSION_RECEIVE = "com.quavoto.sleepbot.permission.RECEIVE";
	
	// flurry
	public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
	
	public static final boolean APP2SD_ENABLED = false;

	// update
	public static final long UPDATE_TIME = 1382324336000l;

	public static final String VERSION_NAME = "3-2-5";
	/**
	 * Evaluates to "b72: 3-2-5".
	 */
	public static final String VERSION = "b72: " + VERSION_NAME;
	public static final int VERSION_INCREMENTAL = 72;

	public static final String API_DOMAIN = "https://www.app-backend.example/api/";
	/**
	 * Ends with "version=72", taken from VERSION_INCREMENTAL.
	 */
	public static final String App2SDLink = API_DOMAIN + "download?p=android&market=android&version="
			+ BuildInfo.VERSION_INCREMENTAL;

	public static int widthFactor(Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Example: ydpi 320 and xdpi 240 give 80 / 8 = 10. The result is negative when xdpi
		// exceeds ydpi, and the cast truncates toward zero.
		return (int) ((metrics.ydpi - metrics.xdpi) / 8f);
	}

	// SleepBot storage directories
	public static File dir() {
		return new File(Environment.getExternalStorageDirectory(), "SleepBot");
	}
	
	public static File dir(String s) {
		// Resolves the name under the SleepBot folder, for example "Voice" gives <external
		// storage>/SleepBot/Voice.
		return new File(BuildInfo.dir(), s);
	}
	
	public static File dirGraph() {
		return new File(BuildInfo.dir(), "Graphs");
	}

	/**
	 * Gives the same location as dir("Backups"), but as a string built from the storage path.
	 */
	public static String backupDir() {
		return Environment.getExternalStorageDirectory() + "/SleepBot/Backups";
	}

	public static String dirVoice() {
		return BuildInfo.dir("Voice").getPath();
	}

	public static String fileBackupDefault(boolean auto) {
		// With auto true this ends in "/SleepBot/Backups/backup.bak.auto".
		return Environment.getExternalStorageDirectory() + "/SleepBot/Backups/backup.bak" + (auto ? ".auto" : "");
	}

	public static String fileBackup(boolean auto) {
		// Returns only the file name with a leading slash, so it can be appended to a directory
		// string such as backupDir().
		return "/backup.bak" + (auto ? ".auto" : "");
	}

	public static String dirExport() {
		return Environment.getExternalStorageDirectory() + "/SleepBot/Exports";
	}
	
	public static String dirDebug() {
		return Environment.getExternalStorageDirectory() + "/SleepBot/Debugs";
	}
}
