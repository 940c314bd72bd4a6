package com.quavoto.sleepbot;

import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

/** Counts the rows that one of the app's providers answers for a selection. */
public final class Rows {
	private Rows() {
	}

	/**
	 * Passes a null projection, so every column is queried. The cursor is closed here, so callers
	 * get only the count.
	 */
	public static int count(Uri uri, String selection, String... args) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
