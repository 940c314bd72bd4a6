/*
 * Stand-in for the dialog listener base of the old Facebook SDK's sample code: callers supply
 * onComplete; the other outcomes are ignored.
 */
package com.facebook.android;

public abstract class BaseDialogListener implements Facebook.DialogListener {
	public void onFacebookError(FacebookError e) {
	}

	public void onError(DialogError e) {
	}

	public void onCancel() {
	}
}
