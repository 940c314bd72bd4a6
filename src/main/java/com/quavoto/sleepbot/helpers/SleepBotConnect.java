package com.quavoto.sleepbot.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Helper for other apps to start a SleepBot punch through an explicit package intent.
 */
public class SleepBotConnect {

	
    public static final int MODE_BOTH   = 0; // default
    public static final int MODE_WAKEUP = 1;
    public static final int MODE_SLEEP = 2;	
    
    /**Punch
     * 
     * @param context   - 	from context activity
     * @param mode      -	MODE_BOTH, MODE_WAKEUP, MODE_SLEEP
     * @param dialogfree -	in wake-up mode, skip the wake-up dialog
     * @param key
     * @param secret
     */
    public static void PunchTrigger(final Activity context, int mode, boolean dialogfree, String key, String secret) {
    	
    	// The key and secret go to the app as extras; api 1 marks the call as coming from this
    	// helper.
    	Intent i = new Intent().setAction(Intent.ACTION_RUN).setPackage("com.quavoto.sleepbot")
    	        .putExtra("key", key)
    			.putExtra("secret", secret)
    			.putExtra("api", 1)
    			.putExtra("debug", "alarm1");
    	
		// MODE_BOTH adds no mode extra and leaves the toggle to SleepBot; DialogFree only applies
		// to wake-up.
		if(mode == MODE_WAKEUP) {
			i.putExtra("Wake up", true);
			if(dialogfree)
				i.putExtra("DialogFree", true);
		}
		if(mode == MODE_SLEEP)
			i.putExtra("Sleep", true);

		// startActivity throws when no matching activity is installed, which is when the install
		// dialog is shown.
		try {
			context.startActivity(i);
		}
		catch (Exception e) {
			new AlertDialog.Builder(context)
			.setTitle("SleepBot not found")
			.setMessage("SleepBot is required to perform this action.")
			.setPositiveButton("Install", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Searches the market for the package name; with no market app installed there
					// is nothing to open and the dialog only closes.
					Uri uri = Uri.parse("market://search?q=pname:com.quavoto.sleepbot");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
					dialog.dismiss();
				}
			})
			.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			})
			.show();
		}
    }
}
