/*
 * Sends log text and exceptions to Crashlytics.
 */
package com.jalnotra.android.utils;

import com.crashlytics.android.Crashlytics;

public class CrashUtils {

    public static void logException(String text, Throwable e) {
        Crashlytics.log(text);
        Crashlytics.logException(e);
        // Repeats the text after the exception, so it is logged both before and after the
        // exception entry.
        Crashlytics.log("Last error was " + text);
    }

    public static void log(String text) {
        Crashlytics.log(text);
    }
}
