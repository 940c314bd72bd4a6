/*
 * Records the resumed subclass's simple name under the Crashlytics key "Fragment" on every resume.
 */
package com.quavoto.sleepbot.fragments;

import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;

public class BaseFragment extends Fragment {
	public BaseFragment() {

	}

	@Override
	public void onResume() {
		super.onResume();
		Crashlytics.setString("Fragment", getClass().getSimpleName());
	}
}
