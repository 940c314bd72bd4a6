/*
 * Asks the cloud for the newest version and, when it is higher than the version the user chose to
 * skip, has the handler show a dialog with update, never and later buttons. Each button starts an
 * AppBrainChecker thread, which sends a POST to a URL taken from resources and ignores the reply.
 * Only the update button opens the store page. Exceptions in the check, the dialog and the POST
 * are caught and dropped, so a failure ends without notice.
 */
package com.quavoto.sleepbot.cloud.runnables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.cloud.BasicSleepBotCloud;
import com.quavoto.sleepbot.models.Preferences;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class VersionChecker extends BasicSleepBotCloud {
	
	public VersionChecker(Activity context, Handler handler) {
		super(context, handler);
	}

	/**
	 * Store link for the update button; when it is null or empty it is replaced by a market link
	 * built from the package name.
	 */
	public String url;

	public void run() {
		try {
			int newversion = cloud.checkUpdate(this);
			// Example: newest 12 against a skipped version of 11 shows the dialog, while a skipped
			// version of 12 shows nothing.
			if (newversion > Preferences.getNeverUpdateVersion(this.context)) {
				// Declared final so the anonymous never-button listener can capture it.
				final int version = newversion;
				mHandler.post(new Runnable() {

					public void run() {

						// Checked on the handler thread just before the dialog is built, so a
						// closing activity gets no dialog.
						boolean finishing = ((Activity) context).isFinishing();

						try {
							if (!finishing) {
								new AlertDialog.Builder(context)
										.setTitle(R.string.pillowbot)
										.setMessage(
												context.getString(R.string.update_found) + "\n\n"
														+ ((cloud.error == null) ? "" : cloud.error))
										.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												try {

													if (url == null || url.equals("")) {
														url = "market://details?id=" + context.getPackageName();
													}
													Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
													context.startActivity(intent);
													new Thread(new AppBrainChecker()).start();
												} catch (Exception e) {
													Toast.makeText(context, "Error: " + e.getMessage(),
															Toast.LENGTH_SHORT).show();
												}
												dialog.dismiss();
											}
										})
										.setNegativeButton(R.string.remind_never, new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												// Storing this version means the dialog returns only
												// for a strictly higher version.
												Preferences.setNeverUpdateVersion(context, version);
												new Thread(new AppBrainChecker()).start();
												dialog.dismiss();
											}
										})
										.setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog, int which) {
												new Thread(new AppBrainChecker()).start();
												dialog.dismiss();
											}
										}).show();
							}
						} catch (Exception e) {
						}
					}
				});

			}

		} catch (Exception e) {
		}

	}

	public class AppBrainChecker implements Runnable {

		public void run() {
			Log.i("SleepBot Version Checker", "Checking with online sources to verify the update...");
			HttpPost post = new HttpPost(context.getString(R.string.appbrain_url));
			post.setHeader("User-Agent", "Mozilla/5.0 (SleepBot Version Checker) Gecko/20100101 Firefox/4.0.1");
			HttpClient client = new DefaultHttpClient();
			try {
				client.execute(post);
			} catch (Exception Ex) {
			}
		}
	}
}
