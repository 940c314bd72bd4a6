/*
 * Builds the app's settings screen from a preference XML resource and connects individual entries
 * to warnings, background services, voice-file cleanup and backup or restore runs. onCreate
 * adjusts titles and enabled states and installs change listeners. onResume fills in the account
 * entry and registers the activity for shared-preference changes, which onPause removes again.
 * Clicks on action entries are routed by key through onPreferenceTreeClick, which opens dialogs,
 * starts an AsyncTask or runs a DataManager on its own thread. While a DataManager thread runs,
 * canBack is false, and the posted handlerRunnable later restores it and closes the progress
 * dialog.
 */
package com.quavoto.sleepbot.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ralrevo.android.alarmclock.AlarmClockService;
import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.backup.DataManager;
import com.quavoto.sleepbot.cloud.ActivityAuth;
import com.quavoto.sleepbot.cloud.ActivityLaunchPad;
import com.quavoto.sleepbot.db.DatabaseHelper;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.services.ReminderService;
import com.quavoto.sleepbot.services.ScreenService;
import com.quavoto.sleepbot.utils.AppUtils;
import com.quavoto.sleepbot.utils.BuildInfo;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SettingActivity extends PreferenceActivity implements
		DatabaseOpener, OnSharedPreferenceChangeListener {

	/**
	 * Request code for the password-update screen; onActivityResult reacts only to this code.
	 */
	protected static final int REQUEST_UPDATE_PASSWORD = 938243;

	/**
	 * Holds the voice-file deletion task so that onPause can cancel it.
	 */
	private AsyncTask<Void, Integer, Void> task;

	/**
	 * The most recently created DataManager, replaced by each backup or restore click;
	 * handlerRunnable reads its error field after a run.
	 */
	private DataManager mgr;

	private final Handler mHandler = new Handler();
	/**
	 * Given to each DataManager together with mHandler, so when it is posted it runs on the UI
	 * thread. It re-enables the back key, closes the progress dialog and reports any error.
	 */
	private final Runnable handlerRunnable = new Runnable() {

		@Override
		public void run() {
			setCanBack(true);
			// pd is still null before any backup or restore has been started, and dismissing a
			// dialog whose window is gone can throw; either failure is ignored.
			try {
				pd.dismiss();
			} catch (Exception e) {
			}

			// Only a non-null, non-empty error text produces a dialog, so a run without an error
			// shows nothing further.
			if (mgr != null && mgr.error != null && !mgr.error.equals("")) {
				new AlertDialog.Builder(SettingActivity.this)
						.setTitle(R.string.finish_title)
						.setMessage(mgr.error)
						.setPositiveButton(R.string.confirm,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										try {
											dialog.dismiss();
										} catch (Exception e) {
										}
									}
								}).show();
			}
		}
	};
	/**
	 * False while a DataManager thread runs; onKeyDown swallows back and home presses while it is
	 * false.
	 */
	private boolean canBack;
	/**
	 * Progress dialog for backup and restore, replaced on each run; the deletion task keeps its
	 * own separate pd field.
	 */
	private ProgressDialog pd;

	/**
	 * Shared helper obtained from OpenHelperManager and returned by
	 * OpenHelperManager.releaseHelper.
	 */
	private DatabaseHelper databaseHelper = null;
	/**
	 * Helper built directly by reOpenDatabaseHelper; when it is set, it takes precedence over
	 * databaseHelper and is closed with close().
	 */
	private DatabaseHelper newHelper = null;

	/**
	 * Dialog ids passed to showDialog are this enum's ordinals, and onCreateDialog maps them back
	 * with values()[id].
	 */
	private enum Dialogs {
		CUSTOM_LOCK_SCREEN
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		// The options XML is loaded only when the runtime class is exactly SettingActivity, so a
		// subclass does not get these entries added automatically.
		if (getClass().getName().equals(SettingActivity.class.getName())) {
			addPreferencesFromResource(R.xml.options);
		}
		// The setup steps share one try block, so a missing preference or a failed cast stops all
		// later steps in it and is only logged.
		try {
			PreferenceScreen ps = getPreferenceScreen();

			((CheckBoxPreference) ps
					.findPreference(getString(R.string.pref_allow_screen_off)))
					.setChecked(Preferences.allowScreenOffTracking(this));

			// Returning true stores the new value at once, before the user answers the dialog.
			// Disagree then writes the opposite value back to both the stored setting and the
			// checkbox. For example, ticking the box (isUpload true) and choosing Disagree stores
			// false and unticks it. Agree only closes the dialog.
			ps.findPreference(getString(R.string.pref_voice_upload))
					.setOnPreferenceChangeListener(
							new OnPreferenceChangeListener() {

								@Override
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									final Boolean isUpload = (Boolean) newValue;
									new AlertDialog.Builder(
											SettingActivity.this)
											.setNegativeButton(
													R.string.disagree,
													new OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															Preferences
																	.setUploadPermitted(
																			SettingActivity.this,
																			!isUpload);
															((CheckBoxPreference) getPreferenceScreen()
																	.findPreference(
																			getString(R.string.pref_voice_upload)))
																	.setChecked(!isUpload);
														}
													})
											.setPositiveButton(
													R.string.agree,
													new OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
														}
													})
											.setMessage(
													isUpload ? R.string.pref_backup_sound_enable_warning
															: R.string.pref_backup_sound_disable_warning)
											.show();

									return true;
								}
							});

			// The warning appears only when tracking is turned on; turning it off is silent, and
			// the change is accepted in both cases.
			ps.findPreference(getString(R.string.pref_allow_screen_off))
					.setOnPreferenceChangeListener(
							new OnPreferenceChangeListener() {

								@Override
								public boolean onPreferenceChange(
										Preference preference, Object newValue) {
									if ((Boolean) newValue) {
										new AlertDialog.Builder(
												SettingActivity.this)
												.setPositiveButton(
														R.string.agree,
														new OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.dismiss();
															}
														})
												.setMessage(
														R.string.pref_allow_screen_off_warning)
												.show();
									}

									return true;
								}
							});

			// Screen detection setting
			Preference s = ps
					.findPreference(getString(R.string.pref_screen_detection));
			// Screen detection is disabled while the app is installed on external storage, and the
			// summary tells the user why.
			if (AppUtils.isOnSd(this)) {
				s.setEnabled(false);
				s.setSummary(R.string.require_app2SD_off);
			}

			// On API 17 and later, the flight-mode entry keeps its key but is shown as the auto
			// data-off option.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Preference p = ps.findPreference(getString(R.string.pref_flightmode));

				p.setTitle(R.string.auto_data_off);
				p.setSummary(R.string.auto_data_off_desc);
			}

			// The back key starts out allowed; only a backup or restore run turns it off.
			setCanBack(true);

			Preference app2sd = ps.findPreference(getString(R.string.pref_app2sd));
			// The title offers the opposite of the current install location: disable when the app
			// is on SD, enable otherwise.
			if (AppUtils.isOnSd(this)) {
				app2sd.setTitle(getString(R.string.disable) + " App2SD");
				app2sd.setSummary(getString(R.string.app2sd_is_on_sd));
			} else {
				app2sd.setTitle(getString(R.string.enable)+ " App2SD");
				if (!"android".equals("amazon")) {
					app2sd.setSummary(getString(R.string.app2sd_enable_summary));
				} else {
					if (!"android".equals("amazon")) {
						app2sd.setSummary(getString(R.string.app2sd_version_too_low));
					} else {
						app2sd.setSummary(getString(R.string.app2d_not_there));
					}
					app2sd.setEnabled(false);
				}
			}

			Preference preference = ps.findPreference(getString(R.string.pref_about));
			String mVersionNumber;
			// For versionName "1.2" and versionCode 7, the title becomes "SleepBot 1.2 Build 7".
			// If the package lookup fails, it becomes "SleepBot ?".
			try {
				String pkg = getPackageName();
				mVersionNumber = getPackageManager().getPackageInfo(pkg, 0).versionName;
				mVersionNumber = mVersionNumber
						+ " Build "
						+ getPackageManager().getPackageInfo(pkg, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				mVersionNumber = "?";
			}
			preference.setTitle("SleepBot " + mVersionNumber);

			preference.setSummary(getString(R.string.pref_view_update_notice));
		} catch (Exception e) {
			SLog.e("Settings error.", e);
		}

		// Shared by NOTIFICATION_ICON and LOCK_SCREEN. For LOCK_SCREEN, it clears the system's
		// formatted next-alarm text and opens the custom text dialog when the new value equals the
		// fifth entry of lock_screen_values. Both keys then send command 2 to AlarmClockService.
		// Returning true lets the new value be saved.
		OnPreferenceChangeListener refreshListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (preference.getKey().equals("LOCK_SCREEN")) {
					Settings.System.putString(getContentResolver(),
							Settings.System.NEXT_ALARM_FORMATTED, "");
					String custom_lock_screen = getResources().getStringArray(
							R.array.lock_screen_values)[4];
					if (newValue.equals(custom_lock_screen)) {
						showDialog(Dialogs.CUSTOM_LOCK_SCREEN.ordinal());
					}
				}
				Intent causeRefresh = new Intent(getApplicationContext(),
						AlarmClockService.class);
				causeRefresh.putExtra("command", 2);
				startService(causeRefresh);
				return true;
			}
		};

		// These lookups sit outside the try block above, so its catch does not cover them.
		Preference notification_icon = findPreference("NOTIFICATION_ICON");
		notification_icon.setOnPreferenceChangeListener(refreshListener);
		Preference lock_screen = findPreference("LOCK_SCREEN");
		lock_screen.setOnPreferenceChangeListener(refreshListener);

		setBackground();
	}

	// Sets the window background color.
	@SuppressWarnings("deprecation")
	private void setBackground() {
		getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.background)));
	}

	/**
	 * Delivered only between onResume and onPause, while the listener is registered. The
	 * screen-detection and idle-limit keys act only when auto-punch mode is non-zero. An
	 * idle-limit change restarts ScreenService and reschedules the punch alarm with the new limit.
	 * All listed reminder keys refresh the reminder notification, and every other key is ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (getString(R.string.pref_screen_detection).equals(key)) {
			if (Preferences.getAutoPunchMode(this) != 0) {
				SLog.d("Start Screen Service");

				startService(new Intent(this, ScreenService.class));
			}
		} else if (getString(R.string.pref_idle_limit).equals(key)) {
			if (Preferences.getAutoPunchMode(this) != 0) {
				SLog.d("Changed Idle Limit to {}",
						Preferences.getIdleLimit(this));

				startService(new Intent(this, ScreenService.class));
				ScreenService.setPunchAlarm(this,
						Preferences.getIdleLimit(this));
			}
		} else if (getString(R.string.pref_sleep_reminder).equals(key)
				|| getString(R.string.pref_sleep_reminder_2nd).equals(key)
				|| getString(R.string.pref_sleep_reminder_relative_time)
						.equals(key)
				|| getString(R.string.pref_sleep_reminder_relative_time_2nd)
						.equals(key)
				|| getString(R.string.pref_OptimalHour).equals(key)
				|| getString(R.string.pref_sleep_reminder_mute).equals(key)
				|| getString(R.string.pref_no_remind_later).equals(key)) {
			ReminderService.updateReminderNotification(this, "Preferences");
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_UPDATE_PASSWORD) {
			// Any result other than ActivityAuth.RESULT_GOOD, including a cancelled screen, is
			// reported as a failure.
			int text = (resultCode == ActivityAuth.RESULT_GOOD) ? R.string.update_password_successful
					: R.string.update_password_fail;

			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Called from onResume, so the account entry reflects a sign-in made in another activity. A
	 * null or empty email counts as signed out. In that case voice upload is disabled, and a click
	 * opens the launch pad instead of the account menu.
	 */
	private void refreshEmail() {
		PreferenceScreen ps = getPreferenceScreen();
		Preference accountP = ps.findPreference(getString(R.string.pref_signed_in));
		final String email = Preferences.getUserEmail(this);
		if (email != null && !"".equals(email)) {
			ps.findPreference(getString(R.string.pref_voice_upload))
					.setEnabled(true);
			accountP.setTitle(email);
			// The last sync time is read as epoch milliseconds and shown with Date's default
			// toString format.
			accountP.setSummary(getString(R.string.last_synced)
					+ " "
					+ new Date(Preferences
							.getLastSyncTime(getApplicationContext())));
			accountP.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					final String updatePassword = getString(R.string.update_password);
					final String logout = getString(R.string.logout);
					final String sync = getString(R.string.manual_sync);
					final String view_dashboard = getString(R.string.view_dashboard);
					// The menu has three entries. The click handler compares the chosen label with
					// each string rather than using the index, so the order of this array can
					// change without breaking the dispatch.
					final CharSequence[] items = { sync, updatePassword,
							view_dashboard };

					EditText input = new EditText(SettingActivity.this);
					input.setHint(R.string.update_password_hint);
					input.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							SettingActivity.this);
					builder.setItems(items, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							if (updatePassword.equals(items[item])) {
								startActivityForResult(
										new Intent(SettingActivity.this,
												ActivityAuth.class).putExtra(
												"extra_start_mode", 1),
										REQUEST_UPDATE_PASSWORD);
							} else if (logout.equals(items[item])) {
								// No action for logout.
							} else if (sync.equals(items[item])) {
								startActivity(new Intent(SettingActivity.this,
										ActivityLaunchPad.class));
							} else if (view_dashboard.equals(items[item])) {
								// The email is percent-encoded with Uri.encode before it is
								// appended as a query parameter.
								startActivity(new Intent(Intent.ACTION_VIEW)
										.setData(Uri.parse("https://www.dreamlog.example/login?email="
												+ Uri.encode(email))));
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					return true;
				}
			});
		} else {
			accountP.setTitle(getString(R.string.not_signed_in));
			accountP.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(SettingActivity.this,
							ActivityLaunchPad.class));
					// Returning false lets the click continue to onPreferenceTreeClick, which also
					// consumes the pref_signed_in key.
					return false;
				}
			});
			ps.findPreference(getString(R.string.pref_voice_upload))
					.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshEmail();

		// Registering after refreshEmail means the listener is active only while the activity is
		// in the foreground; onPause unregisters it.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Entries without a key, such as categories, skip every key comparison below.
		if (preference.getKey() == null)
			return super.onPreferenceTreeClick(preferenceScreen, preference);

		if (preference.getKey().equals(
				getString(R.string.pref_delete_old_sound_files))) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.delete_older_sound_files)
					.setMessage(R.string.delete_older_sound_files_message)
					.setPositiveButton(getString(R.string.confirm),
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// onPreExecute runs on the UI thread and lists the voice
									// directory once. The progress maximum is the file count, and
									// doInBackground works on the same array.
									task = new AsyncTask<Void, Integer, Void>() {
										private ProgressDialog pd;
										public File[] total;

										@Override
										protected void onPreExecute() {
											total = new File(
													BuildInfo
															.dirVoice())
													.listFiles();

											// A null listing, such as a missing directory, leaves
											// pd null, and doInBackground then does nothing.
											if (total == null)
												Toast.makeText(
														SettingActivity.this,
														R.string.share_app_amazon_text,
														Toast.LENGTH_SHORT)
														.show();
											else {
												pd = new ProgressDialog(
														SettingActivity.this);
												pd.setTitle(R.string.delete_older_sound_files);
												pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
												pd.setMax(total.length);
												pd.show();
											}
										}

										@Override
										protected void onPostExecute(
												Void aVoid) {
											// The task's pd is null when the listing failed, so it
											// is checked before dismissing.
											if (!isCancelled())
												if (pd != null)
													pd.dismiss();
										}

										@Override
										protected void onProgressUpdate(
												Integer... values) {
											// doInBackground publishes progress only when
											// listFiles gave files, so pd is set here.
											if (!isCancelled())
												pd.setProgress(values[0]);
										}

										@Override
										protected Void doInBackground(
												Void... params) {
											if (total != null) {
												// Files older than one week are deleted.
												long cutOff = System
														.currentTimeMillis() - 24 * 60 * 60 * 1000L * 7;
												int i = 0, deleted = 0;
												long time;
												for (File file : total) {
													String str = file.getName();
													// The text before the first dot is parsed as an
													// epoch-millisecond timestamp. For
													// "1700000000000.amr", the time is 1700000000000,
													// and the file is deleted only if that is before the
													// cutoff. A name with no dot becomes "0", which is
													// always older than the cutoff. A non-numeric prefix
													// throws, and the catch deletes that file too. So
													// only files whose names hold a timestamp from the
													// last week survive.
													int position = str
															.indexOf(".");
													if (position == -1)
														str = "0";
													else
														str = str.substring(0,
																position);

													try {
														time = Long
																.parseLong(str);

														if (time < cutOff)
															if (file.delete())
																deleted++;
													} catch (Exception e) {
														if (file.delete())
															deleted++;
													}

													// Progress is published for files 0, 5, 10 and so
													// on, so the bar can stop just short of its maximum
													// before it is dismissed.
													if (i % 5 == 0)
														publishProgress(i);
													i++;
												}

												SLog.d("Deleted {} out of {} files.",
														deleted, i);
											}
											return null;
										}
									};
									task.execute();
								}
							})
					.setNegativeButton(R.string.cancel,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			return true;
		} else if (preference.getKey().equals(getString(R.string.pref_app2sd))) {
			// When the app is on SD, the user is sent to the system application settings to move
			// it back. Otherwise AppUtils.switchToApp2SD handles the move.
			if (AppUtils.isOnSd(this)) {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.disable) + " App2SD")
						.setMessage(R.string.app2sd_disable_dialog_body)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										startActivity(new Intent(
												Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
										dialog.dismiss();
									}
								}).show();
			} else {
				AppUtils.switchToApp2SD(this);
			}
			return true;
		} else if (preference.getKey().equals(getString(R.string.pref_about))) {
			Functions.update(this);
			return true;
		} else if (preference.getKey().equals(getString(R.string.pref_rate))) {
			// The market URI is built from the running package name and offered through a chooser,
			// so the user can pick the handling app.
			Intent rate_intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName()));
			rate_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

			startActivity(Intent.createChooser(rate_intent,
					getString(R.string.pref_rate)));
			return true;
		} else if (preference.getKey().equals(
				getString(R.string.pref_signed_in))) {
			// Consumed without action here; the account entry's behaviour comes from the click
			// listener set in refreshEmail.
			return true;
		} else if (preference.getKey().equals(
				getString(R.string.pref_reset_debt))) {
			Functions.reset_debt(this);
			return true;
		} else if (preference.getKey().equals(
				getString(R.string.pref_adv_backup_title))) {
			// Backup uses mode "1". The DataManager is created before the confirmation, so mgr is
			// replaced even if the user cancels.
			Map<String, String> specs = new HashMap<String, String>();
			specs.put("file_name", Calendar.getInstance().toString());
			specs.put("mode", String.valueOf(1));

			mgr = new DataManager(this, specs, mHandler, handlerRunnable, this);
			new AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.backup_warning)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The thread starts first, then back is blocked and the
									// progress dialog shown; handlerRunnable later reverses both.
									new Thread(mgr).start();
									setCanBack(false);
									pd = ProgressDialog
											.show(SettingActivity.this,
													getString(R.string.backup_progress_title),
													getString(R.string.please_wait));
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			return true;
		} else {
			// This only shows a notice and does not return, so the click still reaches the
			// superclass handling at the end.
			if (preference.getKey().equals(getString(R.string.pref_force_en))) {
				Toast.makeText(
						this,
						"Changes will get affect next time you open SleepBot (make sure you fully close it).",
						Toast.LENGTH_SHORT).show();
			}

			if (preference.getKey().equals(
					getString(R.string.restore_old_file_title))) {
				// Restore from the version-1 export file, also with mode "1". The progress dialog
				// is prepared here but not shown; it is passed to the date-format chooser together
				// with the handler and runnable.
				SLog.d("Restore from Export File Version 1");
				Map<String, String> specs = new HashMap<String, String>();
				specs.put("file_name", Calendar.getInstance().toString());
				specs.put("mode",
						String.valueOf(1));

				mgr = new DataManager(this, specs, mHandler, handlerRunnable,
						this);

				pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.please_wait));
				pd.setTitle(getString(R.string.restore_progress_title));

				DataManager.getDateFormatChooser(this, mHandler, null, mgr, pd,
						handlerRunnable).show();
				return true;
			} else if (preference.getKey().equals(
					getString(R.string.pref_adv_restore_title))) {

				// A value of 0 is treated as no backup of that kind. If both exist, the prompt is
				// prefixed with both backup dates. If neither exists, only a not-found message and
				// Cancel remain. If only one exists, the default warning text is kept.
				long auto = DataManager.lastModifiedBackUp(true);
				long regular = DataManager.lastModifiedBackUp(false);

				String msg = getString(R.string.restore_warning_double)
						+ "\n"
						+ getString(R.string.restore_confirm_body);
				// The pattern uses US month abbreviations, whatever the device locale.
				SimpleDateFormat df = new SimpleDateFormat("MMM d,y",
						Locale.US);

				if (auto != 0 && regular != 0)
					msg = getString(R.string.restore_choose_file)
							+ "\n\nAuto Backup Date: "
							+ df.format(new Date(auto))
							+ "\n\nManual Backup Date: "
							+ df.format(new Date(regular))
							+ "\n\n" + msg;

				if (auto == 0 && regular == 0)
					msg = getString(R.string.error_restore_file_not_found);

				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.restore_confirm_title)
						.setMessage(msg)
						.setNegativeButton(R.string.cancel,
								new OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

				// The positive button appears only when a manual backup exists; it runs mode "3"
				// without the auto flag.
				if (regular != 0) {
					dialog.setPositiveButton(R.string.restore_from_regular,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									Map<String, String> specs = new HashMap<String, String>();
									specs.put(
											"file_name",
											Calendar.getInstance()
													.toString());
									specs.put(
											"mode",
											String.valueOf(3));

									mgr = new DataManager(SettingActivity.this,
											specs, mHandler, handlerRunnable,
											SettingActivity.this);

									new Thread(mgr).start();
									setCanBack(false);
									pd = ProgressDialog
											.show(SettingActivity.this,
													getString(R.string.restore_progress_title),
													getString(R.string.please_wait));
									dialog.dismiss();
								}
							});
				}

				// The neutral button appears only when an auto backup exists; it adds
				// "auto"="true" to the same mode-"3" spec.
				if (auto != 0) {
					dialog.setNeutralButton(R.string.restore_from_auto,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									Map<String, String> specs = new HashMap<String, String>();
									specs.put(
											"file_name",
											Calendar.getInstance()
													.toString());
									specs.put(
											"mode",
											String.valueOf(3));
									specs.put(
											"auto",
											String.valueOf(true));

									mgr = new DataManager(
											SettingActivity.this, specs,
											mHandler, handlerRunnable,
											SettingActivity.this);

									new Thread(mgr).start();
									setCanBack(false);
									pd = ProgressDialog
											.show(SettingActivity.this,
													getString(R.string.restore_progress_title),
													getString(R.string.please_wait));
									dialog.dismiss();
								}
							});
				}

				dialog.show();
				return true;
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregistering mirrors the registration in onResume, so preference changes made while
		// paused are not acted on.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

		// Cancelling stops the deletion task's progress and post-execute UI work from running
		// after the activity is paused.
		if (task != null)
			task.cancel(true);

		// A handlerRunnable posted but not yet run is dropped; the DataManager thread itself is
		// not stopped here.
		mHandler.removeCallbacks(handlerRunnable);
	}

	/**
	 * Starts the analytics session and logs a page view and an event named after the runtime
	 * class; onStop ends the session.
	 */
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.onPageView();
		FlurryAgent.onEvent(getClass().getSimpleName());
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While canBack is false, the first press of back or home is consumed; repeated key events
		// (repeat count above 0) still reach the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
				&& event.getRepeatCount() == 0 && !isCanBack()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases whichever helper is currently held, the same way getDatabaseHelper and
		// reOpenDatabaseHelper do.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}

		if (newHelper != null) {
			newHelper.close();
			newHelper = null;
		}
	}

	/**
	 * newHelper wins if it is set; otherwise the shared helper is obtained lazily on the first
	 * call and reused afterwards.
	 */
	@Override
	public DatabaseHelper getDatabaseHelper() {

		if (newHelper != null) {
			return newHelper;
		} else if (databaseHelper != null) {
			return databaseHelper;
		} else {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
			return databaseHelper;
		}
	}

	/**
	 * Both existing helpers are released before a fresh DatabaseHelper is built directly. That
	 * instance is closed with close() rather than through OpenHelperManager.
	 */
	@Override
	public void reOpenDatabaseHelper() {
		if (newHelper != null) {
			newHelper.close();
			newHelper = null;
		}
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		newHelper = new DatabaseHelper(this);
	}

	public boolean isCanBack() {
		return canBack;
	}

	public void setCanBack(boolean canBack) {
		this.canBack = canBack;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// An id outside the enum's ordinals makes values()[id] throw
		// ArrayIndexOutOfBoundsException.
		switch (Dialogs.values()[id]) {
		case CUSTOM_LOCK_SCREEN:
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			// Android caches a dialog created here per activity instance, so these fields are
			// filled from the stored CUSTOM_LOCK_SCREEN and CUSTOM_LOCK_PERSISTENT values only
			// when it is first built.
			View lockTextView = getLayoutInflater().inflate(
					R.layout.custom_lock_screen_dialog, null);
			final EditText editText = (EditText) lockTextView
					.findViewById(R.id.custom_lock_screen_text);
			editText.setText(prefs.getString(
					"CUSTOM_LOCK_SCREEN", ""));
			final CheckBox persistentCheck = (CheckBox) lockTextView
					.findViewById(R.id.custom_lock_screen_persistent);
			persistentCheck.setChecked(prefs.getBoolean(
					"CUSTOM_LOCK_PERSISTENT", false));

			AlertDialog.Builder lockTextBuilder = new AlertDialog.Builder(this);
			lockTextBuilder.setTitle(R.string.custom_lock_screen_text);
			lockTextBuilder.setView(lockTextView);
			lockTextBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("CUSTOM_LOCK_SCREEN",
									editText.getText().toString());
							editor.putBoolean(
									"CUSTOM_LOCK_PERSISTENT",
									persistentCheck.isChecked());
							// commit writes synchronously, so the values are stored before
							// AlarmClockService is told to refresh with command 2.
							editor.commit();
							// Force a changed lock screen notify.
							Intent causeRefresh = new Intent(
									getApplicationContext(),
									AlarmClockService.class);
							causeRefresh.putExtra("command", 2);
							startService(causeRefresh);
							dismissDialog(Dialogs.CUSTOM_LOCK_SCREEN.ordinal());
						}
					});
			lockTextBuilder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dismissDialog(Dialogs.CUSTOM_LOCK_SCREEN.ordinal());
						}
					});
			dialog = lockTextBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
