package com.quavoto.sleepbot.helpers;

/**
 * Base64 as the backup and security code calls it; the platform's android.util.Base64 does the
 * work.
 */
public class Base64 {
	/**
	 * flags are android.util.Base64 flags, such as DEFAULT or NO_WRAP.
	 */
	public static byte[] encode(byte[] input, int flags) {
		return android.util.Base64.encode(input, flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		// Input that is not valid Base64 throws IllegalArgumentException.
		return android.util.Base64.decode(input, flags);
	}
}
