/*
 * Static helpers that activities call to open screens and intents, show confirmation dialogs, save
 * graph images and compute time windows. Sleep state lives in Preferences: a stored sleep time
 * above zero means a session is in progress, and zero or less means awake; modify_sleep_session
 * and the isAwake overloads read it that way. Day boundaries come from local midnight plus
 * multiples of 86400000 ms, and getStatsWithResetTime combines them with the reset time, the debt
 * range and the earliest entry to pick its query window. The smart-alarm checks wrap the
 * application's alarm database in a PendingAlarmList.
 */
package com.quavoto.sleepbot.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Typeface;
import android.os.Environment;
import android.widget.Toast;

import com.ralrevo.android.alarmclock.ActivityAlarmClock;
import com.ralrevo.android.alarmclock.PendingAlarmList;
import com.quavoto.sleepbot.SleepBotApplication;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.VisitSite;
import com.quavoto.sleepbot.activities.UpdateActivity;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.helpers.PushButton;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Record;
import com.quavoto.sleepbot.models.Statistics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class Functions {
	public static void visitWeb(Activity self) {
		Intent settingsActivity = new Intent(self, VisitSite.class);
		self.startActivity(settingsActivity);
	}

	/**
	 * Builds a support email from the support text, two fixed version lines, hardware info if
	 * AppUtils can read it, the exception text when msg is longer than one character, display
	 * metrics and storage paths. msg must not be null; an empty or single-character msg adds no
	 * exception line.
	 */
	public static void help(Activity self, String msg) {
		StringBuilder mailBody = new StringBuilder();
		mailBody.append(self.getString(R.string.support_body));
		mailBody.append("\n\nSleepBot Version:\n");
		mailBody.append("1316658700000(android)\n");
		mailBody.append("b34-0920-1111-1-9-3\n");

		try {
			mailBody.append("Hardware Info ("
					+ AppUtils.getCpuClockSpeed() + ") :\n"
					+ AppUtils.getHardwareName());
		} catch (Exception e) {}

		if (msg.length() > 1) {
			mailBody.append("\nExcept Caught: " + msg + "\n\n");
		}
		mailBody.append(AppUtils.getDisplayMetrics(self));
		mailBody.append("\nEnvironment Variables: ");
		mailBody.append(Environment.getExternalStorageState() + "|"
				+ Environment.getDataDirectory() + "|"
				+ self.getFilesDir());
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {self.getString(R.string.support_email)});
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, self.getString(R.string.support_subject));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody.toString());
		self.startActivity(intent);
	}

	public static void share_app(Activity self) {
		share_text(self, self.getString(R.string.share_app_subject), self.getString(R.string.share_app_default_text),
				self.getString(R.string.share_app_title));
	}

	/**
	 * If starting the chooser throws, an error dialog is shown instead of letting the exception
	 * escape.
	 */
	public static void share_text(Activity self, String subject, String text, String menu_label) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		try {
			self.startActivity(Intent.createChooser(shareIntent, menu_label));
		} catch (Exception e) {
			new AlertDialog.Builder(self)
					.setTitle(self.getString(R.string.error_intent_empty_title))
					.setMessage(self.getString(R.string.error_intent_empty_msg))
					.show();
		}
	}

	public static void donate(Activity self) {
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		// Opens the URL stored in the paypal_usd string resource with a view intent.
		i.setData(Uri.parse(self.getString(R.string.paypal_usd)));
		self.startActivity(i);
	}

	public static void update(Activity self) {
		Intent update = new Intent(self, UpdateActivity.class);
		self.startActivity(update);
	}

	/**
	 * Asks the settings screen named by this action to show the details of the package given in
	 * pkg_name.
	 */
	public static void reset_screen(Activity self) {
		Intent in = new Intent();
		in.setAction("com.android.settings.InstalledAppDetails");
		in.putExtra("com.android.settings.ApplicationPkgName", self.getString(R.string.pkg_name));
		self.startActivity(in);
	}

	/**
	 * Shows a dialog that depends on sleep state. When awake, it shows an error plus the time
	 * since the latest entry. When sleeping, it shows the session so far, from the stored sleep
	 * time to now, and adds a Reset button.
	 */
	public static void modify_sleep_session(final Activity self) {
		long sleepTime = Preferences.getSleepTime(self);
		boolean isAwake = isAwake(self);
		String message = "";
		if (isAwake) { // Modify
			message = self.getString(R.string.punched_in_error);

			// Sorted by awake descending, so the first row is the most recent entry and column 2
			// is read as its last punch; an empty table leaves only the error text.
			Cursor cursor =
					self.managedQuery(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null,
							"awake DESC");

			if (cursor.moveToFirst()) {
				long last_punch = cursor.getLong(2);
				long diff = System.currentTimeMillis() - last_punch;
				// The gap is passed as fractional hours, so 5400000 ms becomes 1.5; the first two
				// returned values fill the hours and minutes of the message.
				int[] durations = AppUtils.getFormattedHour(diff / 3600000.0);
				int hour_diff = durations[0];
				int min_diff = durations[1];

				message += self.getString(R.string.last_punch_out, hour_diff, min_diff);
			}
		} else {
			Record record = new Record(self);
			record.setSleepTime(sleepTime);
			record.setAwakeTime(System.currentTimeMillis());
			String duration = record.getDuration_text();
			message = self.getString(R.string.punched_in_start) + record.get_sleep_text() + ", " + duration
					+ self.getString(R.string.punched_in_end);
		}

		AlertDialog.Builder builder =
				new AlertDialog.Builder(self)
						.setTitle(self.getString(R.string.setting_menu_home_1))
						.setMessage(message)
						.setPositiveButton(self.getString(R.string.confirm), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		// Only a running session can be reset; Reset stores now as the new sleep time, which
		// restarts the session.
		if (!isAwake) {
			builder.setNegativeButton(self.getString(R.string.reset), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Preferences.setSleepTime(self, System.currentTimeMillis());
					dialog.dismiss();
				}
			});
		}
		builder.show();
	}

	/**
	 * Confirming stores today's local midnight as the reset time, so getStatsWithResetTime counts
	 * debt from the start of today.
	 */
	public static void reset_debt(final Context self) {
		new AlertDialog.Builder(self)
				.setTitle(self.getString(R.string.reset_debt_title))
				.setMessage(self.getString(R.string.reset_debt_summary))
				.setPositiveButton(self.getString(R.string.reset), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Preferences.setResetTime(self, getTodayStartTime());
						// A screen showing the debt recomputes it from the new reset time.
						if (self instanceof PushButton.PushButtonEnabledActivity)
							((PushButton.PushButtonEnabledActivity) self).refreshContent();
						Toast.makeText(self,
								self.getString(R.string.toast_reset_debt_done),
								Toast.LENGTH_LONG).show();
						dialog.dismiss();
					}
				}).setNegativeButton(self.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * On Yes the row at uri is deleted and the calling activity is finished; No only closes the
	 * dialog.
	 */
	public static void showDeleteConfirmation(final Uri uri, final Activity context) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.confirm_delete_title))
				.setMessage(context.getString(R.string.confirm_delete_msg))
				.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.getContentResolver().delete(uri, null, null);
						dialog.dismiss();
						context.finish();
					}
				})
				.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * Writes PNG bytes to the graph directory on external storage and reports the outcome in a
	 * dialog. error holds the message shown, the success text included, and safe decides whether
	 * View and Share buttons are added; a null array or unmounted storage skips the write.
	 */
	@SuppressWarnings("deprecation")
	public static void saveImage(byte[] b, final Activity activity, String title) {
		boolean safe = true;
		String error = "";
		final File ff;
		FileOutputStream fos;
		String dir;
		String fname;
		File f;
		if (b == null) {
			error = activity.getString(R.string.error_file_unknown);
			safe = false;
			ff = null;
		} else {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				// Format the directory
				dir = BuildInfo.dirGraph().getPath();
				error = activity.getString(R.string.save_good_start) + "\"" + dir + "\"";

				// Format the file name
				fname = title + "_" + System.currentTimeMillis() + ".png";

				fos = null;
				// Creates the directory tree first so that the file can be made inside it; the
				// file is named title_millis.png, so title "week" at millis 123 gives
				// "week_123.png".
				f = new File(dir);
				f.mkdirs();
				f = new File(dir + "/" + fname);
				// An open failure, a write failure and a close failure each replace the message
				// with their own; a close failure in finally overrides an earlier one.
				try {
					f.createNewFile();
					fos = new FileOutputStream(f);
					fos.write(b);
				} catch (FileNotFoundException e) {
					safe = false;
					error = activity.getString(R.string.error_file_create);
					e.printStackTrace();
				} catch (IOException e) {
					safe = false;
					error = activity.getString(R.string.error_file_write);
					e.printStackTrace();
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
						safe = false;
						error = activity.getString(R.string.error_file_close);
					}
				}
				// ff is final so the button listeners can use it. It is set even after a failed
				// write, but then safe is false and no button reads it.
				ff = f;
			} else {
				error = activity.getString(R.string.error_file_sd_missing);
				safe = false;
				ff = null;
			}
		}

		AlertDialog.Builder dia = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.image_save))
				.setMessage(error)
				.setNegativeButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		if (safe) {
			dia.setPositiveButton(activity.getString(R.string.view), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					// Viewing goes through a chooser; if starting it throws, an error dialog
					// appears instead.
					intent.setDataAndType(Uri.fromFile(ff), "image/png");
					try {
						activity.startActivity(Intent.createChooser(intent,
								activity.getString(R.string.view)));
					} catch (Exception e) {
						new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.error_intent_empty_title))
								.setMessage(activity.getString(R.string.error_intent_empty_msg)).show();
					}
					dialog.dismiss();
				}
			});

			dia.setNeutralButton(activity.getString(R.string.share), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("image/png");
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
					// Shares the saved file as a stream, with the title and the app link as text.
					shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(ff));
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							title + " @" + activity.getString(R.string.share_app_url));
					try {
						activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share)));
					} catch (Exception e) {
						new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.error_intent_empty_title))
								.setMessage(activity.getString(R.string.error_intent_empty_msg)).show();
					}
					dialog.dismiss();
				}
			});
		}
		dia.show();
	}

	public static void startAlarmClick(Activity self) {
		Intent alarmClock = new Intent(self, ActivityAlarmClock.class);
		self.startActivity(alarmClock);
	}

	public static void twitter_follow(Activity self) {
		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://microblog.example/exampleapp"));
		self.startActivity(i);
	}

	public static boolean isAwake(Context context) {
		return isAwake(Preferences.getSleepTime(context));
	}

	/**
	 * A stored sleep time of zero or less means no session is running.
	 */
	public static boolean isAwake(long sleepTime) {
		return sleepTime <= 0;
	}

	public static Typeface fontRobotoRegular(Context context) {
		return Typeface.create("sans-serif", Typeface.NORMAL);
	}

	public static Typeface fontRobotoThin(Context context) {
		return Typeface.create("sans-serif-thin", Typeface.NORMAL);
	}

	/** Local midnight of today, in epoch milliseconds. */
	public static long getTodayStartTime() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static long getTodayEndTime() {
		// The next local midnight, computed as the start of today plus 86400000 ms.
		return getTodayStartTime() + 86400000L;
	}

	/** Awake time of the earliest entry, or one day from now if there is none. */
	public static long getFirstEntry(ContentResolver resolver) {
		// Ascending on awake, so the first row holds the earliest entry, read from column 2; the
		// cursor is closed once it has been read.
		Cursor c = resolver.query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null,
				"awake ASC");
		long firstAwake;
		if (c != null && c.moveToFirst())
			firstAwake = c.getLong(2);
		else
			firstAwake = System.currentTimeMillis() + 86400000L;
		if (c != null)
			c.close();
		return firstAwake;
	}

	/**
	 * Statistics over the debt window: from the later of the debt range's start and the reset time
	 * (or the day before the first entry when no reset is set) to the end of today. The caller
	 * closes its cursor.
	 */
	public static Statistics getStatsWithResetTime(Activity activity) {
		long start = Preferences.getResetTime(activity);
		// With a debt range of 7 days this is today's midnight minus 6 days, a window of today and
		// the six days before it.
		long rangeStart = getTodayStartTime() - 86400000L * Preferences.getDebtRange(activity) + 86400000L;
		// With no entries the fallback makes this now; with a debt range of 1 or more, max then
		// picks now and the query below finds no rows.
		long firstStart = getFirstEntry(activity.getContentResolver()) - 86400000L;
		// A zero reset time means none is set, and the later of the range start and the
		// first-entry day is used. A reset older than the range start is replaced by it, so the
		// window never starts before the range.
		if (start == 0L)
			start = Math.max(rangeStart, firstStart);
		else if (rangeStart >= start)
			start = rangeStart;
		Statistics stat = new Statistics(activity);
		// Rows whose awake time lies strictly between start and the end of today, newest first.
		stat.cur = activity.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
				"awake<? and awake>?", new String[] { String.valueOf(getTodayEndTime()), String.valueOf(start) },
				"awake DESC");
		stat.doStatAfter(start, true);
		return stat;
	}

	public static PendingAlarmList getPendingAlarms(Context context, Application app) {
		return new PendingAlarmList(SleepBotApplication.getAlarmDb(app));
	}

	public static PendingAlarmList getPendingAlarms(Context context) {
		// The application context is cast to Application to reach the alarm database.
		return getPendingAlarms(context, (Application) context.getApplicationContext());
	}

	public static boolean canUseSmartAlarm(Context context) {
		return canUseSmartAlarm(getPendingAlarms(context));
	}

	public static boolean canUseSmartAlarm(PendingAlarmList alarms) {
		// True when the list reports a non-null next alarm time.
		return alarms.nextAlarmTime() != null;
	}

	public static boolean canUseSmartAlarm(Application app, Context context) {
		return canUseSmartAlarm(getPendingAlarms(context, app));
	}
}
