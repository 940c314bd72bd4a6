/*
 * Gathers small static helpers that screens and services call directly: time formatting, dialog
 * builders, device and network probes, raw resource loading, file backup and battery checks. No
 * instance state is kept, and each method works only from its arguments, the Context it is given
 * and platform services. The many showConfirmDialog overloads resolve resource ids to strings and
 * funnel into the one String-based version, and showErrorDialog routes through those overloads.
 * The dialog methods catch their own exceptions, so a dialog that fails to show does not throw
 * back into the caller.
 */
package com.quavoto.sleepbot.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.models.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

public class AppUtils {
	
	/**
	 * Splits a decimal hour count into {hours, minutes}. The hour is truncated toward zero and the
	 * remainder is rounded to whole minutes. For example, 7.25 gives {7, 15}. An input of -1.5
	 * gives {-1, 30}, because the minute part is made positive and the sign stays on the hour.
	 */
	public static int[] getFormattedHour(double hours){
		int h = (int) hours;
		int m = (int) Math.round((hours - h) * 60);
		if (m > 0){
			// Rounding can reach a full hour: 1.999 gives m = round(59.94) = 60, which carries
			// over to {2, 0}.
			if (m == 60){
				h         = h + 1;
				m         = 0;
			}
		} else {
			// Negative input leaves a negative minute remainder. For -1.999, m = -60, and its
			// absolute value carries over to {-2, 0}, one hour further from zero.
			m             = Math.abs(m);
			if (m == 60){
				h         = h - 1;
				m         = 0;
			}	
		}
		return new int[]{h, m};
	}
	
	/**
	 * Zero-pads non-negative values below 10 to two digits, so 7 becomes "07". Values of 10 and
	 * up, and negative values such as -5, come back as plain String.valueOf text.
	 */
	public static String padTime(int time){
		if (time < 0){
			return String.valueOf(time);
		} else if (time < 10) {
			return "0" + time; 
		} else {
			return String.valueOf(time);
		}
	}
	
	/**
	 * Uses View.setBackground from API 16 and falls back to setBackgroundDrawable on older
	 * releases. The lint suppression is needed because the newer call is guarded only by this
	 * runtime check.
	 */
	@SuppressLint("NewApi")
	public static void setBackground(View view, Drawable drawable){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
	    } else {
	    	view.setBackgroundDrawable(drawable);
	    }
	}
	
	/**
	 * Reports whether the installed app lives on external storage by testing FLAG_EXTERNAL_STORAGE
	 * in its ApplicationInfo. It returns false below API 8, and also when the package lookup
	 * throws.
	 */
	public static boolean isOnSd(Context c){
        boolean is2sd = false;
        try {
        	if (isFroyoUp(c)){
	        	PackageManager pkg = c.getPackageManager();
	        	ApplicationInfo ai = pkg.getApplicationInfo(
	                    c.getApplicationContext().getPackageName(), 
	                    PackageManager.GET_META_DATA);
	        	is2sd = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        	}
        } catch (Exception e){}
        return is2sd;
	}
	
	/**
	 * Asks the user to confirm. The positive button then either shows a toast when MARKET equals
	 * MARKET_AMAZON, or opens BuildInfo.App2SDLink with ACTION_VIEW. A failure to start the viewer
	 * is ignored, and both buttons dismiss the dialog.
	 */
	public static void switchToApp2SD(final Activity context){
		new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.enable) + " App2SD")
		.setMessage(R.string.app2sd_enable_dialog_body)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	if (BuildInfo.MARKET.equals(BuildInfo.MARKET_AMAZON)){
            		Toast.makeText(context,  
            				"App2SD is not avaliable to our Amazon version due to signature issues from Amazon DRM.", 
            				Toast.LENGTH_LONG).show();
            		dialog.dismiss();
            	} else {
            		try {
        				context.startActivity(new Intent(Intent.ACTION_VIEW, 
        						Uri.parse(BuildInfo.App2SDLink)));
        			} catch (Exception e) {
        			}
            		dialog.dismiss();
            	}
            }
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
			
		})
		.show();
	}
	
	/**
	 * Formats the application's display metrics as text framed by newlines. A 720x1280 screen at
	 * density 2.0 with 320 dpi on both axes yields "Screen Info:720*1280 (2.0 - 320.0*320.0".
	 */
	public static String getDisplayMetrics(Activity activity){
		DisplayMetrics dm; 
		int screenWidth,screenHeight; 
		float density,xdpi,ydpi; 
		String result = "";
		dm=activity.getApplicationContext().getResources().getDisplayMetrics(); 
		screenWidth=dm.widthPixels; 
		screenHeight=dm.heightPixels; 
		density=dm.density; 
		xdpi=dm.xdpi; 
		ydpi=dm.ydpi; 
		result += "\nScreen Info:"+String.valueOf(screenWidth)+"*"+
				String.valueOf(screenHeight)+" (";
		result += String.valueOf(density)+" - "+
				String.valueOf(xdpi)+"*"+String.valueOf(ydpi)+"\n"; 
		return result;
	}
	
	/**
	 * Loads a raw resource as text and, when escape is set, percent-encodes the four characters #,
	 * ?, ' and %.
	 */
	public static String getData(Context c, int rawId, boolean escape) throws IOException{
		InputStream ins = c.getResources().openRawResource(rawId);
		byte[] buffer = new byte[ins.available()];
	    ins.read(buffer);
	    ins.close();
	    // The bytes are decoded with the platform default charset.
	    String html = new String(buffer);
	    // Each input character is examined once and its replacement is appended without being
	    // rescanned, so the % inside an emitted %23 is never encoded again. For example, "50% #1"
	    // becomes "50%25 %231".
	    if (escape){
	    	StringBuilder buf = new StringBuilder(html.length());
	        for (char ch: html.toCharArray()) {
	        	switch (ch){
	        	case '#':
	        		buf.append("%23");
	        		break;
	        	case '?':
	        		buf.append("%3f");
	        		break;
	        	case '\'':
	        		buf.append("%27");
	        		break;
	        	// Encoding a literal % keeps a later percent-decoding step from reading it as the
	        	// start of an escape.
	        	case '%':
	        		buf.append("%25");
	        		break;
	        	default:
	        		buf.append(ch);
	        	}
	        }
	        html = buf.toString();
	    }
	    return html;
	}
	
	/**
	 * Shows an error dialog whose single button builds a plain-text report and hands it to
	 * Functions.help. The report holds the title, then the activity's class name, "=>" and the
	 * exception message, then one stack frame per line.
	 */
	public static void sendDebugReport(final Exception e, final Activity context, final String title){
		try {
			new AlertDialog.Builder(context)
			.setTitle(R.string.error)
			.setMessage(R.string.found_bug_pillowbot)
			.setPositiveButton(R.string.send_bug_report, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
		            String msg = title + "\n";
		    		msg += context.getClass().getName() + "=>" + e.getMessage();
		    		StackTraceElement[] traces = e.getStackTrace();
		    		for (StackTraceElement el : traces){
		    			msg += "\n" + el.toString();
		    		}
		    		Functions.help(context, msg);
	            }
			})
			.show();
		} catch (RuntimeException ex){
			// A RuntimeException raised while building or showing the dialog is recorded through
			// CrashUtils together with the reported exception e, not the one caught here.
			CrashUtils.logException("Cannot start activity.", e);
		}
	}
	
	/**
	 * Shows a message with one button, labelled confirm, that finishes the activity. Cancelling
	 * with back or an outside touch also finishes it, so both ways of closing this dialog end the
	 * activity.
	 */
	public static void showTerminationDialogWithCancel(final Activity c, String title, String body){
		try {
			new AlertDialog.Builder(c)
			.setTitle(title)
			.setMessage(body)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					c.finish();
				}
			})
			.setNegativeButton(c.getString(R.string.confirm), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {						
					dialog.dismiss();
					c.finish();
				}
			})
			.show();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Central confirm dialog that every other showConfirmDialog overload delegates to. A null
	 * onConfirm is replaced by a listener that only dismisses. A null onCancel means there is no
	 * cancel button and no extra handling when the dialog is cancelled. Any exception from
	 * building or showing the dialog is printed and swallowed.
	 */
	public static void showConfirmDialog(Context c, String title, String body, 
			DialogInterface.OnClickListener onConfirm, final DialogInterface.OnClickListener onCancel){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(c)
			.setTitle(title)
			.setMessage(body);
			if (onConfirm == null){
				onConfirm = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {				
		            	dialog.dismiss();						
		            }
		        };
			}
			
			
			builder.setPositiveButton(c.getString(R.string.confirm),  onConfirm);
			
			if (onCancel != null){
				builder.setNegativeButton(c.getString(R.string.cancel), onCancel);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling with back or an outside touch goes to the same onCancel
						// listener with which set to 0. That value differs from BUTTON_NEGATIVE
						// (-2), so the listener can tell a cancel from a tap on the cancel button.
						onCancel.onClick(dialog, 0); 
					}
				});
			}
			builder.show();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * These overloads turn resource ids into strings with getString and pass null for any listener
	 * they omit. That gives a dismiss-only confirm button and, without onCancel, no cancel button.
	 */
	public static void showConfirmDialog(Context c, int title, int body, 
			DialogInterface.OnClickListener onConfirm, final DialogInterface.OnClickListener onCancel){
		showConfirmDialog(c, c.getString(title), c.getString(body), 
				onConfirm, onCancel);
	}
	
	public static void showConfirmDialog(Context c, int title, int body, 
			DialogInterface.OnClickListener onConfirm){
		showConfirmDialog(c, c.getString(title), c.getString(body), 
				onConfirm, null);
	}
	
	public static void showConfirmDialog(Context c, String title, int body, 
			DialogInterface.OnClickListener onConfirm){
		showConfirmDialog(c, title, c.getString(body), 
				onConfirm, null);
	}
	
	public static void showConfirmDialog(Context c, int title, int body){
		showConfirmDialog(c, c.getString(title), c.getString(body), 
				null, null);
	}
	
	public static void showConfirmDialog(Context c, String title, int body){
		showConfirmDialog(c, title, c.getString(body), 
				null, null);
	}
	
	public static void showConfirmDialog(Context c, String title, String body){
		showConfirmDialog(c, title, body, 
				null, null);
	}
	
	public static void showConfirmDialog(Context c, int title, String body){
		showConfirmDialog(c, c.getString(title), body, 
				null, null);
	}
	
	/**
	 * Error dialogs reuse the confirm dialog, with the error string resource as the title and a
	 * dismiss-only confirm button.
	 */
	public static void showErrorDialog(Context c, String error){
		showConfirmDialog(c, R.string.error, error);
	}
	
	public static void showErrorDialog(Context c, int error){
		showConfirmDialog(c, R.string.error, error);
	}
	
	/**
	 * Runs cat /proc/cpuinfo, keeps the first line that starts with "BogoMIPS", and parses the
	 * text from two characters after its colon as a float. A line such as "BogoMIPS : 38.40" gives
	 * 38.4, because Float.parseFloat trims the trailing newline. If no such line exists, s stays
	 * empty, the substring call throws and the method returns 0, as it does for any other failure.
	 */
	public static float getCpuClockSpeed(){
			try {
			    
			    StringBuilder s = new StringBuilder();
			    Process p = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			    BufferedReader 	input =  new BufferedReader(new InputStreamReader(p.getInputStream()));
			    String line;
			    while ((line = input.readLine()) != null && s.toString().length() == 0) {
			    	if (line.startsWith("BogoMIPS")){
			    		s.append(line + "\n");
			    	}			    	
			    }

			    return Float.parseFloat(s.substring(s.indexOf(":")+2,s.length()));
			} catch (Exception ex) {
				return 0;
			}
	}
	
	public static boolean hasAccountManager(Context context){
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
	}
	
	@Deprecated
	public static boolean isFroyoUp(Context context){
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
	/**
	 * Builds a device description from Build.DEVICE, MODEL and PRODUCT, then the value of the
	 * first "Hardware" line in /proc/cpuinfo. It ends with the os.version property, the
	 * incremental build and the SDK level. The device part is added before the process runs, so a
	 * read or parse failure still returns that prefix.
	 */
	public static String getHardwareName() {
		String hardwareInfo = "";
	    try {
		    StringBuilder s = new StringBuilder();
		    hardwareInfo += "\n Device: " + android.os.Build.DEVICE + " - " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";

		    Process p = Runtime.getRuntime().exec("cat /proc/cpuinfo");
		    BufferedReader 	input =  new BufferedReader(new InputStreamReader(p.getInputStream()));
		    String line;
		    while ((line = input.readLine()) != null && s.toString().length() == 0) {
		    	if (line.startsWith("Hardware")){
		    		s.append(line + "\n");
		    	}			    	
		    }
		    // The hardware value keeps its trailing newline, which puts the Android Info part on
		    // its own line.
		    String hardwarenamestr = s.substring(s.indexOf(":")+2,s.length());
		    hardwareInfo += hardwarenamestr + "\n Android Info : " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + " - " + android.os.Build.VERSION.SDK_INT + ")";
		    
		    
	      return hardwareInfo;
	    } catch (Exception ex) {
	      return hardwareInfo;
	    }
	}
	
	/**
	 * Copies src to dst through file channels, using one transferTo call that covers the source's
	 * size. FileOutputStream creates dst or truncates it. Channels and streams are closed in
	 * finally, and errors from closing the streams are ignored.
	 */
	public static void copyFile(File src, File dst) throws IOException {
	    FileInputStream in = new FileInputStream(src);
	    FileOutputStream out = new FileOutputStream(dst);
	    FileChannel inChannel = in.getChannel();
	    FileChannel outChannel = out.getChannel();
	    
	    try {
	      inChannel.transferTo(0, inChannel.size(), outChannel);
	    } finally {
	      if (inChannel != null) {
	    	  inChannel.close();
	      }
	      try {
	        in.close();
	      } catch (Exception e){}
	      if (outChannel != null) {
	    	  outChannel.close();
	      }
	      try {
	        out.close();
	      } catch (Exception e){}
	    }
	}
	
	/**
	 * Copies the named database file into BuildInfo.backupDir() under the same name. It does this
	 * only when the database exists and external storage is mounted, and otherwise does nothing.
	 * An IOException from the copy is printed and not rethrown, so the caller gets no result
	 * either way.
	 */
	public static void backupDB(Context context, String DBName){
	    File betaDB = context.getDatabasePath(DBName);
	    if (betaDB.exists()) {
	      String state = Environment.getExternalStorageState();
	      if (Environment.MEDIA_MOUNTED.equals(state)) {
	        File externalDB = new File(BuildInfo.backupDir(),
	        		DBName);
	        try {
				copyFile(betaDB, externalDB);
			} catch (IOException e) {
				e.printStackTrace();
			}
	      }
	    }
	}
	
	/**
	 * Counts the mobile network only when it is fully connected, whereas hasWifiNetworkAccess
	 * below also accepts a connection that is still being set up.
	 */
	public static boolean hasMobileNetworkAccess(Context c){
		boolean hasNetwork = false;
		
		ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr != null){
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null && mobile.isConnected()) {
				hasNetwork = true;
			} 
		}
		
		return hasNetwork;
	}
	
	/**
	 * A missing ConnectivityManager or wifi NetworkInfo yields false.
	 */
	public static boolean hasWifiNetworkAccess(Context c){
		boolean wifiAvailable = false;
		
		ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);		
		if (connMgr != null){
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    if (wifi != null && wifi.isConnectedOrConnecting()) {
		    	wifiAvailable = true;
		    }
		}
		
		return wifiAvailable;
	}
	
	/**
	 * When checkIfOnlyUseWifi is set and the syncOnlyOnWifi preference is on, only wifi counts.
	 * Otherwise either wifi or mobile, connected or connecting, is enough.
	 */
	public static boolean hasNetworkAccess(Context c, boolean checkIfOnlyUseWifi){
		// Starts as true, so the general branch returns true when no ConnectivityManager is
		// available.
		boolean hasNetwork = true;
		
		if (checkIfOnlyUseWifi && Preferences.syncOnlyOnWifi(c)){
			hasNetwork = hasWifiNetworkAccess(c);
			if (!hasNetwork) {
				SLog.d("Wifi is not on, sync won't happen.");
			}
		} else {
			ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connMgr != null){
				NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				hasNetwork = (wifi != null && wifi.isConnectedOrConnecting()) ||
						(mobile != null && mobile.isConnectedOrConnecting());
			}
		}
		return hasNetwork;
	}
	
	public static void initParse(Context c){
	}
	
	/**
	 * Registering for the sticky ACTION_BATTERY_CHANGED broadcast returns its latest intent at
	 * once, and the private overload reads that intent. A non-null alarmReceiver is also
	 * registered with this filter.
	 */
	public static boolean isCharging(BroadcastReceiver alarmReceiver, Context context){
		
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent intentReceived = context.registerReceiver(alarmReceiver, ifilter);
		return AppUtils.isCharging(intentReceived);
	}
	
	/**
	 * Treats the device as charging when the status is CHARGING or FULL, or when the plug type is
	 * AC or USB. On API 17 and up, WIRELESS also counts. For example, a DISCHARGING status with
	 * USB plugged in gives true.
	 */
	@SuppressLint("InlinedApi")
	private static boolean isCharging(Intent intentReceived){
		// A null battery intent yields true.
		boolean result = true;
		if(intentReceived != null){
			// Missing extras default to -1, which matches no status or plug constant, so an intent
			// without them gives false.
			int status = intentReceived.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			int plug = intentReceived.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL;
			boolean chargePlug = plug == BatteryManager.BATTERY_PLUGGED_AC 
					|| plug == BatteryManager.BATTERY_PLUGGED_USB;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				boolean chargePlugWireless = plug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
				isCharging |= chargePlug;
				result = isCharging || chargePlugWireless;
			} else {
				result = isCharging || chargePlug;
			}
		}
		return result;
	}
	
	/**
	 * Plays the default notification sound, if one is available.
	 * @param context
	 */
	public static void playNotificationSound(Context context) {
	    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	    Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
	    // Nothing plays when getRingtone returns null. Playback errors are reported through
	    // CrashUtils instead of being thrown.
	    if(r != null) {
		    try {
				r.play();
			} catch (Exception e) {
				CrashUtils.logException("Failed to play notification sound.", e);
			}
	    }
	}
}
