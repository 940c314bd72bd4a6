/*
 * Posts a feed entry with fixed name, description and link plus the given message, either when a
 * dialog button is pressed or when called directly with a null dialog. It uses a fresh session
 * restored from storage instead of any caller's Facebook object.
 */
package com.quavoto.sleepbot.facebook;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;

class ShareClickListener implements DialogInterface.OnClickListener {

	private final Context context;
	private final String msg;
	private final boolean runInBackground;

	ShareClickListener(final Context context, final String msg,
			final boolean runInBackground) {
		this.context = context;
		this.msg = msg;
		this.runInBackground = runInBackground;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Restoring gives this new instance the saved token from the most recent login.
		SessionStore.restore(facebook, context);

		final Bundle parameters = new Bundle();
		parameters.putString("app_id", "YOUR_FACEBOOK_APP_ID");
		parameters.putString("message", msg);
		parameters.putString("name", "SleepBot");
		parameters.putString("description", "SleepBot helps you sleep!");
		parameters.putString("link", "http://homepage.example");
		// When true, the blocking request runs on a new thread; when false, it blocks the clicking
		// thread until it ends.
		if (runInBackground) {
			final ShareRunnable shareRunnable = new ShareRunnable(this,
					facebook, parameters, context);
			new Thread(shareRunnable).start();
		} else
			FacebookUtil.doShare(facebook, parameters, context);
		// dialog is null when performFacebookShare calls this directly without showing a
		// confirmation.
		if (dialog != null)
			dialog.dismiss();
	}
}
