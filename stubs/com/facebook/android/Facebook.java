/*
 * Stand-in for the old Facebook SDK's Facebook class (a sign-in service, not served by any
 * registry). It is never logged in: authorizing and dialogs report that Facebook is not available.
 */
package com.facebook.android;

import java.io.IOException;
import java.net.MalformedURLException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	static final String NOT_AVAILABLE = "Facebook is not available";

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public boolean isSessionValid() {
		return false;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onError(new DialogError(NOT_AVAILABLE));
	}

	/**
	 * The result is ignored, unlike the SDK, which uses it to finish the login.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onError(new DialogError(NOT_AVAILABLE));
	}

	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws MalformedURLException, IOException {
		throw new IOException(NOT_AVAILABLE);
	}
}
