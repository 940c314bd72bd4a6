/*
 * Hosts the Home, Entries, Overview and Resources pages in a ViewPager, keeps the tab bar's
 * highlight in step with the page, and shows the tutorial overlay until it is dismissed. It also
 * implements DatabaseOpener. getDatabaseHelper hands out the shared OpenHelperManager helper
 * unless reOpenDatabaseHelper has created a private DatabaseHelper, which then takes its place
 * until the activity is destroyed. The DataAPI receiver is registered in onCreate and unregistered
 * in onDestroy, so entry requests are answered only while this screen exists.
 */
package com.quavoto.sleepbot.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.api.DataAPI;
import com.quavoto.sleepbot.cloud.VersionChecker;
import com.quavoto.sleepbot.db.DatabaseHelper;
import com.quavoto.sleepbot.fragments.EntryListFragment;
import com.quavoto.sleepbot.fragments.HomeFragment;
import com.quavoto.sleepbot.fragments.OverviewFragment;
import com.quavoto.sleepbot.fragments.ResourcesFragment;
import com.quavoto.sleepbot.helpers.PushButton;
import com.quavoto.sleepbot.helpers.async.activities.TaskManagedSupportFragmentActivity;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.views.TabIndicator;
import com.quavoto.sleepbot.views.TutorialPagerAdapter;

/**
 * The main screen: a pager of the Home, Entries, Overview and Resources pages under a tab bar,
 * with the first-run tutorial on top.
 */
public class MainFragmentActivity extends TaskManagedSupportFragmentActivity implements DatabaseOpener,
		PushButton.PushButtonEnabledActivity, TutorialPagerAdapter.HasTutorialActivity {

	/**
	 * Parallel arrays: index i is tab i, icon i and adapter page i. A new page needs an entry in
	 * both arrays and a case in getItem.
	 */
	private static final int[] TABS = { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4 };
	private static final int[] ICONS = { R.drawable.home, R.drawable.entries, R.drawable.graphs, R.drawable.info };

	private ViewPager pager;
	private TabIndicator[] tabs = new TabIndicator[TABS.length];

	/**
	 * databaseHelper is counted by OpenHelperManager and must be released through it. newHelper is
	 * built and closed here. The code never lets both be non-null at once.
	 */
	private DatabaseHelper databaseHelper = null;
	private DatabaseHelper newHelper = null;
	private DataAPI dataAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
		// Other apps ask for entries with an ordered broadcast, answered while this screen lives.
		registerReceiver(dataAPI = new DataAPI(this), new IntentFilter(DataAPI.REQUEST_ACTION));

		pager = (ViewPager) findViewById(R.id.main_viewPager);
		// A limit of TABS.length - 1, which is 3, keeps all four pages alive. That lets
		// refreshContent find the Home fragment even while another page shows.
		pager.setOffscreenPageLimit(TABS.length - 1);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new HomeFragment();
				case 1:
					return new EntryListFragment();
				case 2:
					return new OverviewFragment();
				// Position 3, the last tab, falls through to Resources.
				default:
					return new ResourcesFragment();
				}
			}

			@Override
			public int getCount() {
				return TABS.length;
			}
		});
		// Both swipes and tab clicks end here, because setCurrentItem fires onPageSelected, so the
		// highlight has one source.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});

		for (int i = 0; i < TABS.length; i++) {
			final int position = i;
			tabs[i] = (TabIndicator) findViewById(TABS[i]);
			tabs[i].setTabIcon(ICONS[i]);
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
		}
		selectTab(pager.getCurrentItem());

		findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainFragmentActivity.this, SettingActivity.class));
			}
		});

		if (Preferences.getShowIntro(this)) {
			findViewById(R.id.tutorial_views).setVisibility(View.VISIBLE);
			TutorialPagerAdapter.showTutorial(this);
		}
		// The Handler is made on the main thread, so VersionChecker can post back to the UI while
		// it runs on its own thread.
		new Thread(new VersionChecker(this, new Handler())).start();
	}

	/**
	 * Exactly one tab is marked active, the one at the pager's position.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < tabs.length; i++)
			tabs[i].setActive(i == position);
	}

	@Override
	public void hideTutorial() {
		findViewById(R.id.tutorial_views).setVisibility(View.GONE);
		// Saving false stops the tutorial on later starts.
		Preferences.setShowIntro(this, false);
	}

	/** HasTutorialActivity declares a plain findViewById, which the framework's generic one does not meet. */
	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_support) {
			Functions.help(this, "");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Left empty: this screen uses no alert builder from PushButton.
	 */
	@Override
	public void setAlertBuilder(AlertDialog.Builder dialog) {
	}

	/**
	 * Only the Home page is refreshed. Its fragment is found under the tag the adapter gives
	 * position 0, for example "android:switcher:<pager id>:0".
	 */
	@Override
	public void refreshContent() {
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>".
		HomeFragment home = (HomeFragment) getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.main_viewPager + ":0");
		if (home != null && home.isAdded())
			home.refreshContent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(dataAPI);
		// The shared helper is released only if it was acquired, which keeps OpenHelperManager's
		// count balanced.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
		if (newHelper != null) {
			newHelper.close();
			newHelper = null;
		}
	}

	@Override
	public void reOpenDatabaseHelper() {
		// Order: close the private helper, release the shared one, then open a fresh private
		// helper that bypasses OpenHelperManager.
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

	@Override
	public DatabaseHelper getDatabaseHelper() {
		// After a reopen, every caller gets the private helper.
		if (newHelper != null)
			return newHelper;
		if (databaseHelper == null)
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		return databaseHelper;
	}
}
