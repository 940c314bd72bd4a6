package com.quavoto.sleepbot.utils;

public class Utils {
	/**
	 * Fractional hours as h:mm, e.g. 7.5 gives "7:30" and -1.25 gives "-1:15".
	 */
	public static String numberToHours(double hours) {
		// Formats the magnitude, then adds the sign in front.
		int[] hm = AppUtils.getFormattedHour(Math.abs(hours));
		return (hours < 0 ? "-" : "") + hm[0] + ":" + AppUtils.padTime(hm[1]);
	}
}
