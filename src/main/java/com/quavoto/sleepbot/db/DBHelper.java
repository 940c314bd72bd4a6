package com.quavoto.sleepbot.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavoto.sleepbot.utils.DayLightFix;
import com.quavoto.sleepbot.utils.SLog;

public class DBHelper extends SQLiteOpenHelper {

	/*
	 * Database related constants.
	 */
	public static final String DATABASE_NAME = "sleepbot.db";
	/**
	 * Raising this runs onUpgrade on existing installs. Add a matching guarded step there and
	 * update the CREATE statements to match.
	 */
	public static final int DATABASE_VERSION = 18;

	/*
	 * Constants for the hours table.
	 */
	public static final String HOURS_TABLE = "hours";
	/**
	 * A fresh install runs only onCreate, never onUpgrade, so this statement must list every hours
	 * column that the upgrade steps add.
	 */
	private static final String CREATE_HOURS_TABLE = "CREATE TABLE "
			+ HOURS_TABLE + " (" + "_id integer primary key autoincrement,"
			+ "sleep long," 
			+ "awake long," 
			+ "note text," 
			+ "user text,"
			+ "createdDate long," 
			+ "modifiedDate long," 
			+ "calendar_id integer," 
			+ "movement_id integer,"
			+ "voice_id integer," 
			+ "rating integer," 
			+ "aid text,"
			+ "calendar_name text,"
			+ "utc_offset integer,"
			+ "deleted integer,"
			+ "punch_token long"
			+ ");";
	
	/*
	 * Constants for the attribute table.
	 */
	public static final String AIDS_TABLE = "aids";
	/**
	 * Like the hours table, this must hold every aids column so that new installs match upgraded
	 * ones.
	 */
	private static final String CREATE_AIDS_TABLE = "CREATE TABLE "
			+ AIDS_TABLE + " (" + "_id integer primary key autoincrement,"
			+ "name text," 
			+ "user text," 
			+ "created long,"
			+ "modified long," 
			+ "deleted integer," 
			+ "type text,"
			+ "attributes text,"
			+ "defaults text,"
			+ "hide integer"
			+ ");";

	protected Context context;
	
	/*
	 * Action name constants.
	 */
	public static final String GET_ALL = "GET_ALL";
	public static final String PERM_DELETE = "PERM_DELETE";
	
	/**
	 * The Context is kept as given, so it lives as long as this helper.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_HOURS_TABLE);
		db.execSQL(CREATE_AIDS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step tests a version range rather than one exact version, so a database several
		// versions behind runs every later step in order. Each step logs and swallows its own
		// failure, so a failed step does not stop the ones after it.
		if (oldVersion <= 3 && newVersion >= 4) {
			try {
				//try to add each of the new columns
				from3to4(db);
			} catch (Exception e) {
				SLog.e("Something has went wrong.", e);
			}
		}
		if (oldVersion <= 4 && newVersion >= 5) {
			try {
				//try to add each of the new columns
				addColumnToHoursTable(db, "calendar_name", "text");
				// This creates the aids table on databases that predate it. It shares a try with
				// the column add above, so if the add throws, the table is not created here.
				db.execSQL(CREATE_AIDS_TABLE);
			} catch (Exception e) {
				SLog.e("Something has went wrong.", e);
			}
		}
		if (oldVersion <= 5 && newVersion >= 6) {
			try {
				addColumnToHoursTable(db, "utc_offset", "integer");
			} catch (Exception e) {
				SLog.e("Something has went wrong.", e);
			}
		}
		if (oldVersion <= 6 && newVersion >= 7) {
			try {
				addColumnToHoursTable(db, "deleted", "integer");
			} catch (Exception e) {
				SLog.e("Something has went wrong.", e);
			}
		}
		if (oldVersion <= 7 && newVersion >= 8) {
			try {
				//try to add each of the new columns
				addColumnToAidsTable(db, "deleted", "integer");
				addColumnToAidsTable(db, "type", "text");
				addColumnToAidsTable(db, "attributes", "text");
			} catch (Exception e) {
				SLog.e("Something has went wrong.", e);
			}
		}
		if (oldVersion <= 8 && newVersion >= 9) {
			try {
				//try to add each of the new columns
				addColumnToAidsTable(db, "defaults", "text");
				addColumnToAidsTable(db, "hide", "integer");
			} catch (Exception e) {
				SLog.e("Something has went wrong.", e);
			}
		}
		if (oldVersion <= 9 && newVersion >= 10) {
			try {
				//try to add each of the new columns
				addColumnToAidsTable(db, "defaults", "text");
				addColumnToAidsTable(db, "hide", "integer");
			} catch (Exception e) {
				SLog.e("Something has went wrong.", e);
			}
		}
		if (oldVersion <= 10 && newVersion >= 12) {
			try {
				//try to add each of the new columns
				addColumnToAidsTable(db, "isAuto", "integer");
				// This runs in the same try as the ALTER above it. If that ALTER throws, this call
				// is skipped.
				DayLightFix.fix_all_to_utc(db);
			} catch (Exception e) {
				SLog.e("Something has went wrong.", e);
			}
		}
		// This drops the aids table and every row in it, then rebuilds it from CREATE_AIDS_TABLE.
		// For databases at version 14 or below, this rebuild gives the current aids schema
		// whatever the earlier aids steps did.
		if (oldVersion <= 14 && newVersion >= 15) {
			try {
				db.execSQL("DROP TABLE IF EXISTS " + AIDS_TABLE);
				db.execSQL(CREATE_AIDS_TABLE);
			} catch (Exception e) {
				SLog.e("Something has went wrong.", e);
			}
		}
		if (oldVersion <= 16 && newVersion >= 17) {
			try {
				addColumnToHoursTable(db, "punch_token", "long");
			} catch (Exception e) {
				SLog.e("Something has went wrong.", e);
			}
		}
	}
	
	/**
	 * Adds the calendar_id, movement_id, voice_id, rating, and aid columns.
	 * @param db The Database we're upgrading.
	 */
	private void from3to4(SQLiteDatabase db){
		addColumnToHoursTable(db, "calendar_id", "integer");
		addColumnToHoursTable(db, "movement_id", "integer");
		addColumnToHoursTable(db, "voice_id", "integer");
		addColumnToHoursTable(db, "rating", "integer");
		addColumnToHoursTable(db, "aid", "text");
	}
	
	/**
	 * Adds a column to the Hours table.
	 * @param db The database we're upgrading.
	 * @param column_name the name of the column we're adding.
	 * @param type the type of column we're adding.
	 */
	private void addColumnToHoursTable(SQLiteDatabase db, String column_name, String type){
		// The column name and type are pasted straight into SQL, so pass only fixed literals.
		// SQLite throws if the column already exists.
		db.execSQL("ALTER TABLE " + HOURS_TABLE + " ADD COLUMN " + column_name 
				+ " " + type + ";");
	}
	
	/**
	 * Adds a column to the Aids table.
	 * @param db The database we're upgrading.
	 * @param column_name the name of the column we're adding.
	 * @param type the type of column we're adding.
	 */
	private void addColumnToAidsTable(SQLiteDatabase db, String column_name, String type){
		db.execSQL("ALTER TABLE " + AIDS_TABLE + " ADD COLUMN " + column_name 
				+ " " + type + ";");
	}

}
