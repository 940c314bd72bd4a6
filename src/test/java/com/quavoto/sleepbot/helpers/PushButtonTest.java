package com.quavoto.sleepbot.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushButtonTest {

	@Before
	public void freshPreferences() {
		Preferences.sPrefs = null;
	}

	@Test
	public void sleepThenWakePunchStoresOneRatedEntry() throws Exception {
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("now " + System.currentTimeMillis());
		activity.findViewById(R.id.home_push_button).performClick();
		ShadowLooper.idleMainLooper();
		long slept = Preferences.getSleepTime(activity);
		assertTrue(slept > 0);

		Preferences.setSleepTime(activity, slept - 7 * 3600000L);
		System.out.println("now " + System.currentTimeMillis() + " slept " + slept);
		activity.findViewById(R.id.home_push_button).performClick();
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(4);
		((EditText) dialog.findViewById(R.id.notes)).setText("slept well");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Cursor c = activity.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		System.out.println(c.getLong(1) + " " + c.getLong(2) + " " + c.getString(3) + " " + c.getInt(10));
		c.close();
		System.out.println(((TextView) activity.findViewById(R.id.home_sleep_hour)).getText() + "" + ((TextView) activity.findViewById(R.id.home_sleep_minute)).getText()
			+ " alt " + ((TextView) activity.findViewById(R.id.hiddenText)).getText());
	}
}
