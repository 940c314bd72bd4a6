/*
 * Shows release notes: the raw HTML resource R.raw.update is read through AppUtils.getData into a
 * WebView, and skip closes the screen.
 */
package com.quavoto.sleepbot.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.utils.AppUtils;

import java.io.IOException;

public class UpdateActivity extends BaseSimpleActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);
		WebView intro = (WebView) findViewById(R.id.update_view);
		// A failed read is ignored, leaving the WebView empty instead of closing the activity.
		try {
			intro.loadData(AppUtils.getData(this, R.raw.update, true), "text/html", "utf-8");
		} catch (IOException e) {
			// ignore
		}
		intro.invalidate();
	}

	/**
	 * Public with a View parameter so it can be bound as an onClick handler from the layout.
	 */
	public void skip(View view) {
		finish();
	}

}
