package com.quavoto.sleepbot.utils;

import android.util.Log;

/**
 * Static logger with "{}" placeholders, each replaced in turn by the next argument. A trailing
 * Throwable argument is logged with its stack trace.
 */
public class SLog {
	private static final String TAG = "SleepBot";

	public static void d(String fmt, Object... args) {
		Log.d(TAG, format(fmt, args), throwable(args));
	}

	public static void i(String fmt, Object... args) {
		Log.i(TAG, format(fmt, args), throwable(args));
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void e(String fmt, Object... args) {
		Log.e(TAG, format(fmt, args), throwable(args));
	}

	/**
	 * The caller of the method that calls this, as class.method:line.
	 */
	public static String getCallingLine() {
		// Index 0 is this method and index 1 its caller, so index 2 is the caller's caller.
		StackTraceElement[] trace = new Throwable().getStackTrace();
		// A short trace gives an empty string instead of an index error.
		if (trace.length < 3)
			return "";
		StackTraceElement e = trace[2];
		return e.getClassName() + "." + e.getMethodName() + ":" + e.getLineNumber();
	}

	private static Throwable throwable(Object[] args) {
		// Only the last argument is checked. A Throwable earlier in the list is formatted as text.
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable)
			return (Throwable) args[args.length - 1];
		return null;
	}

	/**
	 * For example, ("a {} b {}", 1, 2) gives "a 1 b 2", ("x", 5) gives "x 5", and a null fmt gives
	 * "null".
	 */
	private static String format(String fmt, Object[] args) {
		if (fmt == null || args == null)
			return String.valueOf(fmt);
		StringBuilder sb = new StringBuilder();
		int start = 0;
		for (Object arg : args) {
			int i = fmt.indexOf("{}", start);
			if (i < 0) {
				// Arguments beyond the placeholders are appended, so a tag-like second argument
				// still shows.
				if (!(arg instanceof Throwable))
					sb.append(fmt.substring(start)).append(' ').append(arg);
				else
					sb.append(fmt.substring(start));
				// Further extra arguments then add just a space and the argument.
				start = fmt.length();
				continue;
			}
			sb.append(fmt, start, i).append(arg);
			start = i + 2;
		}
		sb.append(fmt.substring(start));
		return sb.toString();
	}
}
