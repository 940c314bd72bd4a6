/*
 * Opens the sensor database, creates the AccelRecord and SoundRecord tables, and upgrades older
 * schemas one ALTER TABLE step at a time. Each save, query and delete method locks on
 * DatabaseHelper.class and rethrows SQLException as an unchecked RuntimeException. Records are
 * found by punch token, or by a time window when the token is 0. Deleting sound records by token
 * or window also deletes their files on disk, working in batches.
 */
package com.quavoto.sleepbot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavoto.sleepbot.utils.SLog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class DatabaseHelper extends DaoCreator {
	/**
	 * onUpgrade has steps up to version 6, so raising this number needs a matching new step there.
	 */
	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "sensor.db";
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public DatabaseHelper(Context context, String databasename, SQLiteDatabase.CursorFactory cursor, int version) {
		super(context, databasename, cursor, version);
	}
	
	/**
	 * A failure while logging the close is reported to Crashlytics rather than thrown, so logging
	 * cannot turn a successful close into an error.
	 */
	@Override
	public void close() {
		super.close();
		try{
			Crashlytics.log("Database was closed: " + SLog.getCallingLine());
		}
		catch (Exception e){
			Crashlytics.logException(e);
		}
		
	}

	/**
	 * The override cannot throw SQLException, so a failure to create a table is rethrown unchecked
	 * and the success log line is skipped.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connection) {
		try {
			TableUtils.createTable(connection, AccelRecord.class);
			TableUtils.createTable(connection, SoundRecord.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		Crashlytics.log("Database was created.");
	}

	private void addColumnToTable(SQLiteDatabase db, String table, String colName, String type){
			db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + colName + " " + type + ";");
	}
	/**
	 * A step runs when the old version is at or below its base and the new version reaches its
	 * target, so going from 3 to 6 applies all three steps in order. No exception is caught here,
	 * so a failing ALTER propagates out of the upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connection, int fromVersion,
						  int toVersion) {
		if (fromVersion <= 3 && toVersion >= 4) {
			addColumnToTable(db, "soundRecord", "remotePath", "text");
		}
		if (fromVersion <= 4 && toVersion >= 5) {
			addColumnToTable(db, "soundRecord", "punchToken", "long");
			addColumnToTable(db, "accelRecord", "punchToken", "long");
		}
		if (fromVersion <= 5 && toVersion >= 6) {
			addColumnToTable(db, "soundRecord", "interval", "integer");
			addColumnToTable(db, "soundRecord", "fileEnd", "long");
			addColumnToTable(db, "accelRecord", "interval", "integer");
		}
	}
	
	public TransactionManager createTransactionManager(){
		return new TransactionManager(getConnectionSource());
	}
	
	/**
	 * The record's values are bound before createOrUpdate, so the row stores them. The method
	 * returns the id the record holds after the write, and passes the flag on to bindValuesToData.
	 */
	public Integer saveSoundRecord(SoundRecord soundRecord, boolean ignoreDoubleBindings) {
		try {
			// The lock is the class object, shared by every instance, so DAO use is serialized
			// across all helpers in the process.
			synchronized(DatabaseHelper.class){
				Dao<SoundRecord, Integer> dao = getSoundRecordDao();
				soundRecord.bindValuesToData(ignoreDoubleBindings);
				dao.createOrUpdate(soundRecord);
				SLog.d("Adding sound entry: {}", soundRecord);
				return soundRecord.getId();
			}
			} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public Integer saveSoundRecord(SoundRecord soundRecord) {
		return saveSoundRecord(soundRecord, false);
	}

	public SoundRecord getSoundRecord(int nid) {
		try {
			synchronized (DatabaseHelper.class) {
				Dao<SoundRecord, Integer> dao = getSoundRecordDao();
				return dao.queryForId(nid);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public List<SoundRecord> getSoundRecords(){
		try {
			synchronized (DatabaseHelper.class){
				Dao<SoundRecord, Integer> dao = getSoundRecordDao();
				return dao.queryForAll();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Deprecated
	public AccelRecord getAccelRecordStartedAt(long start){
		try{
			synchronized (DatabaseHelper.class){
				Dao<AccelRecord, Integer> dao = getAccelRecordDao();
				List<AccelRecord> ar = dao.query(dao.queryBuilder().where().eq("startTime", start)
						.prepare());
				// If several records share this start time, the first one returned is used; if
				// none do, the result is null.
				return (ar.size() == 0) ? null : ar.get(0);
			}
		} catch(SQLException sqle){
			throw new RuntimeException(sqle);
		}
	}
	
	public void deleteAccelRecords(long token){
		try{
			synchronized (DatabaseHelper.class){
				Dao<AccelRecord, Integer> dao = getAccelRecordDao();
				List<AccelRecord> records = null;
				// A token of 0 means no query is made, so nothing is deleted.
				if (token != 0){
					records = dao.queryForEq("punchToken", token);
				}

				if (records != null && records.size() > 0){
					dao.delete(records);
				}
			}
		} catch(SQLException sqle){
			throw new RuntimeException(sqle);
		}
	}
	
	public void deleteSoundRecords(long token, long start, long end){
		try{
			synchronized (DatabaseHelper.class){
				Dao<SoundRecord, Integer> dao = getSoundRecordDao();
				// getSoundRecords takes the same monitor again; Java monitors are reentrant, so
				// this does not deadlock.
				List<SoundRecord> records = getSoundRecords(token, start, end);

				if (records != null && records.size() > 0){
					for(SoundRecord sr : records){
						// The files are removed before their rows, and each File.delete result is
						// ignored.
						if (sr.getFilePath() != null){
							new File(sr.getFilePath()).delete();
						}
					}
					
					// The rows are deleted ten at a time. With 23 records, t=0 deletes indexes
					// 0-9, t=10 deletes 10-19, t=20 deletes 20-22, and t=30 ends the loop.
					int batch_size = 10;
					List<SoundRecord> toDelete = new ArrayList<SoundRecord>();
					for (int t = 0; t < records.size();){
						for (int i = 0; i < batch_size; i++){
							if ((t + i) < records.size())
								toDelete.add(records.get(t + i));
							else
								break;
						}
						
						dao.delete(toDelete);
						toDelete.clear();
						t += batch_size;
					}
					
					if (toDelete.size() > 0)
						dao.delete(toDelete);
				}
			}
		} catch(SQLException sqle){
			throw new RuntimeException(sqle);
		}
	}
	
	public AccelRecord getAccelRecord(long token){
		return getAccelRecord(token, 0, 0);
	}
	
	public AccelRecord getAccelRecord(long token, long start, long end){
		try{
			synchronized (DatabaseHelper.class){
				Dao<AccelRecord, Integer> dao = getAccelRecordDao();
				List<AccelRecord> ar;
				// With token 0, the query matches records whose startTime is at most start +
				// 120000 and whose endTime is at least end, meaning records that cover the window,
				// with slack allowed on the start.
				if (token == 0)
					ar = dao.query(dao.queryBuilder().orderBy("startTime", true).where()
							.le("startTime", start + 120000).and().ge("endTime", end).prepare());
				else
					ar = dao.query(dao.queryBuilder().orderBy("startTime", true).where()
						.eq("punchToken", token).prepare());
				
				// This keeps the record with the longest duration. Because of the <= test and the
				// ascending order, a tie goes to the later start: durations 5, 8, 8 pick the third
				// record. An empty list gives null, and a record with a negative duration is never
				// chosen.
				AccelRecord best = null;
				long max = 0;
				for (AccelRecord a : ar){
					if (max <= (a.getEndTime() - a.getStartTime())){
						max = a.getEndTime() - a.getStartTime();
						best = a;
					}
				}
				
				return best;
			}
		} catch(SQLException sqle){
			throw new RuntimeException(sqle);
		} catch(IllegalStateException ise){
			throw new RuntimeException("Database is for ormlite? " + this.isOpen(), ise);
		}
	}
	
	@Deprecated
	private List<SoundRecord> getSoundRecordsBetween(long start, long end){
		try{
			synchronized (DatabaseHelper.class){
				Dao<SoundRecord, Integer> dao = getSoundRecordDao();
				return dao.query(dao.queryBuilder().orderBy("startTime", true).where()
						.ge("startTime", start).and().le("endTime", end).prepare());
			}
		} catch(SQLException sqle){
			throw new RuntimeException(sqle);
		}
	}
	
	public List<SoundRecord> getSoundRecords(long token, long start, long end){
		try{
			synchronized (DatabaseHelper.class){
				Dao<SoundRecord, Integer> dao = getSoundRecordDao();
				// A token of 0 switches to the time-window query; any other token returns every
				// record with that punchToken, ordered by startTime.
				return token == 0 ? getSoundRecordsBetween(start, end) :
					dao.query(dao.queryBuilder().orderBy("startTime", true).where()
						.eq("punchToken", token).prepare());
			}
		}
		 catch(SQLException sqle){
			throw new RuntimeException(sqle);
		}
	}
	
	public void deleteSoundRecord(final SoundRecord soundRecord)
			throws SQLException {
		synchronized (DatabaseHelper.class){
		// The delete runs inside a transaction. Unlike deleteSoundRecords, it removes only the row
		// and not the file.
		createTransactionManager().callInTransaction(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				Dao<SoundRecord, Integer> dao = getSoundRecordDao();
				try {
					dao.delete(soundRecord);
					return null;
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		});
		}

	}
	
	/* AccelRecord methods **/
	
	public Integer saveAccelRecord(AccelRecord accelRecord) {
		try {
			synchronized(DatabaseHelper.class){
				Dao<AccelRecord, Integer> dao = getAccelRecordDao();
				// Accel records are always bound with the flag set to false.
				accelRecord.bindValuesToData(false);
				dao.createOrUpdate(accelRecord);
				return accelRecord.getId();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A call with an int argument resolves to this id lookup; a long argument goes to the token
	 * overload above.
	 */
	public AccelRecord getAccelRecord(int nid) {
		try {
			synchronized(DatabaseHelper.class){
				Dao<AccelRecord, Integer> dao = getAccelRecordDao();
				return dao.queryForId(nid);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	public List<AccelRecord> getAccelRecords(){
		try {
			synchronized(DatabaseHelper.class){
				Dao<AccelRecord, Integer> dao = getAccelRecordDao();
				return dao.queryForAll();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void deleteAccelRecord(final AccelRecord accelRecord)
			throws SQLException {
		synchronized(DatabaseHelper.class){
		// Any SQLException from the delete is wrapped inside the callable, so it leaves
		// callInTransaction as an unchecked exception.
		createTransactionManager().callInTransaction(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				Dao<AccelRecord, Integer> dao = getAccelRecordDao();
				try {
					dao.delete(accelRecord);
					return null;
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		});
		}

	}

}
