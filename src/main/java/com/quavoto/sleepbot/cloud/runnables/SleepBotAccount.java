package com.quavoto.sleepbot.cloud.runnables;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

import com.quavoto.sleepbot.cloud.ActivityAuth;
import com.quavoto.sleepbot.cloud.SleepBotSessionStore;

public class SleepBotAccount extends BasicSleepBotCloud {

	private ActivityAuth.AuthCompleteListener ls;

	/**
	 * The stored session is restored into id and token before the listener and mode are set.
	 */
	public SleepBotAccount(Activity context, Handler handler, int MODE, ActivityAuth.AuthCompleteListener ls) {
		super(context, handler);
		SleepBotSessionStore.restore(this, this.context);
		this.ls = ls;
		mode = MODE;
	}

	/**
	 * data for Login - [ email, password ]
	 */
	@Override
	public void setData(String[] s) {
		data = s;
	}

	/**
	 * doing stuff in background - logging in to sleepbot.
	 */
	private void login() {
		// Any array whose length is not exactly 2 makes login a silent no-op with no handler
		// message, and a null array throws.
		if (data.length == 2) {
			ls.result = cloud.login(data[0], data[1]);
			ls.error = cloud.error;
			// Result and error are written to the listener before the empty message, so the
			// handler reads them only after they are set.
			mHandler.sendEmptyMessage(0);
		}
	}

	public void logout() {
		SleepBotSessionStore.clear(context);
	}

	/**
	 * select account setup mode Login or Register
	 */
	public void setMode(int MODE) {
		mode = MODE;
	}

	/**
	 * data for Register - [ email, password ]
	 */
	private void register() {
		if (data.length == 2) {
			SharedPreferences pref = context.getSharedPreferences("sleepbot_session", 0);
			// Registration also sends the current session token and expiry; if none are stored, an
			// empty string and "0" are sent.
			ls.result = cloud.register(data[0], data[1], pref.getString("sleepbot_access_token", ""),
					String.valueOf(pref.getLong("sleepbot_expires", 0)));
			ls.error = cloud.error;
			mHandler.sendEmptyMessage(0);
		}
	}

	
	public void run() {
		
		// Mode 0 logs in and mode 1 registers; any other value does nothing.
		switch (mode) {
		case 0:
			login();
			break;
		case 1:
			register();
			break;
		default:
			break;
		}
		
	}




}
