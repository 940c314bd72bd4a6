/*
 * Asks the cloud for the latest version number. If that number is newer than the version the user
 * chose to ignore, it posts an update dialog through the handler so the dialog is built on the
 * handler's thread. The dialog offers to open an update link, to never be reminded about this
 * version, or to be reminded later.
 */
package com.quavoto.sleepbot.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.SLog;

public class VersionChecker extends BasicSleepBotCloud {

  /**
   * Public so it can be assigned before the update button is clicked; an empty value is handled
   * the same as null.
   */
  public String url;

  public VersionChecker(final Activity context, final Handler mHandler) {
    super(context, mHandler);
  }

  @Override
  public void run() {
    try {
      SLog.d("Checking for update..");
      final int version = this.cloud.checkUpdate(this);
      SLog.d("Latest verison: {}", version);
      // The comparison is strict, so a reported version equal to the ignored one shows nothing.
      if (version > Preferences.getNeverUpdateVersion(context)) {
        mHandler.post(new Runnable() {
          public void run() {
            try {
              new AlertDialog.Builder(context)
                  .setTitle(R.string.pillowbot)
                  .setMessage(
                      context.getString(R.string.update_found) + "\n\n"
                          + (cloud.error == null ? "" : cloud.error))
                  .setPositiveButton(
                      R.string.update,
                      new OnClickListener() {

                        public void onClick(DialogInterface dialog,
                            int which) {
                          try {
                            // With no url, the store listing of this package is opened.
                            if (url == null || url.equals("")) {
                              url = "market://details?id=" +
                                  context
                                      .getPackageName();
                            }
                            context
                                .startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(url)));
                          } catch (Exception e) {
                            SLog.e("Something has went wrong.", e);
                            Toast.makeText(
                                context,
                                "Error: " + e.getMessage(),
                                Toast.LENGTH_SHORT)
                                .show();
                          }
                          // Dismissed whether the launch succeeded or failed.
                          dialog.dismiss();
                        }
                      })
                  .setNegativeButton(R.string.remind_never,
                      new OnClickListener() {

                        public void onClick(DialogInterface dialog,
                            int which) {
                          // Storing this version raises the threshold checked above; ignoring 12
                          // still prompts when 13 is reported.
                          Preferences
                              .setNeverUpdateVersion(
                                  context,
                                  version);
                          dialog.dismiss();
                        }
                      })
                  .setNeutralButton(
                      R.string.remind_me_later,
                      new OnClickListener() {

                        public void onClick(DialogInterface dialog,
                            int which) {
                          dialog.dismiss();
                        }
                      }).show();
            } catch (Exception e) {
              // The dialog is built later on the handler thread, outside the outer try, so its
              // failures need this separate catch and are only logged.
              SLog.e("Something has went wrong.", e);
            }
          }
        });
      }
    } catch (Exception e) {
      // Any exception from checkUpdate ends the check with only a log entry and no dialog.
      SLog.e("Something has went wrong.", e);
    }
  }
}
