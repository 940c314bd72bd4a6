/*
 * Stand-in for the Facebook SDK 3.x Request (a sign-in service, not served by any registry).
 * Nothing is posted: without an open session the callback gets an error response.
 */
package com.facebook;

import android.os.Bundle;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	private Callback callback;
	private Session session;

	public void setGraphPath(String path) {
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setParameters(Bundle parameters) {
	}

	public void setHttpMethod(HttpMethod method) {
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void executeAsync() {
		if (callback != null) {
			callback.onCompleted(new Response(session != null && session.isOpened() ? null : "session is not open"));
		}
	}
}
