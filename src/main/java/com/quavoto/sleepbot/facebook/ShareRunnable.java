/*
 * Carries a Facebook instance, its parameters and a context to a worker thread, where run performs
 * the blocking feed post through FacebookUtil.doShare.
 */
package com.quavoto.sleepbot.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;

class ShareRunnable implements Runnable {
	@Override
	public void run() {
		FacebookUtil.doShare(facebook, parameters, context);
	}

	private final Facebook facebook;
	private final Bundle parameters;
	private final Context context;
	final ShareClickListener outer;

	/**
	 * All fields are set before the thread starts, so run sees them fully assigned.
	 */
	ShareRunnable(final ShareClickListener shareClickListener,
			Facebook facebook, Bundle parameters, Context context) {
		outer = shareClickListener;
		this.facebook = facebook;
		this.parameters = parameters;
		this.context = context;
	}
}
