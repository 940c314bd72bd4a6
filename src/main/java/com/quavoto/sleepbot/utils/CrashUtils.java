package com.quavoto.sleepbot.utils;

import com.crashlytics.android.Crashlytics;

public class CrashUtils {
	
	/**
	 * The message is logged both before and after the exception so it appears next to it in the
	 * crash log.
	 */
	public static void logException(String msgString, Exception exeException){
		Crashlytics.log(msgString);
		Crashlytics.logException(exeException);
		Crashlytics.log("Last error was " + msgString);
	}
	
}
