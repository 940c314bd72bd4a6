/*
 * Base for background cloud calls: each subclass is a Runnable holding a user id, access token,
 * request data and mode, set through setters before it runs. The constructor builds an ApiCaller
 * from this object, and an optional Handler carries results back to the caller's thread.
 */
package com.quavoto.sleepbot.cloud;

import android.content.Context;
import android.os.Handler;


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
	protected Context context;

	
	public BasicSleepBotCloud(Context context) {
		// Leaves the handler null, so a subclass that posts results needs the two-argument
		// constructor.
		this(context, null);
	}

	public BasicSleepBotCloud(Context context,Handler mHandler) {
		super();
		this.context = context;
		this.mHandler = mHandler;
		this.cloud =new ApiCaller(this);
	}

	public Context getContext() {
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
