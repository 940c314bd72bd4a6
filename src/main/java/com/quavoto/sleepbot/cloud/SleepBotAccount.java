package com.quavoto.sleepbot.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;


public class SleepBotAccount extends BasicSleepBotCloud {

	private ActivityAuth.AuthCompleteListener ls;
	private Runnable onDone;

	/**
	 * The stored session is restored into id and token before the listener and mode are set.
	 */
	public SleepBotAccount(Activity context, Handler handler, int mode, ActivityAuth.AuthCompleteListener ls, Runnable onDone) {
		super(context, handler);
		SleepBotSessionStore.restore(this, this.context);
		this.ls = ls;
		this.onDone = onDone;
		this.mode = mode;
	}

	/**
	 * data for Login - [ email, password, service ]
	 */
	@Override
	public void setData(String[] s) {
		data = s;
	}

	/**
	 * doing stuff in background - logging in to sleepbot.
	 */
	private void login() {
		// An array shorter than 2 makes login a silent no-op with no handler message, and a null
		// array throws.
		if (data.length >= 2) {
			ls.result = cloud.login(data[0], data[1]);
			ls.error = cloud.error;
			// Result and error are written to the listener before the runnable is posted, so the
			// handler reads them only after they are set.
			mHandler.post(onDone);
		}
	}

	public void logout() {
		SleepBotSessionStore.clear(context);
	}

	/**
	 * select account setup mode Login or Register
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * data for Register - [ email, password ]
	 */
	private void register() {
		if (data.length == 2) {
			SharedPreferences pref = context.getSharedPreferences(SleepBotSessionStore.KEY, Context.MODE_PRIVATE);
			// Registration also sends the current session token and expiry; if none are stored, an
			// empty string and "0" are sent.
			ls.result = cloud.register(data[0], data[1], pref.getString(SleepBotSessionStore.TOKEN, ""),
					String.valueOf(pref.getLong(SleepBotSessionStore.EXPIRES, 0)));
			ls.error = cloud.error;
			mHandler.post(onDone);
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
