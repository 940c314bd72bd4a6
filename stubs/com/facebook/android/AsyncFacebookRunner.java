/*
 * Stand-in for the old Facebook SDK's AsyncFacebookRunner. Facebook is never logged in here, so no
 * request is sent and no listener is called.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String response, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state) {
	}

	public void request(String graphPath, RequestListener listener) {
	}

	public void logout(Context context, RequestListener listener) {
	}
}
