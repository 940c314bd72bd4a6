/*
 * Robolectric tests of the main screen: the four-tab pager, the settings button and the
 * first-start tutorial. Each test builds the activity through start(), which runs setup() and then
 * drains the main looper so posted work has run before any view is checked. A @Before step sets
 * the static Preferences.sPrefs to null, so no value held there carries over from another test.
 */
package com.quavoto.sleepbot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.views.TabIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentActivityTest {

	@Before
	public void freshPreferences() {
		// Nulling this static field before each test keeps preference state from one test out of
		// the next; the tutorial test needs the activity to start as if for the first time.
		Preferences.sPrefs = null;
	}

	private MainFragmentActivity start() {
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		// setup() takes the activity through create, start and resume; idling the main looper
		// afterwards runs whatever was posted during those steps before the caller looks at views.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void tabsPageThePagerAndSettingsOpens() {
		MainFragmentActivity activity = start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.main_viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertTrue(((TabIndicator) activity.findViewById(R.id.tab1)).isActive());
		assertNotNull(activity.findViewById(R.id.home_push_button));

		int[] tabs = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
		int[] pageViews = { R.id.home_push_button, android.R.id.list, R.id.graph_container, R.id.sleepbot_list };
		// Tabs are clicked from last to first, so every click moves the pager away from its
		// current item and the last click lands on tab1; this also lets the check after the loop
		// see tab4 turn inactive.
		for (int i = tabs.length - 1; i >= 0; i--) {
			activity.findViewById(tabs[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(i, pager.getCurrentItem());
			assertTrue(((TabIndicator) activity.findViewById(tabs[i])).isActive());
			// Each page's own view (home button, list, graph container, entries list) must be
			// found from the activity, which shows that the pager has built the page for that tab.
			assertNotNull(activity.findViewById(pageViews[i]));
		}
		assertFalse(((TabIndicator) activity.findViewById(R.id.tab4)).isActive());

		activity.findViewById(R.id.settings).performClick();
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void tutorialShowsOnFirstStartOnly() {
		MainFragmentActivity activity = start();
		View tutorial = activity.findViewById(R.id.tutorial_views);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		ViewPager pages = (ViewPager) activity.findViewById(R.id.tutorial);
		pages.setCurrentItem(3);
		ShadowLooper.idleMainLooper();
		View finish = null;
		// The finish button sits on the tutorial page at position 3, but the ViewPager's child
		// order need not match page position, so every attached child is searched until one holds
		// it.
		for (int i = 0; i < pages.getChildCount() && finish == null; i++)
			finish = pages.getChildAt(i).findViewById(R.id.tutorial_finish);
		finish.performClick();
		assertEquals(View.GONE, tutorial.getVisibility());

		// A second activity started after the finish click must also hide the tutorial, so the
		// finish has to be kept beyond the first instance.
		assertEquals(View.GONE, start().findViewById(R.id.tutorial_views).getVisibility());
	}
}
