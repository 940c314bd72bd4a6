/*
 * A base activity that gives subclasses a DatabaseHelper on demand, plus crash-report and
 * analytics hooks tied to the lifecycle. A call to reOpenDatabaseHelper replaces the shared helper
 * with a private one. onDestroy releases whichever helper is held.
 */
package com.quavoto.sleepbot.activities;

import android.app.Activity;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.db.DatabaseHelper;

public abstract class BaseSimpleActivity extends Activity implements DatabaseOpener {
    /**
     * Obtained from OpenHelperManager, so each acquisition has to be matched by releaseHelper
     * rather than close.
     */
    private DatabaseHelper databaseHelper = null;
    private DatabaseHelper newHelper = null;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Release the old helper
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }

        if (newHelper != null) {
            newHelper.close();
            newHelper = null;
        }
    }

    public DatabaseHelper getDatabaseHelper() {
        // Once reOpenDatabaseHelper has run, its private helper wins over the shared one until
        // destroy.
        if (newHelper != null) {
            return newHelper;
        } else {
            if (databaseHelper == null) {
                databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
            }
            return databaseHelper;
        }
    }

    protected void onResume() {
        super.onResume();
        // Tags crash reports with the class name of the activity that was last resumed.
        Crashlytics.setString("Activity", getClass().getSimpleName());
    }

    /**
     * Releases any current database helpers and opens a fresh one.
     */
    public void reOpenDatabaseHelper() {
        if (newHelper != null) {
            newHelper.close();
            newHelper = null;
        }

        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }

        // Created directly rather than through the manager, so it is closed directly.
        newHelper = new DatabaseHelper(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // An analytics session is opened on each start and closed again in onStop.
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
