/*
 * Writes sleep records from the cursor inherited from Statistics into a CSV file on external
 * storage, and can wrap that file in a send intent. make_file_forClient creates the directory and
 * file, and write_data_export fills it with a header and one line per record. emailExport runs
 * that step, then stores an ACTION_SEND intent that the caller reads through getIntent. Failures
 * return false and leave a message in the public error field.
 */
package com.quavoto.sleepbot.helpers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.SleepBot;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Record;
import com.quavoto.sleepbot.models.Statistics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Exporter extends Statistics {
	
	public final static String TAG = "Exporter (Statistics) <3 Robin";
	public static int exim_projection[] = new int[]{
        0,
        1,
        2,
        4, 
        5,
        6, 
        3
    };
	
	public boolean mExternalStorageAvailable;
	public boolean mExternalStorageWriteable;
	public File f;
	public boolean attach;
	/**
	 * Status text after make_file_forClient: the success message with the directory, or an error
	 * message.
	 */
	public String error = "";
	
	/**
	 * Current date in the preferred format, slashes turned into underscores; used in the file name
	 * and the email subject.
	 */
	protected String time;
	protected String extra;
	
	private String subject;
	private String email_body;
	protected Intent intent;
	protected Activity activity;
	
	/**
	 * CSV header; write_data_export writes each record in the same column order.
	 */
	public static String table = 
        "Date, Sleep Time, Wake Time, Hours,Note\n";		
	
    /**
     * Returns null before any successful emailExport.
     */
    public Intent getIntent() {
    	return intent;
    }
	
    public boolean emailExport(long first, long last) {      
		// On failure the method returns before building an intent, so getIntent keeps its previous
		// value.
		boolean ret = make_file_forClient(first, last, SleepBot.getExportDir());
		if(!ret) return false;
		String sub =  this.subject+this.time;
		String []emaillist = new String[]{""};
		email_body = "";
		
		// Attaches the file as a file URI with read permission granted; the body is a newline
		// followed by the extra text.
		intent =  new Intent(Intent.ACTION_SEND)
					.setType("text/plain")
					.putExtra(Intent.EXTRA_EMAIL, emaillist)
					.putExtra(Intent.EXTRA_SUBJECT, sub)
					.putExtra(Intent.EXTRA_TEXT, email_body+"\n"+extra)
					.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(f))
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return true;	
	}	

    public Exporter(Activity activity, String extra) {
    	super(activity);
    	this.activity = activity;
        subject = "SleepBot: " + activity.getString(R.string.data_export_start);
        this.extra = extra;
        String dateFormat = Preferences.getDateFormat(activity);
        // Uses the default locale; e.g. dd/MM/yyyy output becomes dd_MM_yyyy so it can appear in a
        // file name.
        time = new SimpleDateFormat(dateFormat).format(new Date());
        time = time.replaceAll("/", "_");
	}


    /**
     * saves the data to SD card. Filename `date`_`start_ms`.csv where `date`
     * is the current date in the preferred format and `start_ms` is the time
     * since epoch at the start of the save.
     */	
	public boolean make_file_forClient(long start, long end, String choice) {
		boolean ret = true;
		String state = Environment.getExternalStorageState();
		
		
		// Writing is tried only when external storage is mounted read-write.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// The success message is set first, and any failure below overwrites it.
			error = activity.getString(R.string.save_good_start)+"\""+ choice+"\"";
			//create the file.
            String filename = this.time + "_" + System.currentTimeMillis() + ".csv";
            //write the file.

            FileOutputStream f_out = null;
            		
            f = new File(choice);
   			f.mkdirs();

            f = new File(choice + "/" + filename);
       		try {
       			f.createNewFile();
       			f_out = new FileOutputStream(f);
       			// When start equals end the file is left empty and still counts as success.
       			if(start != end) write_data_export(f_out);
        		
            }  catch (FileNotFoundException e) {
            	error = activity.getString(R.string.error_file_create);
            	e.printStackTrace();
            	ret = false;
            }  catch (IOException e) {
                error =  activity.getString(R.string.error_file_write);
                e.printStackTrace();
                ret = false;
            } catch /*Empty*/ (Exception e) {
                // Also catches the exception write_data_export throws when the cursor has no rows.
                error =  activity.getString(R.string.error_export_empty);
                ret = false;
            } finally {
				try {
					// If the stream was never opened, close throws and the close-error text is
					// appended to the existing message.
					f_out.close();
				} catch (Exception e) {
            		if(error!=null) error = error + "\n"+  activity.getString(R.string.error_file_close);
            		ret = false;
				}
	         }
			
        }
		
		 else {
	         error = activity.getString(R.string.error_file_sd_missing);
	         ret = false;
	     }

        return ret;
	}
	
    
    /**
     * writes the rows of the current cursor to the already open
     * fileOutputStream; throws if there are none.
     * 
     * @param fileOutputStream open output stream.
     */
    private void write_data_export(FileOutputStream fileOutputStream
            ) throws Exception {
        Cursor cursor = this.cur;
        if (!cursor.moveToFirst()) {
            // The empty-export message goes into the file before the throw, so the file is not
            // blank.
            fileOutputStream.write((activity.getString(R.string.error_export_empty)).getBytes());
            throw new Exception();
        }

        fileOutputStream.write(table.getBytes());

        do {
        	try {
        		// Rows whose column 14 holds 1 are skipped; continue in a do-while jumps to
        		// moveToNext. If reading column 14 throws, the row is kept.
        		int type = cursor.getInt(14);
        		if(type ==1) continue;
        		
        	} catch (Exception e) {}
        	  
	    	Record rec = new Record(activity);
	    	
	    	rec.setSleepTime(cursor.getLong(1));
	    	rec.setAwakeTime(cursor.getLong(2));
	    	rec.setNote(cursor.getString(3));
	    	
	    	// Order matches the header: date formatted from the wake time, sleep text, wake text,
	    	// duration, note.
	    	String line = rec.get_awake_formatted()+",";
	        line += rec.get_sleep_text()+",";
	        line += rec.get_awake_text()+","; 
	        	
	        line +=  rec.getDuration_formatted() +",";
	        line += rec.getNote()+"\n";
        
        	// getBytes encodes with the platform default charset.
        	fileOutputStream.write(line.getBytes());
        } while (cursor.moveToNext());
    }	
    
}
