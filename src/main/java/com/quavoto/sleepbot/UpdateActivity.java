/*
 * Shows the bundled update notes: onCreate reads the raw update resource through Utilities.getData
 * and loads it into the WebView as UTF-8 HTML, leaving the view empty if reading throws. skip ends
 * the activity, and onStart and onStop open and close an analytics session.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.helpers.utils.Utilities;

import java.io.IOException;

public class UpdateActivity extends Activity {

	@Override
	public void onCreate (Bundle saved_instance) {
		super.onCreate(saved_instance);
		setContentView(R.layout.update);
		
		WebView intro = (WebView) findViewById(R.id.update_view);
        try {
			intro.loadData(Utilities.getData(this, R.raw.update), "text/html", "utf-8");
		} catch (IOException e) {
		}
        intro.invalidate();
	}
	
	public void skip(View v) {
		finish();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// send flurry events
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// send flurry page view events
		FlurryAgent.onPageView();
		
		FlurryAgent.onEvent(this.getClass().getSimpleName());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);		
	}
}
