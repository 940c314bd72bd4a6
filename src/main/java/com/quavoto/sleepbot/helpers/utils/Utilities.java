/*
 * Static helpers shared across the app: time-of-day formatting, dialog builders, device and
 * hardware descriptions for bug reports, raw-resource loading and database backup to external
 * storage. No method keeps state beyond the log tag constant, so they can be called in any order.
 * Each dialog helper builds an AlertDialog and shows it at once, and every showConfirmDialog and
 * showErrorDialog overload ends in the String,String form after resolving resource ids. The CPU
 * and hardware readers run a shell cat of /proc/cpuinfo and parse the first matching line, falling
 * back to a default when anything fails.
 */
package com.quavoto.sleepbot.helpers.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.SleepBot;
import com.quavoto.sleepbot.utils.Functions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;

public class Utilities {
   private static final String TAG = "SleepBot";

   /**
    * Builds a per-class tag such as "SleepBot - Record_Wrapper" from the fixed prefix and the
    * simple class name.
    */
   public static String getTag(Class<?> c) {
      StringBuilder builder = new StringBuilder();
      builder.append(TAG).append(" - ").append(c.getSimpleName());
      return builder.toString();
   }

   public static void logDebug(Class<?> c, String message) {
   }

   /**
    * Splits a fractional hour count into {hour, minute}; the cast truncates toward zero and the
    * minutes are rounded, so 7.5 gives {7, 30}, while 7.999 rounds to 60 minutes, which carries
    * into {8, 0}.
    */
   public static int[] getFormattedHour(double time) {
      int hour = (int) time;
      int min = (int) Math.round((time - hour) * 60);

      // Negative times give zero or negative minutes: -1.5 yields hour -1 and minutes -30,
      // returned as {-1, 30}; -0.999 yields hour 0 and minutes -60, which borrows into {-1, 0}.
      if (min <= 0) {
         min = Math.abs(min);
         if (min == 60) {
            hour--;
            min = 0;
         }
      } else if (min == 60) {
         hour++;
         min = 0;
      }

      return new int[] { hour, min };
   }

   /**
    * Zero-pads only the single digits 0 to 9, so 5 becomes "05", while 12 stays "12" and negatives
    * such as -3 come back unpadded.
    */
   public static String padTime(int c) {
      if (c < 0) {
         return String.valueOf(c);
      } else if (c < 10) {
         return '0' + String.valueOf(c);
      } else {
         return String.valueOf(c);
      }
   }

   /**
    * Reports whether the installed package carries the external-storage flag, checking the API
    * level first so older platforms return false without querying the package manager.
    */
   public static boolean isOnSd(Context context){
      boolean result = false;
      try {
         if(!app2SDAvailable(context))
            return false;
         PackageManager pkg = context.getPackageManager();
         ApplicationInfo ai = pkg.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
         // Any failure, including an unknown package, leaves the result false.
         result = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
      } catch (Exception e) {};

      return result;
   }

   /**
    * Asks for confirmation before leaving the app for the separate App2SD download; the confirm
    * handler branches on the build's market constant, showing a toast instead of opening the
    * browser for the excluded market.
    */
   public static void switchToApp2SD(final Activity context){
      new AlertDialog.Builder(context)
              .setTitle(context.getString(R.string.enable) + " App2SD")
              .setMessage(R.string.app2sd_enable_dialog_body)
              .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                    if (SleepBot.MARKET.equals(SleepBot.MARKET_AMAZON)) {
                       Toast.makeText(context, "App2SD is not avaliable to our Amazon version due to signature issues from Amazon DRM.", Toast.LENGTH_LONG).show();
                       dialog.dismiss();
                    } else {
                       // A failed launch, for example when no activity handles the view intent, is
                       // swallowed and the dialog still closes.
                       try {
                          context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.app-files.example/SleepBot_1_9_3_sd.apk")));
                       } catch (Exception e) {
                       }
                       dialog.dismiss();
                    }
                 }
              })
              .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                 }
              }).show();
   }

   /**
    * Reads metrics through the application context and returns text such as "\nScreen Info:480*800
    * (1.5 - 240.0*240.0\n", giving pixel size, density scale and per-axis dpi.
    */
   public static String getDisplayMetrics(Activity activity){
      String result = "";
      DisplayMetrics dm = activity.getApplicationContext().getResources().getDisplayMetrics();
      int screenWidth = dm.widthPixels;
      int screenHeight = dm.heightPixels;
      float density  = dm.density;
      float xdpi = dm.xdpi;
      float ydpi = dm.ydpi;
      result += "\nScreen Info:" + String.valueOf(screenWidth) + "*" + String.valueOf(screenHeight) + " (";
      result += String.valueOf(density) + " - " + String.valueOf(xdpi)+ "*" +String.valueOf(ydpi) +"\n";
      return result;
   }

   /**
    * Loads a raw resource into a String with the platform default charset and percent-escapes four
    * characters that carry meaning in URLs; each character is handled once, so "50%?" becomes
    * "50%25%3f" without re-escaping the inserted percent signs.
    */
   public static String getData(Context context, int id) throws IOException{
      InputStream inputStream = context.getResources().openRawResource(id);
      byte[] buffer = new byte[inputStream.available()];
      inputStream.read(buffer);
      inputStream.close();
      String html = new String(buffer);
      StringBuilder buf= new StringBuilder(html.length());
      for (char c : html.toCharArray()) {
         switch (c) {
            case '%': buf.append("%25"); break;
            case '#': buf.append("%23"); break;
            case '\'': buf.append("%27"); break;
            case '?': buf.append("%3f"); break;
            default: buf.append(c);
         }
      }
      return buf.toString();
   }

   /**
    * Shows an error dialog whose single button passes a report to Functions.help; the report holds
    * the title, then the activity class name joined to the exception message by "=>", then one
    * stack frame per line.
    */
   public static void sendDebugReport(final Exception e, final Activity context, final String title) {
      new AlertDialog.Builder(context)
              .setTitle(R.string.error)
              .setMessage(R.string.found_bug_pillowbot)
              .setPositiveButton(R.string.send_bug_report, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    String msg = title + "\n";
                    msg += context.getClass().getName() + "=>" + e.getMessage();
                    StackTraceElement[] traces = e.getStackTrace();
                    for (StackTraceElement el : traces)
                       msg += "\n" + el.toString();

                    Functions.help(context, msg);
                 }
              })
              .show();
   }

   /**
    * Shows a dialog whose only button, labelled with the confirm string and placed in the negative
    * slot, just dismisses it; any exception while building or showing is printed rather than
    * thrown.
    */
   public static void showConfirmDialog(Context context, String title, String body) {
      try {
         new AlertDialog.Builder(context)
                 .setTitle(title)
                 .setMessage(body)
                 .setNegativeButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                    }
                 })
                 .show();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Resolves both resource ids to strings and delegates to the String form; the next two
    * overloads do the same for a single id argument.
    */
   public static void showConfirmDialog(Context context, int title, int body) {
      showConfirmDialog(context, context.getString(title), context.getString(body));
   }

   public static void showConfirmDialog(Context context, String title, int body) {
      showConfirmDialog(context, title, context.getString(body));
   }

   public static void showConfirmDialog(Context context, int title, String body) {
      showConfirmDialog(context, context.getString(title), body);
   }

   /**
    * Both error overloads use the shared error title resource and pass the message on as given.
    */
   public static void showErrorDialog(Context context, String error) {
      showConfirmDialog(context, R.string.error, error);
   }

   public static void showErrorDialog(Context context, int error) {
      showConfirmDialog(context, R.string.error, error);
   }

   /**
    * Returns the BogoMIPS figure from the first matching /proc/cpuinfo line, or 0 when the
    * command, the search or the parse fails.
    */
   static public float getCpuClockSpeed()
   {
      float cpuclock = 0;
      try{
         StringBuffer output = new StringBuffer();
         Process process = Runtime.getRuntime().exec( "cat /proc/cpuinfo" );
         BufferedReader reader = new BufferedReader( new InputStreamReader(process.getInputStream()));
         String line = "";
         // The loop stops once a line has been captured, so only the first BogoMIPS entry is used
         // even when several lines carry one.
         while ((line = reader.readLine())!=null && output.toString().length()==0) {
            if(line.startsWith("BogoMIPS")){
               output.append(line + "\n");
            }
         }
         // Skipping the colon and the space after it, a line "BogoMIPS\t: 38.40" leaves "38.40\n",
         // and parseFloat ignores the trailing newline; with no match, indexOf gives -1, the
         // substring call throws and the catch leaves 0.
         String cpuclockstr = output.substring(output.indexOf(":")+2, output.length());
         cpuclock = Float.parseFloat(cpuclockstr);
      } catch (Exception e) {
      }
      return cpuclock;
   }

   static public boolean app2SDAvailable(Context context){
      // Froyo is the first level counted as supporting App2SD here.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
   }

   /**
    * Builds a multi-line device description: the device, model and product part is added before
    * any parsing, so it survives when reading /proc/cpuinfo fails, while the Hardware value and
    * Android version follow only on success.
    */
   static public String getHardwareName(){
      String hardwareInfo = "";
      try{
         StringBuffer output = new StringBuffer();
         hardwareInfo += "\n Device: "+Build.DEVICE + " - " + Build.MODEL + " (" + Build.PRODUCT + ")";
         Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
         BufferedReader reader = new BufferedReader( new InputStreamReader(process.getInputStream()));
         String line = "";
         while ((line = reader.readLine())!=null && output.toString().length()==0) {
            if(line.startsWith("Hardware")){
               output.append(line + "\n");
            }
         }
         // The captured Hardware value keeps its trailing newline, which puts the Android Info
         // part on the next line.
         String hardwarenamestr = output.substring(output.indexOf(":")+2, output.length());
         hardwareInfo += hardwarenamestr + "\n Android Info : " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + " - " + Build.VERSION.SDK + ")";
      } catch (Exception e) {
      }
      return hardwareInfo;
   }

   /**
    * Copies the whole source file from offset 0 into dst, creating or overwriting it; both
    * channels are closed in the finally block even when the transfer throws.
    */
   public static void copyFile(File src, File dst) throws IOException {
      FileChannel inChannel = new FileInputStream(src).getChannel();
      FileChannel outChannel = new FileOutputStream(dst).getChannel();
      try
      {
         inChannel.transferTo(0, inChannel.size(), outChannel);
      }
      finally
      {
         if (inChannel != null)
            inChannel.close();
         if (outChannel != null)
            outChannel.close();
      }
   }

   /**
    * Copies the named app database into the backup directory only when the database file exists
    * and external storage is mounted; otherwise nothing happens, and a copy failure is only
    * printed.
    */
   public static void backupDB(Context context, String dbName) {
      File betaDb = context.getDatabasePath(dbName);
      if (betaDb.exists()) {
         String state = Environment.getExternalStorageState();
         if (Environment.MEDIA_MOUNTED.equals(state)) {
            File externalDb = new File(SleepBot.getBackupDir(), dbName);
            try {
               copyFile(betaDb, externalDb);
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
   }
}
