/*
 * Shows a web page in a WebView that fills the activity, with JavaScript and built-in zoom on and
 * page callbacks going to InternalWebViewClient. The intent's url extra picks the page, with the
 * site_url string resource used when it is absent, and the wide extra (false by default) sets wide
 * viewport mode. onStart and onStop bracket an analytics session.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.extras.InternalWebViewClient;

/**
 * Internal view browser
 *
 */
public class VisitSite extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		// supports zooming
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setWebViewClient(new InternalWebViewClient());
		
		String url = getIntent().getStringExtra("url");
		webview.getSettings().setUseWideViewPort(getIntent().getBooleanExtra("wide", false));
		if(url == null){
			webview.loadUrl(getString(R.string.site_url));
		}
		else{
			webview.loadUrl(url);
		}
		
		setContentView(webview);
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
