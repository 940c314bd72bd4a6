/*
 * Tests the aids list together with its editor. @Before sets up the list. A click on the add
 * button or on a row starts AidsEditActivity. editor() checks that the manifest resolves that
 * intent to the editor and then sets the editor up. close() clicks an editor button, expects the
 * editor to finish, and pauses and resumes the list so that it shows the change. rows and row read
 * the list's adapter, and one test works on AidsProvider directly.
 */
package com.quavoto.sleepbot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.Rows;
import com.quavoto.sleepbot.db.AidsProvider;
import com.quavoto.sleepbot.db.DBHelper;
import com.quavoto.sleepbot.models.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AidsListActivityTest {

	private ActivityController<AidsListActivity> list;
	/**
	 * editing holds the latest editor's controller so a test can drive that editor's lifecycle.
	 */
	private ActivityController<AidsEditActivity> editing;

	@Before
	public void start() {
		Preferences.sPrefs = null;
		list = Robolectric.buildActivity(AidsListActivity.class).setup();
	}

	/**
	 * Searches depth-first for the first Button whose text equals the string resource and returns
	 * null if there is none. A caller's performClick on that null then throws.
	 */
	private static View button(View root, int text) {
		if (root instanceof Button && ((Button) root).getText().toString().equals(root.getContext().getString(text)))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = button(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Opens the editor that the list started, as the manifest resolves it. */
	private AidsEditActivity editor() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = Shadows.shadowOf(list.get()).getNextStartedActivity();
		// resolveType adds the MIME type that the content URI maps to, so filters that match on
		// type can resolve the intent. The untyped original is still the intent that gets started.
		Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(app));
		assertEquals(AidsEditActivity.class.getName(), app.getPackageManager().resolveActivity(typed, 0).activityInfo.name);
		editing = Robolectric.buildActivity(AidsEditActivity.class, intent).setup();
		AidsEditActivity edit = editing.get();
		ShadowLooper.idleMainLooper();
		return edit;
	}

	private void close(Activity edit, int button) {
		button(edit.getWindow().getDecorView(), button).performClick();
		assertTrue(edit.isFinishing());
		// Pausing and resuming the list makes it pick up what the editor saved or deleted.
		list.pause().resume();
	}

	private ListView rows() {
		return (ListView) list.get().findViewById(R.id.attribute_list);
	}

	private View row(int position) {
		// No convertView is passed, so each call builds a fresh row from the adapter's current
		// data.
		return rows().getAdapter().getView(position, null, rows());
	}

	@Test
	public void anAidIsAddedEditedAndDeleted() {
		Activity activity = list.get();
		assertEquals(0, rows().getAdapter().getCount());

		button(activity.getWindow().getDecorView(), R.string.attribute_add).performClick();
		AidsEditActivity edit = editor();
		((EditText) edit.findViewById(R.id.name)).setText("Chamomile tea");
		((Spinner) edit.findViewById(R.id.type)).setSelection(2);
		ShadowLooper.idleMainLooper();
		// The editor goes through a full stop and restart before saving. The name and the type at
		// spinner position 2 must survive, and they show as the number type.
		editing.pause().stop().restart().start().resume();
		close(edit, R.string.save);
		assertEquals(1, rows().getAdapter().getCount());
		assertEquals("Chamomile tea", ((TextView) row(0).findViewById(R.id.name)).getText().toString());
		assertEquals(activity.getString(R.string.attribute_type_number), ((TextView) row(0).findViewById(R.id.type)).getText().toString());

		// A click on a row's name opens that aid in the editor.
		row(0).findViewById(R.id.name).performClick();
		edit = editor();
		assertEquals("Chamomile tea", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		((EditText) edit.findViewById(R.id.name)).setText("Earplugs");
		close(edit, R.string.save);
		assertEquals("Earplugs", ((TextView) row(0).findViewById(R.id.name)).getText().toString());

		button(activity.getWindow().getDecorView(), R.string.attribute_add).performClick();
		edit = editor();
		((EditText) edit.findViewById(R.id.name)).setText("Melatonin");
		close(edit, R.string.save);
		// The view for row 0 is kept and later reused after that row is deleted, as a scrolling
		// list recycles views.
		View recycled = row(0);
		recycled.findViewById(R.id.type).performClick();
		close(editor(), R.string.menu_delete);
		// Rebinding the kept view to the new row 0 must point its checkbox and name clicks at the
		// aid now in that position, Melatonin.
		rows().getAdapter().getView(0, recycled, rows()).findViewById(R.id.show_default).performClick();
		recycled.findViewById(R.id.name).performClick();
		edit = editor();
		assertEquals("Melatonin", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		close(edit, R.string.cancel);
		// After the cancel, one row remains, and it is ticked by the click made on the rebound
		// view.
		assertEquals(1, rows().getAdapter().getCount());
		assertTrue(((CheckBox) row(0).findViewById(R.id.show_default)).isChecked());

		// Unticked, then bound again as scrolling back to it does: it stays unticked after a reload.
		View shown = row(0);
		shown.findViewById(R.id.show_default).performClick();
		rows().getAdapter().getView(0, shown, rows());
		list.pause().resume();
		assertFalse(((CheckBox) row(0).findViewById(R.id.show_default)).isChecked());
	}

	@Test
	public void aDeletedAidStaysHiddenAndAnAidIsDeletedForGood() {
		ContentResolver aids = list.get().getContentResolver();
		Uri[] added = new Uri[2];
		String[] names = { "Chamomile tea", "Earplugs" };
		// Both aids are inserted straight through the resolver, and the returned URIs are kept.
		for (int i = 0; i < 2; i++) {
			ContentValues v = new ContentValues();
			v.put(AidsProvider.AidsColumn.NAME, names[i]);
			added[i] = aids.insert(AidsProvider.CONTENT_URI, v);
		}
		aids.delete(added[0], null, null);
		// A plain delete of the first aid hides it, so a selection naming both finds only
		// Earplugs.
		assertEquals(1, Rows.count(AidsProvider.CONTENT_URI, "name=? OR name=?", names));
		// With PERM_DELETE as the selection, the second aid is removed, and the delete returns 1.
		assertEquals(1, aids.delete(added[1], DBHelper.PERM_DELETE, null));
		// With GET_ALL as the selection, the hidden first aid is still counted, which makes 1.
		assertEquals(1, Rows.count(AidsProvider.CONTENT_URI, DBHelper.GET_ALL));
	}

	@Test
	public void cancellingANewAidLeavesNoRow() {
		button(list.get().getWindow().getDecorView(), R.string.attribute_add).performClick();
		// Cancelling the editor for a new aid must leave the list empty, with no row left over
		// from opening it.
		close(editor(), R.string.cancel);
		assertEquals(0, rows().getAdapter().getCount());
	}
}
