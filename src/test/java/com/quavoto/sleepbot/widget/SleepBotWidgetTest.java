/*
 * Checks the home-screen widget with Robolectric. With cleared preferences the widget starts on
 * the go-to-sleep image. A tap on it starts WidgetUpdater, and running that activity records the
 * user as asleep and redraws the widget with the wake-up image.
 */
package com.quavoto.sleepbot.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.WidgetUpdater;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.Functions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SleepBotWidgetTest {

	@Before
	public void freshPreferences() {
		// Clears the static sPrefs field so that state held over from an earlier test does not
		// decide what the widget shows.
		Preferences.sPrefs = null;
	}

	/**
	 * Compares resource ids rather than pixels: the shadow of the image's drawable reports which
	 * drawable resource it was created from.
	 */
	private static int shownImage(ShadowAppWidgetManager widgets, int id) {
		ImageView image = (ImageView) widgets.getViewFor(id).findViewById(R.id.widget_image);
		return Shadows.shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetShowsTheStateAndATapPunches() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(SleepBotWidget.class, R.layout.widget);
		assertEquals(R.drawable.widget_gotosleep, shownImage(widgets, id));

		widgets.getViewFor(id).findViewById(R.id.widget_image).performClick();
		// The tap only queues work on the main looper, so the started activity is not recorded
		// until the looper is idled.
		ShadowLooper.idleMainLooper();
		Intent tap = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(WidgetUpdater.class.getName(), tap.getComponent().getClassName());
		// Tapping only records the intent; the punch happens once WidgetUpdater is built with that
		// intent and taken through its lifecycle.
		Robolectric.buildActivity(WidgetUpdater.class, tap).setup();
		ShadowLooper.idleMainLooper();

		assertFalse(Functions.isAwake(app));
		assertEquals(R.drawable.widget_wakeup, shownImage(widgets, id));
	}
}
