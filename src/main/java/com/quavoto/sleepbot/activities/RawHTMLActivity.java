/*
 * Reads a raw resource through AppUtils.getData and shows its HTML in a WebView. showWebPage
 * starts the screen with the resource id as an extra.
 */
package com.quavoto.sleepbot.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.utils.AppUtils;

import java.io.IOException;

/**
 * Shows one raw HTML resource, named by the EXTRA_RAW_ID extra.
 */
public class RawHTMLActivity extends BaseSimpleActivity {
	public static final String EXTRA_RAW_ID = "raw_id";

	public static void showWebPage(Context context, int rawId) {
		context.startActivity(new Intent(context, RawHTMLActivity.class).putExtra(EXTRA_RAW_ID, rawId));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.raw_html);
		WebView page = (WebView) findViewById(R.id.web_view);
		try {
			// A missing extra gives id 0. If the resource can't be read, the IOException closes
			// the screen rather than showing a blank page.
			page.loadData(AppUtils.getData(this, getIntent().getIntExtra(EXTRA_RAW_ID, 0), true), "text/html", "utf-8");
		} catch (IOException e) {
			finish();
		}
	}
}
