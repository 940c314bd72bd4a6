/*
 * Stand-in for Google's C2DM push helper (a discontinued service, never published as a package).
 * A device is never registered: the registration id stays empty.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.util.Log;

public final class C2DMessaging {
	private C2DMessaging() {
	}

	public static String getRegistrationId(Context context) {
		return "";
	}

	public static void register(Context context, String senderId) {
		Log.d("C2DMessaging", "push registration is not available");
	}
}
