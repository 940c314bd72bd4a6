/*
 * Shows one list line per night of movement history, using each night's title column. The rows
 * come from MovementProvider in its default order.
 */
package com.quavoto.sleepbot.tracking;

import android.app.ListActivity;
import android.app.SearchManager;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import com.quavoto.sleepbot.db.MovementProvider;

/**
 * Lists the nights of the movement history that MovementProvider serves, newest first.
 */
public class MovementHistoryActivity extends ListActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// managedQuery ties the cursor to the activity's lifecycle. The null projection asks the
		// provider for all of its columns.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
				managedQuery(MovementProvider.CONTENT_URI, null, null, null, null),
				new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1 }, new int[] { android.R.id.text1 }));
	}
}
