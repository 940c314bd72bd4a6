/*
 * Displays the toprightactivity layout as a plain screen that closes when its skip handler runs,
 * and reports analytics to Flurry while visible.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;

/**
 * Shows the top info screen until the user skips it.
 */
public class TopInfoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toprightactivity);
    }

    public void skip(View v) {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The session opened here is ended in onStop, so each visible period forms one session,
        // logged with a page view and an event named after the class.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.onPageView();
        FlurryAgent.onEvent(getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
