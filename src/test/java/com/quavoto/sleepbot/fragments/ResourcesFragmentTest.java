/*
 * Opens the fourth tab of MainFragmentActivity and checks that a tip and an article each start
 * RawHTMLActivity with their own page. openPage expands a list header, taps an item in it, builds
 * the started activity from its intent and returns the HTML its web view last loaded, so the test
 * can assert on each page's heading.
 */
package com.quavoto.sleepbot.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.activities.RawHTMLActivity;
import com.quavoto.sleepbot.models.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ResourcesFragmentTest {

	@Before
	public void freshPreferences() {
		Preferences.sPrefs = null;
	}

	private static String openPage(MainFragmentActivity main, int header, int item) {
		main.findViewById(header).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(item).performClick();
		Intent page = Shadows.shadowOf(main).getNextStartedActivity();
		// Fails at once if the tap started any activity other than RawHTMLActivity.
		assertEquals(RawHTMLActivity.class.getName(), page.getComponent().getClassName());
		RawHTMLActivity activity = Robolectric.buildActivity(RawHTMLActivity.class, page).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.web_view);
		return Shadows.shadowOf(web).getLastLoadData().data;
	}

	@Test
	public void aTipAndAnArticleOpenTheirPages() {
		MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		main.findViewById(R.id.tab4).performClick();
		ShadowLooper.idleMainLooper();

		// header and item are view ids: the list header to expand and the entry inside it.
		assertTrue(openPage(main, R.id.sleep, R.id.prepare_bedroom).contains("<h1>Prepare your bedroom</h1>"));
		assertTrue(openPage(main, R.id.learn, R.id.sleep_debt).contains("<h1>What is sleep debt</h1>"));
		// Opening one list closes the other.
		assertEquals(View.VISIBLE, main.findViewById(R.id.learn_list).getVisibility());
		// The learn list was opened last, so it shows and the sleep list is closed.
		assertEquals(View.GONE, main.findViewById(R.id.sleep_list).getVisibility());
	}
}
