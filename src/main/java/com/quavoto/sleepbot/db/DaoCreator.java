/*
 * Abstract ORMLite open helper that creates one Dao for AccelRecord and one for SoundRecord the
 * first time each is asked for, then returns the cached instance on every later call. It stores
 * the application context rather than the context passed in.
 */
package com.quavoto.sleepbot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Class to help set up a database configuration for Dao access.
 */
public abstract class DaoCreator extends OrmLiteSqliteOpenHelper {

	private Dao<AccelRecord, Integer> accelDao;
	private Dao<SoundRecord, Integer> soundDao;
	protected Context context;

	public DaoCreator(final Context context, final String databaseName,
			final SQLiteDatabase.CursorFactory factory, final int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
		// The application context lives as long as the process, so holding it here does not keep a
		// shorter-lived caller such as an activity alive.
		this.context = context.getApplicationContext();
	}

	protected Dao<AccelRecord, Integer> getAccelRecordDao() throws SQLException {
		// This null check has no lock of its own; DatabaseHelper calls these getters inside its
		// lock on DatabaseHelper.class.
		if (accelDao == null) {
			accelDao = getDao(AccelRecord.class);
		}
		return accelDao;
	}

	protected Dao<SoundRecord, Integer> getSoundRecordDao()
			throws SQLException {
		if (soundDao == null) {
			soundDao = getDao(SoundRecord.class);
		}
		return soundDao;
	}

}
