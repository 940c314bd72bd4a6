/*
 * Stand-in for the old Facebook SDK's DialogError: the error a Facebook dialog reports.
 */
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
