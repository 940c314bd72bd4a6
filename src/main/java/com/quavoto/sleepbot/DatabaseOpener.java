package com.quavoto.sleepbot;

import com.quavoto.sleepbot.db.DatabaseHelper;

/**
 * A component that owns a DatabaseHelper for the sensor records and can reopen it.
 */
public interface DatabaseOpener {
	/**
	 * Returns the private helper after reOpenDatabaseHelper, else the shared one.
	 */
	DatabaseHelper getDatabaseHelper();

	/**
	 * Any helper obtained before this call may be closed; fetch it again afterwards.
	 */
	void reOpenDatabaseHelper();
}
