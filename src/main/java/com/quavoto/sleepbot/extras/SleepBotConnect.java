/*
 * Triggers the app's punch action by starting an ACTION_RUN intent aimed at its own package,
 * carrying the key, secret and api level as extras. If starting it throws, the user gets a dialog
 * offering a market search for the app or dismissal.
 */
package com.quavoto.sleepbot.extras;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class SleepBotConnect {
	public static final int MODE_BOTH = 0;
	public static final int MODE_WAKEUP = 1;
	public static final int MODE_SLEEP = 2;

	public static void PunchTrigger(final Activity context, int mode, final boolean dialogfree, String key,
			String secret) {

		Intent launch = new Intent().setAction(Intent.ACTION_RUN)
				.setPackage("com.quavoto.sleepbot")
				.putExtra("key", key)
				.putExtra("secret", secret)
				.putExtra("api", 1)
				.putExtra("debug", "alarm1");

		// dialogfree matters only in wake-up mode; MODE_BOTH or any unrecognized mode adds neither
		// flag.
		if (mode == MODE_WAKEUP) {
			launch.putExtra("Wake up", true);

			if (dialogfree)
				launch.putExtra("DialogFree", true);
		}

		if (mode == MODE_SLEEP)
			launch.putExtra("Sleep", true);

		// Any exception, not only a missing activity, leads to the install prompt.
		try {
			context.startActivity(launch); // start the Intent
		} catch (Exception e) { // SleepBot was not found, it seems, so prompt
								// for install:
			AlertDialog.Builder toAsk = new AlertDialog.Builder(context)
					.setTitle("SleepBot not found").setMessage("SleepBot is required to perform this action.")
					.setPositiveButton("Install", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Searches the market by the app's package name.
							Uri uri = Uri.parse("market://search?q=pname:com.quavoto.sleepbot");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							// With no market app installed the dialog only closes.
							try {
								context.startActivity(intent);
							} catch (ActivityNotFoundException e) {
							}
							dialog.dismiss();
						}

					}).setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
			toAsk.show();
		}// end of handling if SleepBot is not installed
	}
}
