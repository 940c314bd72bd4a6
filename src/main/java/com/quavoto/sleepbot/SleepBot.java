/*
 * Hosts the main tabbed screen: four tabs, a sliding bottom panel showing one random tip, and an
 * options menu for help, sharing, following and donating. onCreate installs a crash logger and
 * shows the introduction on first launch. It shows the update screen for install times below
 * UPDATE_TIME, then builds the view and starts a version check on its own thread. initialize
 * publishes a Statistics and a PushButton through static fields. Static helpers supply today's
 * start time and text, awake checks, and external-storage paths under SleepBot.
 */
package com.quavoto.sleepbot;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.activities.HomeActivity;
import com.quavoto.sleepbot.activities.SettingActivity;
import com.quavoto.sleepbot.activities.UpdateActivity;
import com.quavoto.sleepbot.animations.ExpoInterpolator;
import com.quavoto.sleepbot.animations.Panel;
import com.quavoto.sleepbot.cloud.BasicSleepBotCloud;
import com.quavoto.sleepbot.cloud.SleepBotAccount;
import com.quavoto.sleepbot.cloud.VersionChecker;
import com.quavoto.sleepbot.helpers.LoggingUncaughtExceptionHandler;
import com.quavoto.sleepbot.helpers.PushButton;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.helpers.utils.Utilities;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Statistics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class SleepBot extends TabActivity implements Panel.OnPanelListener {

	public static final boolean DEBUG = false;
	public static final String API_DOMAIN = "http://beta.nightlog.example/api/";

	// installs recorded before this time are shown the update screen
	public static final long UPDATE_TIME = 1316658700000L;

	public static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	/*
	 * application version string
	 */
	public static final String VERSION = "b34" + "-" + "0920" + "-" + "1111"
			+ "-1-9-3";

	/*
	 * global bar format string
	 */
	public static final String global_bar_format = "EEEE - MMMM d, yyyy";

	/*
	 * menu group ids per page
	 */
	public static final int MENU_MAIN = 1;
	/**
	 * MENU_SECONDARY is 3 * 65536 = 196608, and MENU_TERTIARY adds 36 for 196644.
	 */
	public static final int MENU_SECONDARY = MENU_MAIN * 3 * 65536;
	public static final int MENU_TERTIARY = MENU_MAIN * 3 * 65536 + 6 * 6;
	/**
	 * These page ids evaluate to 7, 13, 19 and 25; SettingActivity uses 25 and 26 as its item ids.
	 */
	public static final int MENU_HOME = 1 + 3 * 2;
	public static final int MENU_TRACKING = 1 + 4 * 3;
	public static final int MENU_RESOURCE = 1 + 6 * 3;
	public static final int MENU_SETTING = 1 + 8 * 3;

	/*
	 * market identifiers
	 */
	public static final String MARKET_ANDROID = "android";
	public static final String MARKET_WIKI = "wiki";
	public static final String MARKET_AMAZON = "amazon";
	/**
	 * Chosen at compile time; the other market identifiers are the alternatives.
	 */
	public static final String MARKET = MARKET_ANDROID;

	/**
	 * Created with the activity on the UI thread, then passed to the VersionChecker that runs on a
	 * separate thread.
	 */
	public final Handler mHandler = new Handler();

	/**
	 * Assigned in initialize on each successful onCreate, so they hold the latest instance's
	 * objects and are null until one is created.
	 */
	public static Statistics stat_manager;
	public static SleepBotAccount acc;

	public static PushButton pushButton;

	/*
	 * whether App2SD support is enabled
	 */
	public static final boolean APP2SD_ENABLED = false;
	public static final String App2SDLink = "http://cdn.nightlog.example/SleepBot_1_9_3_sd.apk";
	private BasicSleepBotCloud cloud;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// log uncaught exceptions to the debug directory
		try {

			// Installed first so that later uncaught exceptions are written under getDebugDir; a
			// failure to install it is ignored.
			Thread.setDefaultUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler(
					getDebugDir(), getClass().getSimpleName()));
		} catch (Exception e) {
		}

		try {
			// On first launch the intro opens and the flag is cleared so it opens once; the
			// install time is set to the start of today.
			if (Preferences.getShowIntro(SleepBot.this)) {

				startActivity(new Intent(SleepBot.this, Introduction.class));

				Preferences.setShowIntro(SleepBot.this, false);
				Preferences.setInstallTime(SleepBot.this, getToday_UTCtime());
			}

			// Counted on each onCreate that gets this far, including recreation after a
			// configuration change.
			Preferences.increaseUsageCount(SleepBot.this);

			// checks whether this current user is new or previous user
			if (Preferences.getInstallTime(SleepBot.this) < UPDATE_TIME) {

				startActivity(new Intent(SleepBot.this, UpdateActivity.class));

				// Raising the stored time to UPDATE_TIME makes the strict less-than test fail on
				// later launches, so the update screen shows once.
				Preferences.setInstallTime(this, UPDATE_TIME);

			}

			// Content is set after the intro and update activities are requested, so those open
			// over this one.
			setContentView(R.layout.main);
			initialize();

			cloud = new VersionChecker(SleepBot.this, mHandler);
			new Thread(cloud).start();

		} catch (Exception e) {
			// Startup failures are sent through Utilities.sendDebugReport, printed, and logged as
			// an event carrying the message; if the failure came before setContentView, the
			// activity stays open without its layout.
			Utilities.sendDebugReport(e,
					SleepBot.this, "Failed to start SleepBot");

			e.printStackTrace();

			// report this error to Flurry
			FlurryAgent.onEvent("Startup Fail: " + e.getMessage());
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		FlurryAgent
				.onStartSession(SleepBot.this, SleepBot.FLURRY_ID);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(SleepBot.this);
	}

	/**
	 * Formats now with global_bar_format, which has no time fields, and parses the text back,
	 * giving midnight at the start of today in the default time zone. For example, 14:35 today
	 * becomes 00:00 today. If parsing throws, the current time in milliseconds is returned.
	 */
	public static long getToday_UTCtime() {
		long tempTime = System.currentTimeMillis();
		SimpleDateFormat today = new SimpleDateFormat(global_bar_format);
		try {
			tempTime = today.parse(SleepBot.getToday_LocalText()).getTime();
		} catch (Exception e) {
		}

		return tempTime;
	}

	/**
	 * Gives weekday, month name, day and four-digit year in the default locale and time zone.
	 */
	public static String getToday_LocalText() {
		SimpleDateFormat today = new SimpleDateFormat(global_bar_format);
		Date date = new Date();
		return today.format(date);
	}

	private void initialize() {
		// Both objects go into static fields, shared with any code that reads SleepBot.pushButton
		// or SleepBot.stat_manager.
		pushButton = new PushButton(this);

		stat_manager = new Statistics(this);

		makeTabs();

		// The panel comes from the main layout; opening it logs the tipjar event through
		// onPanelOpened.
		Panel panel = (Panel) findViewById(R.id.bottomPanel);
		panel.setOnPanelListener(SleepBot.this);
		panel.setInterpolator(new ExpoInterpolator(1));
		panel.setOnPanelListener(SleepBot.this);

		// nextInt needs tips.length above zero, so the tips array must hold at least one entry.
		CharSequence[] tips = getResources().getTextArray(R.array.tips);
		LinearLayout jarlist = (LinearLayout) findViewById(R.id.jar_list);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Random rn = new Random();

		RelativeLayout ll = (RelativeLayout) inflater.inflate(
				R.layout.tipjar, null);
		// Child index 1 of the inflated tipjar layout must be a TextView or this cast fails.
		TextView msg = (TextView) ll.getChildAt(1);
		msg.setText(tips[rn.nextInt(tips.length)]);

		jarlist.addView(ll);

	}

	/**
	 * Uses an image as the tab indicator; when landscape orientation was requested, both sides are
	 * padded by getWidthFactor pixels.
	 */
	private TabHost.TabSpec makeTabSpec(TabHost tabHost, String name, int id,
			Intent content) {

		ImageView imageView = new ImageView(this);
		imageView.setImageResource(id);
		imageView.setAdjustViewBounds(true);

		if (SleepBot.this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			imageView
					.setPadding(getWidthFactor(), 0, getWidthFactor(), 0);
		}
		imageView.setLayoutParams(new Gallery.LayoutParams(
				Gallery.LayoutParams.WRAP_CONTENT,
				Gallery.LayoutParams.FILL_PARENT));

		return tabHost.newTabSpec(name).setIndicator(imageView)
				.setContent(content);

	}

	private void makeTabs() {

		// Home
		TabHost tabHost = this.getTabHost();
		// This SettingActivity is the one imported from the activities package, not the class in
		// this package.
		Intent intent = new Intent().setClass(this, HomeActivity.class);

		TabHost.TabSpec spec = makeTabSpec(tabHost, "home", R.drawable.home, intent);

		tabHost.addTab(spec);

		// Track
		intent = new Intent().setClass(this, TrackingActivity.class);
		spec = makeTabSpec(tabHost, "track", R.drawable.track, intent);
		tabHost.addTab(spec);

		// Info
		intent = new Intent().setClass(this, ResourceActivity.class);
		spec = makeTabSpec(tabHost, "info", R.drawable.info,
				intent);
		tabHost.addTab(spec);

		// Setting
		intent = new Intent().setClass(this, SettingActivity.class);
		spec = makeTabSpec(tabHost, "setting", R.drawable.setting,
				intent);
		tabHost.addTab(spec);

		// Index 0 is home, the first tab added.
		tabHost.setCurrentTab(0);

	}

	/**
	 * @description adds help, share application, twitter following and
	 *              donation items
	 * */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);// needed for options menu to appear

		int main = MENU_MAIN;

		// Item ids 1 to 4 in group MENU_MAIN, each matched in onOptionsItemSelected.
		menu.add(main, main, main, getString(R.string.setting_menu_3)).setIcon(
				android.R.drawable.ic_menu_help);

		menu.add(main, main + 1, main + 1,
				getString(R.string.share_app_title)).setIcon(
				android.R.drawable.ic_menu_share);

		menu.add(main, main + 2, main + 2, "Twitter").setIcon(
				android.R.drawable.ic_menu_more);

		menu.add(main, main + 3, main + 3,
				getApplication().getText(R.string.donate_via_paypal))
				.setIcon(R.drawable.paypal);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == MENU_MAIN) {
			Functions.help(this, "");

		} else if (item.getItemId() == MENU_MAIN + 1) {
			Functions.share_app(this);

		} else if (item.getItemId() == MENU_MAIN + 2) {
			Functions.twitter_follow(this);

		} else if (item.getItemId() == MENU_MAIN + 3) {
			Functions.donate(this);

		}

		// True is returned for any item, handled or not.
		return true;
	}

	@Override
	public void onPanelClosed(Panel panel) {

	}

	@Override
	public void onPanelOpened(Panel panel) {
		FlurryAgent.logEvent("tipjar");
	}

	/**
	 * Difference of vertical and horizontal dpi divided by 8, truncated: ydpi 240 and xdpi 160
	 * give 10, equal densities give 0, and a larger xdpi gives a negative padding.
	 */
	public int getWidthFactor() {
		DisplayMetrics dm = getApplicationContext().getResources()
				.getDisplayMetrics();

		return (int) ((dm.ydpi - dm.xdpi) / 8);
	}

	/**
	 * A stored sleep time of zero or less counts as awake; any positive value counts as asleep.
	 */
	public static boolean isAwake(Context context) {
		return Preferences.getSleepTime(context) <= 0;
	}

	/**
	 * Same rule for a value already read from preferences.
	 */
	public static boolean isAwake(long preference_setfor_sleeptime) {
		return preference_setfor_sleeptime <= 0;
	}

	/**
	 * @description path to track graph directory
	 */
	public static String getGraphDir() {
		// Each path is the external storage root plus a fixed SleepBot subfolder; nothing here
		// creates the folders.
		return Environment.getExternalStorageDirectory() + "/SleepBot/Graphs";
	}

	/**
	 * @description path to track backup directory
	 */
	public static String getBackupDir() {
		return Environment.getExternalStorageDirectory() + "/SleepBot/Backups";
	}

	/**
	 * @description path to track backup default file
	 */
	public static String getBackupDefaultFile() {
		return Environment.getExternalStorageDirectory()
				+ "/SleepBot/Backups/backup.bak";
	}

	/**
	 * @description name of track backup default file without path
	 */
	public static String getBackupFileName() {
		// The leading slash lets this be appended to getBackupDir, producing the same path as
		// getBackupDefaultFile.
		return "/backup.bak";
	}

	/**
	 * @description path to track export directory
	 */
	public static String getExportDir() {
		return Environment.getExternalStorageDirectory() + "/SleepBot/Exports";
	}

	/**
	 * @description path to track debug file directory
	 */
	public static String getDebugDir() {
		return Environment.getExternalStorageDirectory() + "/SleepBot/Debugs";
	}

	/**
	 * Public with a View parameter so a layout can bind it as an onClick handler; the implicit
	 * intent needs an activity declared for this action, or startActivity throws.
	 */
	public void start_klock(View v) {
		startActivity(new Intent()
				.setAction("com.quavoto.sleepbot.start.ALARM"));
	};

	public void info_button_activity(View v) {
		startActivity(new Intent(this, TopInfoActivity.class));
	};

	/**
	 * Builds a health page address from the given name plus ".html" and opens VisitSite with "url"
	 * and "wide" extras, using request code 0 on the calling activity.
	 */
	public static void showHealthInfo(Activity mActivity, String string) {
		Intent intent = new Intent(mActivity, VisitSite.class);
		String url = "http://www.nightlog.example/health/" + string + ".html";
		intent.putExtra("url", url);
		intent.putExtra("wide", true);
		mActivity.startActivityForResult(intent, 0);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}
}
