/*
 * Sends the stored session's data to the cloud on a background thread. The constructor restores id
 * and token from the session store, and run syncs only while that session is valid. Result and
 * error go to the listener when one is present; otherwise the outcome is only logged.
 */
package com.quavoto.sleepbot.cloud.runnables;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.quavoto.sleepbot.cloud.ActivitySync;
import com.quavoto.sleepbot.cloud.SleepBotSessionStore;

public class Synchronizer extends BasicSleepBotCloud {

	private static final String TAG = "Synchronizer";
	private ActivitySync.SyncCompleteListener ls;

	public Synchronizer(Activity context, Handler handler, int mode, ActivitySync.SyncCompleteListener ls) {
		super(context, handler);
		SleepBotSessionStore.restore(this, context);
		this.ls = ls;
		this.mode = mode;
	}

	public void synchronize() {
		// Both listener and handler are needed to report back; the last argument to synchronize
		// differs between the two branches.
		if (ls != null && mHandler != null) {
			ls.result = cloud.synchronize(String.valueOf(id), token, context, mode, true);
			ls.error = cloud.error;
			mHandler.sendEmptyMessage(0);
		} else {
			Log.i(TAG, "Update result to server");
			boolean res = cloud.synchronize(String.valueOf(id), token, context, mode, false);
			Log.i(TAG, "Update " + res + ": " + cloud.error);
		}
	}

	@Override
	public void run() {
		if (this.isSessionValid())
			this.synchronize();
	}


}
