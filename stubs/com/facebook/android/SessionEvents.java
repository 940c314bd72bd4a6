/*
 * Stand-in for the session events of the old Facebook SDK's sample code: hands login errors and
 * logout steps on to the listeners added.
 */
package com.facebook.android;

import java.util.ArrayList;

public class SessionEvents {
	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	private static final ArrayList<AuthListener> authListeners = new ArrayList<AuthListener>();
	private static final ArrayList<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		logoutListeners.add(listener);
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new ArrayList<AuthListener>(authListeners))
			listener.onAuthFail(error);
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : new ArrayList<LogoutListener>(logoutListeners))
			listener.onLogoutBegin();
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : new ArrayList<LogoutListener>(logoutListeners))
			listener.onLogoutFinish();
	}
}
