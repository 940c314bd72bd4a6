/*
 * Writes sleep records to a CSV file on external storage, prepares a send intent attaching it, and
 * reads such a CSV back into the hours content provider. It extends Statistics, whose cursor cur
 * supplies the rows that write_data_export writes. emailExport calls make_file_forClient first,
 * which sets the file f and the error message, and builds the intent returned by getIntent only if
 * the file was written. restoreFromExport skips the header and inserts one record per later line,
 * parsed by comma positions.
 */
package com.quavoto.sleepbot.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;

import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.db.DatabaseHelper;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Record;
import com.quavoto.sleepbot.models.Statistics;
import com.quavoto.sleepbot.utils.BuildInfo;
import com.quavoto.sleepbot.utils.SLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CsvExporter extends Statistics {
	public File f;
	/**
	 * Header row written first in every non-empty export; restoring skips the first line for this
	 * reason.
	 */
	public static String table = "Date, Sleep Time, Wake Time, Hours,Note\n";
	public String error = "";
	public static int exim_projection[] = { 0, 1, 2, 4, 5, 6, 3 };
	protected Intent intent;
	private String subject;
	private String email_body;
	protected String extra;
	protected String time;
	protected DatabaseOpener dbOpener;
	public boolean mExternalStorageWriteable;
	public boolean mExternalStorageAvailable;
	public boolean attach;

	public CsvExporter( Activity ctx, String extra, DatabaseOpener dbOpener ) {
		super( ctx );
		subject = "SleepBot: " + ctx.getString( R.string.data_export_start );
		this.extra = extra;
		SimpleDateFormat df = new SimpleDateFormat( Preferences.getDateFormat( ctx ), Locale.US );
		this.time = df.format( new Date() );
		// The formatted date goes into the file name, where a slash would add a directory level.
		time = time.replaceAll( "/", "_" );
		this.dbOpener = dbOpener;
		
	}
	
	public DatabaseHelper getDatabaseHelper() {
		return dbOpener == null ? null : dbOpener.getDatabaseHelper();
	}

	public boolean emailExport( long tbegin, long tend ) {
		if ( make_file_forClient( tbegin, tend , BuildInfo.dirExport() ) ) {

			// This local subject appends the timestamp, leaving the field unchanged for later
			// calls.
			String subject = this.subject + time;
			email_body = "";
			intent = new Intent( Intent.ACTION_SEND ).setType( "text/plain" )
					.putExtra( Intent.EXTRA_EMAIL, new String[] { "" } )
					.putExtra( Intent.EXTRA_SUBJECT, subject )
					.putExtra( Intent.EXTRA_TEXT, email_body + "\n" + extra )
					.putExtra( Intent.EXTRA_STREAM, Uri.fromFile( f ) )
					.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			return true;

		}
		return false;

	}

	public boolean make_file_forClient( long tbegin, long tend , String dir ) {
		boolean ret = true;
		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			// On success error holds this message naming the directory; later failures overwrite
			// it.
			error = getActivity().getString( R.string.save_good_start );
			error += "\"" + dir + "\"";

			FileOutputStream fos = null;
			// The current milliseconds in the name keep repeated exports from reusing a file.
			String fname = time + "_" + System.currentTimeMillis() + ".csv";
			f = new File( dir );
			f.mkdirs();

			f = new File( dir + "/" + fname );
			try {
				f.createNewFile();
				fos = new FileOutputStream( f );

				// Equal bounds create the file and still report success.
				if ( tbegin == tend ) {
					// empty range: the file is left empty
				} else
					write_data_export( fos );

			} catch ( FileNotFoundException e ) {

				error = getActivity().getString( R.string.error_file_create );
				e.printStackTrace();
				ret = false;
			} catch ( IOException e ) {
				error = getActivity().getString( R.string.error_file_write );
				e.printStackTrace();
				ret = false;
			} catch ( Exception e ) {
				e.printStackTrace();
				error = getActivity().getString( R.string.error_export_empty );

				ret = false;
			} finally {
				try {
					// If creating the file failed, fos is null and close throws; that is caught
					// below, appends the close message and returns false.
					fos.close();
				} catch ( Exception e ) {
					if ( error != null )
						error += "\n" + getActivity().getString( R.string.error_file_close );
					ret = false;
				}
			}
		} else {
			ret = false;
			error = getActivity().getString( R.string.error_file_sd_missing );
		}
		return ret;
	}

	public int restoreFromExport( Activity ctx , File f,int format_id) {
		int result =0;
		CharSequence format_string[] = ctx.getResources().getTextArray(
				R.array.date_entrie_values );
		// An out-of-range index falls back to the last listed date format.
		if(format_id>=format_string.length)
			format_id = format_string.length-1;
		// The pattern is the date format followed directly by HH:mm, matching the date and wake
		// text joined without a separator.
		SimpleDateFormat sdf = new SimpleDateFormat(format_string[format_id]+"HH:mm",
				Locale.US );
		SLog.d("Start restoring from {} using {} - HH:mm",new Object[]{f ,format_id,format_string[format_id]} );
		BufferedReader data_File = null;
		try {
			data_File = new BufferedReader( new FileReader( f ) );
			data_File.readLine();
			for ( String line = data_File.readLine(); line != null; line = data_File.readLine() ) {
				SLog.d( "read : {}",line );
				// Fields are found by comma positions: date before the first comma, sleep text
				// skipped, wake text third, hours fourth.
				int tempi = line.indexOf( ',' );
				String date = line.substring( 0, tempi );
				int tempii = line.indexOf( ',', tempi + 1 );
				tempi = line.indexOf( ',', tempii + 1 );
				String awake_text = line.substring( tempii + 1, tempi );
				tempii = line.indexOf( ',', tempi + 1 );
								
				String hour_text = line.substring( tempi + 1, tempii );
				
				long at = sdf.parse( date + awake_text ).getTime();				
				// Sleep time is wake time minus hours; 7.5 hours puts it 27,000,000 ms earlier.
				long st = (long)(at-Double.parseDouble(hour_text)*DateUtils.HOUR_IN_MILLIS);
				String note;
				// Everything after the fourth comma is the note, so commas inside a note survive.
				if(tempii+1<line.length())
					note = line.substring( tempii + 1 );
				else note = "";
				ContentValues initialValues = new ContentValues();
				initialValues.put( "sleep" , st );
				initialValues.put( "awake" , at );
				initialValues.put( "note" , note );
				String id = ctx.getContentResolver()
						.insert( HoursProvider.CONTENT_URI, initialValues ).toString();
				
				SLog.d( "{}: {}, {} to {}, Awake Text: {}, {}",new Object[]{date,note,st,at,awake_text,id} );

				result++;
			}
			data_File.close();
			Preferences.setLastSynchTime( ctx, 0 ); // Sync whole database

		} catch ( Exception e ) {
			e.printStackTrace();
			try {
				if ( data_File != null )
					data_File.close();
			} catch ( IOException closeError ) {
			}
			return -1;
		}
		
		return result;
	}

	private void write_data_export( FileOutputStream fos ) throws Exception {
		// An empty cursor leaves the empty-export message in the file before throwing.
		if ( !cur.moveToFirst() ) {
			fos.write( getActivity().getString( R.string.error_export_empty ).getBytes() );
			throw new Exception();
		}
		fos.write( table.getBytes() );

		do {
			int ignored = 0;
			try {
				ignored = cur.getInt( 14 );
			} catch ( Exception e ) {
				// unreadable flag: export the record
			}
			
			// Rows whose column 14 holds 1 are left out of the export.
			if ( ignored != 1 ) {
				Record record = new Record( getActivity() );
				record.setSleepTime( cur.getLong( 1 ) );
				record.setAwakeTime( cur.getLong( 2 ) );
				record.setNote( cur.getString( 3 ) );
				// Column order matches the header and the positions restoreFromExport reads.
				fos.write( (
						record.get_awake_formatted() + "," + record.get_sleep_text() + ","
								+ record.get_awake_text() + "," + record.getDuration_formatted()
								+ "," + record.getNote()
						+ "\n" ).getBytes() );

			}

		} while ( cur.moveToNext() );
	}

	/**
	 * Null until emailExport succeeds.
	 */
	public Intent getIntent() {
		return intent;
	}

}
