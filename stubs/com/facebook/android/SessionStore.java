/*
 * Stand-in for the session store of the old Facebook SDK's sample code. Facebook is never logged
 * in here, so there is no session to keep.
 */
package com.facebook.android;

import android.content.Context;

public class SessionStore {
	public static boolean restore(Facebook session, Context context) {
		return session.isSessionValid();
	}

	public static boolean save(Facebook session, Context context) {
		return false;
	}

	public static void clear(Context context) {
	}
}
