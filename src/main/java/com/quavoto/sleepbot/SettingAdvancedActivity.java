/*
 * Extends the settings screen with an advanced page that moves the install location, logs in or
 * out of Facebook, and runs backup and restore jobs. Each job builds a DataManager from a spec map
 * with "file_name" and "mode" and keeps it in mgr. It is then started on a new thread or handed to
 * a date-format chooser dialog. While a thread started here runs, canBack is false and a progress
 * dialog is shown. mHandler gets the job's message, restores canBack, dismisses the dialog and
 * shows mgr.error if it is non-empty.
 */
package com.quavoto.sleepbot;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.android.SessionStore;
import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.facebook.ActivityAuth;
import com.quavoto.sleepbot.facebook.FacebookUtil;
import com.quavoto.sleepbot.helpers.DataManager;
import com.quavoto.sleepbot.helpers.utils.Utilities;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingAdvancedActivity extends SettingActivity implements
		Runnable {

	private static final String TAG = "Advanced Setting loves pat :)";

	/**
	 * Holds the DataManager of the most recent backup or restore; mHandler reads its error text
	 * after the job reports back.
	 */
	private DataManager mgr;
	/**
	 * Request code for the login screen, matched again in onActivityResult.
	 */
	private static final int DEFAULT_FB_AUTH_CODE = 323232;
	private ProgressDialog pd;
	/**
	 * Cleared when a backup or restore thread starts and set again by mHandler; onKeyDown blocks
	 * back and home while it is false.
	 */
	public boolean canBack;
	FacebookUtil mFacebook;
	/**
	 * Created with the activity on the UI thread, so messages sent from a backup or restore thread
	 * are handled on the UI thread, where the dialogs can be touched.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			canBack = true;
			// pd must already be assigned when a message arrives here.
			pd.dismiss();

			// A dialog appears only for a non-empty error string; a null mgr or null error shows
			// nothing.
			if (mgr != null && mgr.error != null && !mgr.error.equals("")) {
				new AlertDialog.Builder(SettingAdvancedActivity.this)
						.setTitle(R.string.finish_title).setMessage(mgr.error)
						.setPositiveButton(R.string.confirm,
								new android.content.DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
									}
								}).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base onCreate skipped the main options because the runtime class differs, so this
		// page holds only the advanced preferences.
		addPreferencesFromResource(R.xml.options_advanced);

		canBack = true;
		// This first instance's isLoggedIn sets the initial summary; the field is replaced after
		// login and logout.
		mFacebook = new FacebookUtil(this, mHandler);

		getPreferenceScreen().findPreference(
				getString(R.string.pref_adv_facebook_title)).setSummary(
				getString(mFacebook.isLoggedIn() ? R.string.facebook_alredy_logged_in
						: R.string.facebook_havent_logged_in));

		Preference app2sd = getPreferenceScreen().findPreference(
				getString(R.string.pref_app2sd));

		// Three outcomes: if already on external storage, disabling is offered. Otherwise enabling
		// is offered when Utilities.app2SDAvailable is true. If it is not, the entry is disabled
		// with a notice.
		if (Utilities.isOnSd(SettingAdvancedActivity.this)) {
			app2sd.setTitle(getString(R.string.disable) + " App2SD");
			app2sd.setSummary(getString(R.string.app2sd_is_on_sd));
		} else {
			app2sd.setTitle(getString(R.string.enable) + " App2SD");
			
			if (	Utilities.app2SDAvailable(SettingAdvancedActivity.this))
			app2sd.setSummary(getString(R.string.app2sd_enable_summary));
			else {
				app2sd.setSummary(getString(R.string.app2sd_version_too_low));
				app2sd.setEnabled(false);
			}
				
		}
	}

	@Override
	protected void turnOffApp2SDsettings() {
		// Empty so that the base onCreate, which calls this before the advanced screen is added,
		// does not look up the detection entry.
		return;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {

		// Every matched branch returns true to mark the click handled; unmatched keys go to the
		// base class, which handles the advanced and alarm settings entries.
		if (preference.getKey().equals(getString(R.string.pref_app2sd))) {
			// When on external storage, confirming opens the system manage-applications settings;
			// otherwise Utilities.switchToApp2SD is called directly.
			if (Utilities.isOnSd(SettingAdvancedActivity.this))
				new AlertDialog.Builder(SettingAdvancedActivity.this)
						.setTitle(getString(R.string.disable) + " App2SD")
						.setMessage(R.string.app2sd_disable_dialog_body)
						.setPositiveButton(
								getString(R.string.confirm),
								new android.content.DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										startActivity(new Intent(
												Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));

										dialog.dismiss();
									}
								}).show();
			else {
				Utilities.switchToApp2SD(SettingAdvancedActivity.this);
			}

			return true;
		}

		else if (preference.getKey().equals(
				getString(R.string.pref_adv_facebook_title))) {
			if (!mFacebook.isLoggedIn()) {
				Intent i = new Intent(SettingAdvancedActivity.this,
						ActivityAuth.class);

				// The result comes back to onActivityResult under this code whether or not login
				// succeeded.
				startActivityForResult(i, DEFAULT_FB_AUTH_CODE);
			} else {
				new AlertDialog.Builder(SettingAdvancedActivity.this)
						.setTitle(R.string.facebook_really_logout_title)
						.setMessage(R.string.facebook_really_logout_body)
						.setPositiveButton(
								R.string.logout,
								new android.content.DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										// The stored session is cleared first and a new
										// FacebookUtil is built, so mFacebook no longer refers to
										// the instance made for the old session.
										SessionStore
												.clear(SettingAdvancedActivity.this);
										mFacebook = new FacebookUtil(SettingAdvancedActivity.this, mHandler);
										getPreferenceScreen().findPreference(
												getString(R.string.pref_adv_facebook_title))
												.setSummary(getString(R.string.facebook_havent_logged_in));

										dialog.dismiss();
									}
								})
						.setNegativeButton(
								R.string.cancel,
								new android.content.DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();
									}
								}).show();
			}
			return true;
		} else if (preference.getKey().equals(
				getString(R.string.pref_adv_backup_title))) {

			Map<String, String> specs = new HashMap<String, String>();

			// file_name is the current Calendar's toString text. The mode is "1" here, the same as
			// the old-file restore, while the plain restore sends "3".
			specs.put("file_name", Calendar.getInstance().toString());
			specs.put("mode", String.valueOf(1));

			// mgr is created before the warning, but its thread starts only if the user confirms.
			mgr = new DataManager(SettingAdvancedActivity.this, specs, mHandler);

			new AlertDialog.Builder(SettingAdvancedActivity.this)
					.setTitle(R.string.warning)
					.setMessage(R.string.backup_warning)
					.setPositiveButton(R.string.confirm,
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									new Thread(mgr).start();
									// Blocks back and home until mHandler receives the job's
									// message.
									canBack = false;
									pd = ProgressDialog
											.show(SettingAdvancedActivity.this,
													getString(R.string.backup_progress_title),
													getString(R.string.please_wait));
									dialog.dismiss();
								}
							})
					.setNegativeButton(
							R.string.cancel,
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							}).show();

			return true;

		} else if (preference.getKey().equals(
				getString(R.string.restore_old_file_title))) {

			Log.i(TAG, "Restore from Export File Version 1");

			Map<String, String> specs2 = new HashMap<String, String>();

			specs2.put("file_name", Calendar.getInstance().toString());
			specs2.put("mode", String.valueOf(1));

			mgr = new DataManager(SettingAdvancedActivity.this, specs2, mHandler);

			// Built but not shown here; it is handed to the date-format chooser together with mgr
			// and mHandler.
			pd = new ProgressDialog(SettingAdvancedActivity.this);
			pd.setMessage(getString(R.string.please_wait));
			pd.setTitle(getString(R.string.restore_progress_title));

			AlertDialog.Builder initial_dialog = DataManager
					.getDateFormatChooser(SettingAdvancedActivity.this,
							mHandler, null, mgr, pd);

			initial_dialog.show();

			return true;

		} else if (preference.getKey().equals(
				getString(R.string.pref_adv_restore_title))) {

			new AlertDialog.Builder(SettingAdvancedActivity.this)
					.setTitle(R.string.restore_confirm_title)
					.setMessage(R.string.restore_confirm_body)
					.setPositiveButton(R.string.confirm,
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// Spec map and DataManager are built inside the confirm
									// handler, so cancelling leaves mgr from any earlier job in
									// place.
									Map<String, String> specs3 = new HashMap<String, String>();

									specs3.put("file_name", Calendar
											.getInstance().toString());
									specs3.put("mode",
											String.valueOf(3));

									mgr = new DataManager(
											SettingAdvancedActivity.this,
											specs3, mHandler);

									new Thread(mgr).start();
									canBack = false;
									pd = ProgressDialog
											.show(SettingAdvancedActivity.this,
													getString(R.string.restore_progress_title),
													getString(R.string.please_wait));
									dialog.dismiss();
								}
							})
					.setNegativeButton(
							R.string.cancel,
							new android.content.DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();
								}
							}).show();

			return true;

		} else

			return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void run() {

		// Collects installed packages, sorts them by label, and fills parallel arrays with labels
		// as entries and package names as values. Both arrays go to two list preferences.
		List<PackageInfo> packs = getPackageManager()
				.getInstalledPackages(0);

		int count = packs.size();
		final PackageManager pm = getPackageManager();
		// sort installed packages by their display label
		Collections.sort(packs, new Comparator<PackageInfo>() {
			public int compare(PackageInfo first, PackageInfo second) {
				// String.compareTo is case-sensitive, and both labels are loaded again on every
				// comparison.
				return first.applicationInfo.loadLabel(pm).toString()
						.compareTo(second.applicationInfo.loadLabel(pm).toString());
			}
		});

		// Both arrays are filled at the same index, so entries[i] and values[i] always describe
		// the same package.
		CharSequence values[] = new CharSequence[count];
		CharSequence entries[] = new CharSequence[count];

		for (int i = 0; i < count; ++i) {
			PackageInfo pack = packs.get(i);
			entries[i] = pack.applicationInfo.loadLabel(pm);
			values[i] = pack.packageName;
		}
		// The lists are found by position, indexes 6 and 8 of the advanced screen, so reordering
		// options_advanced changes which preferences these casts hit.
		ListPreference sleep = (ListPreference) getPreferenceScreen()
				.getPreference(6);
		sleep.setEntries(entries);
		sleep.setEntryValues(values);

		ListPreference awake = (ListPreference) getPreferenceScreen()
				.getPreference(8);
		awake.setEntries(entries);
		awake.setEntryValues(values);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only a press with repeat count 0 is swallowed while a job runs; returning true keeps the
		// activity open.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
				&& event.getRepeatCount() == 0 && !canBack) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case DEFAULT_FB_AUTH_CODE:
			// resultCode is not checked; the fresh instance's isLoggedIn decides whether the
			// summary changes, and a failed login leaves it as it was.
			mFacebook = new FacebookUtil(this, mHandler);

			if (mFacebook.isLoggedIn()) {
				getPreferenceScreen().findPreference(
						getString(R.string.pref_adv_facebook_title))
						.setSummary(getString(R.string.facebook_alredy_logged_in));
				Toast.makeText(
						this,
						"Facebook :" + getString(R.string.success),
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, SleepBot.FLURRY_ID);
		FlurryAgent.onPageView();
		String className = this.getClass().getSimpleName();
		FlurryAgent.onEvent(className);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
