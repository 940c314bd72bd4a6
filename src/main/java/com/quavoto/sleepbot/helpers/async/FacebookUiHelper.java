/*
 * Adapts the Facebook SDK's UiLifecycleHelper to the Managable interface so a task manager can
 * drive it. The inherited lifecycle methods cover the rest of the interface, while add and remove
 * only log.
 */
package com.quavoto.sleepbot.helpers.async;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.quavoto.sleepbot.utils.SLog;

public class FacebookUiHelper extends UiLifecycleHelper implements Managable {

	/**
	 * Never set inside this class; it stays false until a caller uses setLoginStarted.
	 */
	private boolean loginStarted;

	public FacebookUiHelper(Activity activity, Session.StatusCallback callback) {
		super(activity, callback);
	}

	@Override
	public void onAdded() {
		SLog.i("Facebook UI Helper", "Added to task queue.");
	}

	@Override
	public void onRemoved() {
		SLog.i("Facebook UI Helper", "Removed from task queue.");
	}

	/**
	 * Left empty, so restore callbacks forwarded by a task manager have no effect here.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	public boolean isLoginStarted() {
		return loginStarted;
	}

	public void setLoginStarted(boolean loginStarted) {
		this.loginStarted = loginStarted;
	}
}
