/*
 * Performs the PushButton click action as soon as it is created, passing this activity and a null
 * view, and sets no layout of its own. onConfigurationChanged only calls through to the
 * superclass.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.quavoto.sleepbot.helpers.PushButton;
import com.quavoto.sleepbot.models.Statistics;

/**
 * Runs the push button action as soon as it is created.
 *
 */
public class WidgetUpdater extends Activity {
	
	Statistics stat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		(new PushButton(this)).onClick(null);
	}
    @Override
    public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
    }
}
