/*
 * ListActivity version of the database-connected activity. getDatabaseHelper lazily takes the
 * shared OpenHelperManager helper, reOpenDatabaseHelper swaps in a privately built DatabaseHelper,
 * and onDestroy releases the shared one and closes the private one. onStart and onStop bracket an
 * analytics session named after the concrete class.
 */
package com.quavoto.sleepbot.helpers.async.activities.sleepbot;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.db.DatabaseHelper;
import com.quavoto.sleepbot.helpers.async.activities.TaskManagedListActivity;
import com.quavoto.sleepbot.utils.BuildInfo;

/**
 * Connects the database to this activity
 */
public class TrackedTaskManagedDatabaseListActivity extends TaskManagedListActivity implements DatabaseOpener {

	private DatabaseHelper databaseHelper = null;

	private DatabaseHelper newHelper = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.quavoto.sleepbot.helpers.async.activities.TaskManagedListActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing only when a shared helper was obtained keeps OpenHelperManager's count
		// balanced with the getHelper call.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		if (newHelper != null) {
			newHelper.close();
		}
	}

	@Override
	public DatabaseHelper getDatabaseHelper() {
		// Once reopened, the private helper is returned even though a shared one may never have
		// been fetched.
		if (newHelper != null) {
			return newHelper;
		}
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	public void reOpenDatabaseHelper() {
		// Old helpers are dropped before construction, so at most one of the two fields is
		// non-null afterwards.
		if (newHelper != null) {
			newHelper.close();
			newHelper = null;
		}
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		newHelper = new DatabaseHelper(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, BuildInfo.FLURRY_ID);
		FlurryAgent.onPageView();
		FlurryAgent.onEvent(this.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
