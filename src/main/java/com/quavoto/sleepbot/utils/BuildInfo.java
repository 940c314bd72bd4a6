/*
 * Holds compile-time build settings: version labels, debug and feature switches, market
 * identifiers and server endpoints. It also provides helpers that build the app's folder paths.
 * Apart from fileBackup, each path helper roots its path at a SleepBot directory under
 * Environment.getExternalStorageDirectory(). Some return File objects and others return String
 * paths.
 */
package com.quavoto.sleepbot.utils;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;

public class BuildInfo {
	// Build Versions
	public static final String VERSION_NAME = "3-2-1";
	public static final int VERSION_INCREMENTAL = 62;
	/**
	 * Joins "b", the incremental number, ": " and the name into one label.
	 */
	public static final String VERSION = "b" + VERSION_INCREMENTAL + ": " + VERSION_NAME;

	public static final long UPDATE_TIME = 1369804000000L;

	public static final boolean DEBUG = false;
	public static final boolean REMOTE = true;
	// -------------------------------------------
	public static final boolean APP2SD_ENABLED = false;				

	public static final String C2DM_SENDER = "push@dreamapp.example";
	public static final String PERMISSION_RECEIVE = "com.quavoto.sleepbot.permission.RECEIVE";
	// Other
	public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
	// API
	public static final String API_DOMAIN = "https://www.dreamapp.example/api/";
	// Markets
	public static final String MARKET = "android";
	public static final String MARKET_ANDROID = "android";
	public static final String MARKET_AMAZON = "amazon";
 
	/**
	 * Measures how far the pixels are from square. It takes the difference between vertical and
	 * horizontal dpi, divides by 8 and truncates. For example, ydpi 320 and xdpi 304 give 2, and
	 * equal dpi gives 0.
	 */
	public static int widthFactor(Context context){
		DisplayMetrics dm = context.getResources().getDisplayMetrics(); 
		return (int) ((dm.ydpi - dm.xdpi)/8);
	}

	public static File dir(){
		return new File(Environment.getExternalStorageDirectory(), "SleepBot");
	}

	public static File dir(String subdir){
		return new File(dir(), subdir);
	}
	
	public static File dirGraph(){
		return new File(dir(), "Graphs");
	}
	
	public static String backupDir(){
		return Environment.getExternalStorageDirectory() + "/SleepBot/Backups";
	}

	public static String dirVoice(){
		return dir("Voice").getPath();
	}

	public static String fileBackupDefault(boolean isAuto){
		return Environment.getExternalStorageDirectory() + "/SleepBot/Backups/backup.bak" + (isAuto ? ".auto" : "");
	}

	/**
	 * Returns only a file name with a leading slash, such as "/backup.bak.auto" when isAuto is
	 * set, so it can be appended straight to a directory path like backupDir().
	 */
	public static String fileBackup(boolean isAuto){
	    return "/backup.bak" + (isAuto ? ".auto" : ""); 
	}

	public static String dirExport(){
		return Environment.getExternalStorageDirectory() + "/SleepBot/Exports";
	}
	
	public static String dirDebug(){
		return Environment.getExternalStorageDirectory() + "/SleepBot/Debugs";
	}
	
	/* APP2SD */
	public static final String App2SDLink = API_DOMAIN + "download?p=android&market=android&version=62";
}
