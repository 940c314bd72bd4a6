/*
 * Stand-in for the login button of the old Facebook SDK's sample code: a tap asks Facebook to
 * authorize, and a failure goes to the session's auth listeners.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class LoginButton extends Button {
	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final Activity activity, final Facebook facebook, final String[] permissions) {
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				facebook.authorize(activity, permissions, new BaseDialogListener() {
					public void onComplete(Bundle values) {
					}

					@Override
					public void onError(DialogError e) {
						SessionEvents.onLoginError(e.getMessage());
					}
				});
			}
		});
	}
}
