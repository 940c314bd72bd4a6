/*
 * Reports a handled exception to Crashlytics, logging the message before and after it.
 */
package com.quavoto.sleepbot.utils;

import com.crashlytics.android.Crashlytics;

public class CrashUtils {
	
	public static void logException(String msg, Exception e){
		Crashlytics.log(msg);
		Crashlytics.logException(e);
		Crashlytics.log("Last error was " + msg);
	}
	
}
