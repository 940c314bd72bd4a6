package com.quavoto.sleepbot.extras;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links of a page inside the in-app browser.
 */
public class InternalWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loads the link in this view; returning true keeps the system from opening another
		// browser.
		view.loadUrl(url);
		return true;
	}
}
