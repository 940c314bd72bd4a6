/*
 * Builds a user-timeline request for a fixed Twitter feed account and fetches it through the
 * shared ApiCaller, passing the response to processTwits. Because run is empty, the class is used
 * by calling getSleepBotTwits directly rather than as a thread.
 */
package com.quavoto.sleepbot.cloud.twitter;

import android.app.Activity;
import android.os.Handler;

import com.quavoto.sleepbot.cloud.runnables.BasicSleepBotCloud;

public class SimpleTwitterClient extends BasicSleepBotCloud {

	public SimpleTwitterClient(Activity context, Handler handler) {
		super(context, handler);
	}

	public static final String domain = "http://api.twitter.com/1";
	public static final String user_timeline = "/statuses/user_timeline.json?";
	public static final String screen_name = "nightowl_feed";

	/**
	 * last <i>int count</i> twits from the app's account
	 */
	public String getSleepBotTwits(int count) {
		// Example: count 5 gives the timeline URL ending
		// screen_name=nightowl_feed&include_entities=true&trim_user=true&count=5.
		String s = domain + user_timeline + "screen_name=" + screen_name + "&include_entities=true&trim_user=true&count=" + count;
		String response = cloud.doCustomGet(s, null);
		return processTwits(response);
	}

	private String processTwits(String response) {
		return null;
	}

	@Override
	public void run() {
	}

}
