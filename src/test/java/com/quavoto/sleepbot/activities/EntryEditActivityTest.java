/*
 * Tests the entry editor on rows inserted directly into HoursProvider. edit() inserts one entry
 * with fixed sleep and wake times, the note dreamt and the given movement_id. It then opens
 * EntryEditActivity with ACTION_EDIT on the entry's URI. The first test follows the graphs and
 * share buttons, and the second deletes entries through the provider.
 */
package com.quavoto.sleepbot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.Rows;
import com.quavoto.sleepbot.db.DBHelper;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class EntryEditActivityTest {

	@Before
	public void freshPreferences() {
		Preferences.sPrefs = null;
	}

	private Activity edit(int movement) {
		ContentValues values = new ContentValues();
		values.put("sleep", 1000000000000L);
		// 1 h 59.6 min, which rounds to 2 h 0 min.
		values.put("awake", 1000000000000L + 7176000L);
		values.put("note", "dreamt");
		// With movement_id 0 the graphs view is gone. With 1, a click on it opens
		// ZoomedSensorGraphs for the same entry.
		values.put("movement_id", movement);
		Uri entry = RuntimeEnvironment.getApplication().getContentResolver().insert(HoursProvider.CONTENT_URI, values);
		return Robolectric.buildActivity(EntryEditActivity.class, new Intent(Intent.ACTION_EDIT, entry)).setup().get();
	}

	@Test
	public void anEntryWithMovementOpensItsGraphsAndSharesAsText() {
		assertEquals(View.GONE, edit(0).findViewById(R.id.graphs).getVisibility());

		Activity editor = edit(1);
		editor.findViewById(R.id.graphs).performClick();
		Intent graphs = Shadows.shadowOf(editor).getNextStartedActivity();
		assertEquals(ZoomedSensorGraphs.class.getName(), graphs.getComponent().getClassName());
		assertEquals(editor.getIntent().getData(), graphs.getData());

		editor.findViewById(R.id.share_image).performClick();
		// The started intent carries the actual share intent in EXTRA_INTENT.
		Intent share = Shadows.shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// 7,176,000 ms is 119.6 minutes, which shows as 2h 0m, followed by the note.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("(2h 0m),  dreamt"));
		assertEquals("2 hours 0 minutes", ((TextView) editor.findViewById(R.id.editor_duration)).getText().toString());
	}

	@Test
	public void anEntryIsDeletedByItsAddressWithASelectionOrForGood() {
		ContentResolver entries = RuntimeEnvironment.getApplication().getContentResolver();
		// Each call inserts a separate entry noted dreamt, and only the first is renamed nap.
		Uri nap = edit(0).getIntent().getData();
		Uri night = edit(0).getIntent().getData();
		ContentValues note = new ContentValues();
		note.put("note", "nap");
		entries.update(nap, note, null, null);

		// Deleting by the entry's URI together with a matching selection removes exactly that one
		// row.
		assertEquals(1, entries.delete(nap, "note=?", new String[] { "nap" }));
		// the deleted nap stays hidden from a selection with OR in it
		assertEquals(1, Rows.count(HoursProvider.CONTENT_URI, "note=? OR note=?", "nap", "dreamt"));
		// With PERM_DELETE as the selection, the second entry is removed and the call returns 1.
		assertEquals(1, entries.delete(night, DBHelper.PERM_DELETE, null));
		// This selection still counts the hidden nap, while the permanently deleted night is gone.
		assertEquals(1, Rows.count(HoursProvider.CONTENT_URI, DBHelper.GET_ALL + "1"));
	}
}
