package com.quavoto.sleepbot.cloud.runnables;

import android.app.Activity;
import android.os.Handler;

import com.quavoto.sleepbot.cloud.ApiCaller;
import com.quavoto.sleepbot.cloud.SleepBotSessionStore;

/**
 * basic Sleepbot cloud caller 
 *
 */
public abstract class BasicSleepBotCloud implements Runnable {
	
	protected int id;
	protected String token;
	protected String[] data;
	protected int mode;
	protected Handler mHandler;
	protected ApiCaller cloud;
	protected Activity context;

	
	public BasicSleepBotCloud(Activity context,Handler mHandler) {
		super();
		this.context = context;
		this.mHandler = mHandler;
		// The ApiCaller is handed this instance before the subclass constructor runs, so subclass
		// fields are still unset at this point.
		this.cloud =new ApiCaller(this);
	}

	public Activity getContext() {
		return context;
	}
	
	

	public void setAccessToken(String token) {
		this.token = token;
	}

	public void setID(int userid) {
		this.id =userid;
	}
	
	public boolean isSessionValid(){
		return SleepBotSessionStore.isSessionValid(getContext());
	}
	
	

	public void setData(String[] data) {
		this.data = data;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	
	
}
