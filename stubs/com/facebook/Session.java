/*
 * Stand-in for the Facebook SDK 3.x Session (a sign-in service, not served by any registry). It is
 * never logged in: opening fails and reports that sign-in is not available.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	private static Session active;
	static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public boolean isOpened() {
		return false;
	}

	public String getApplicationId() {
		return null;
	}

	public void openForPublish(OpenRequest request) {
		state = SessionState.CLOSED_LOGIN_FAILED;
		Exception e = new UnsupportedOperationException("Facebook sign-in is not available");
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, e);
		}
	}

	public void close() {
		state = SessionState.CLOSED;
	}
}
