/*
 * Stand-in for the Facebook SDK 3.x SessionState (a sign-in service, not served by any registry).
 */
package com.facebook;

public enum SessionState {
	/**
	 * Only three states here; the SDK's enum also has OPENING, OPENED and others.
	 */
	CREATED, CLOSED_LOGIN_FAILED, CLOSED
}
