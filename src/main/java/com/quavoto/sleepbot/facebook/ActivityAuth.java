/*
 * Shows a login screen that restores any saved session, starts login at once when that session is
 * not valid, and closes itself as soon as the shared session events report success or failure.
 */
package com.quavoto.sleepbot.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.LoginButton;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.quavoto.sleepbot.R;

public class ActivityAuth extends Activity {
	private Facebook mFacebook;
	private LoginButton mLoginButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fb_auth);

		mLoginButton = (LoginButton) findViewById(R.id.login);

		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		SessionStore.restore(mFacebook, this);

		// Registered before the automatic click below so that the outcome of an immediate login
		// reaches this listener.
		SessionEvents.addAuthListener(new AutoAuthListener());

		mLoginButton.init(this, mFacebook, new String[] { "offline_access",
				"publish_stream" });
		if (!mFacebook.isSessionValid()) {
			// Starts login without waiting for the user to press the button.
			mLoginButton.performClick();
		}

	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Hands the login result to the SDK so it can finish authorization.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	public class AutoAuthListener implements SessionEvents.AuthListener {

		@Override
		public void onAuthSucceed() {
			ActivityAuth.this.finish();
		}

		@Override
		public void onAuthFail(String error) {
			// Shows the error text before closing.
			Toast.makeText(ActivityAuth.this, error, Toast.LENGTH_LONG).show();
			ActivityAuth.this.finish();
		}

	}
}
