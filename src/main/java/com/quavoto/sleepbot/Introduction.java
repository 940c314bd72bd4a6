/*
 * Shows the introduction as HTML read from a raw resource in a WebView, with buttons that open the
 * Quiz or close this screen, and a FlurryAgent analytics session between onStart and onStop.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.helpers.utils.Utilities;

import java.io.IOException;

public class Introduction extends Activity
{
	@Override
	public void onCreate(Bundle saved)
	{
		super.onCreate(saved);
		setContentView(R.layout.introduction);
		WebView intro = (WebView)findViewById(R.id.intro_view);
		try
		{
			// An IOException here is dropped, leaving the WebView empty rather than failing the
			// activity.
			intro.loadData(Utilities.getData(this, R.raw.intro), "text/html", "utf-8");
		}
		catch(IOException e){}

		intro.invalidate();
	}

	public void take_quiz(View v)
	{
		startActivity(new Intent(this, Quiz.class));
	}
	
	public void skip(View v)
	{
		finish();
	}

	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
		FlurryAgent.onEvent(this.getClass().getSimpleName());
	}

	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
