/*
 * Stand-in for the old Facebook SDK's Util: the alert it shows.
 */
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;

public class Util {
	public static void showAlert(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text).show();
	}
}
