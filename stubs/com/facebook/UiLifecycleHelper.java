/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper (a sign-in service, not served by any
 * registry). It passes session changes to its callback while its activity lives.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (callback != null && !Session.callbacks.contains(callback)) {
			Session.callbacks.add(callback);
		}
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		Session.callbacks.remove(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
