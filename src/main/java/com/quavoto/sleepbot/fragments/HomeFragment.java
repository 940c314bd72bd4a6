/*
 * Drives the home screen: big hour:minute numbers showing today's sleep or current sleep debt, a
 * progress bar toward the optimal hours, the next alarm, a punch button and three option toggles
 * backed by Preferences. onCreateView must run first to look up the views. onActivityCreated then
 * wires the listeners and does the first refreshContent. Between onResume and onPause, a
 * HoursProvider observer re-runs refreshContent on data changes, and a SyncService receiver swaps
 * the button image. refreshContent loads the today and debt fields, and refreshModeContent draws
 * whichever one mainViewMode selects.
 */
package com.quavoto.sleepbot.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevo.android.alarmclock.ActivityAlarmClock;
import com.ralrevo.android.alarmclock.AlarmTime;
import com.ralrevo.android.alarmclock.PendingAlarmList;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.helpers.PushButton;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Statistics;
import com.quavoto.sleepbot.services.SyncService;
import com.quavoto.sleepbot.utils.AppUtils;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;

public class HomeFragment extends BaseFragment {


	/**
	 * Set in onActivityCreated and used as the Context by every refresh, so no refresh may run
	 * before that assignment; the cast throws ClassCastException under any other host.
	 */
	private MainFragmentActivity mActivity;
	private View mView;

	private ImageView homePushButtonView;
	private TextView hiddenText, activeText, hourView, minuteView, optionSmartAlarm, optionVoice, optionMovement,
			optionsAlarmText, optionsMovementText, optionsVoiceText, alarmText;
	private View negativeSign;

	/**
	 * A tap on the big numbers edits the sleep session in TODAY mode and resets debt in DEBT mode.
	 */
	public static enum BigDisplayMode {
		TODAY, DEBT
	}

	/**
	 * Reloaded from the default-display preference by every refreshContent, so a mode picked by
	 * tapping the alternate text lasts only until the next refresh.
	 */
	private BigDisplayMode mainViewMode;

	/**
	 * Read once in onCreateView; refreshContent splits it between the filled and empty children in
	 * proportion to progress.
	 */
	private float homeParentWeightSum;
	/**
	 * showDebtAlert is recomputed on every refresh but checked only in onActivityCreated;
	 * showAlternate controls both whether the alternate text is visible and whether tapping it
	 * swaps modes.
	 */
	private boolean showDebtAlert, showAlternate;
	/**
	 * defaultTextColor is captured before any debt coloring, so TODAY mode can restore it.
	 */
	private int defaultTextColor, minute, hour;
	private double today, debt;
	private LinearLayout homeProgressEmpty;
	private RelativeLayout homeProgressFilled;
	private View alarmSpaceHolder;
	private PushButton punchButton;
	/**
	 * One Toast is shared by the three option handlers; after the first use, its text is replaced
	 * instead of a new toast being built.
	 */
	private Toast toast;
	private AlertDialog.Builder resetDebtAlert;
	private View.OnClickListener onBigTimeClicked;

	private static final int OPTION_ON_COLOR = 0xff93daff;
	private static final int OPTION_OFF_COLOR = 0xffffffff;

	private final IntentFilter stateChangeFilter = new IntentFilter(SyncService.INTERNAL_STATE_CHANGE);
	private final StateChangeReceiver stateChangeReceiver = new StateChangeReceiver();

	private class HomeContentObserver extends ContentObserver {
		public HomeContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// The URI-carrying overload delegates, so both callback forms trigger the same
			// refreshContent.
			onChange(selfChange);
		}

		@Override
		public void onChange(boolean selfChange) {
			refreshContent();
		}
	}
	private HomeContentObserver observer = new HomeContentObserver(new Handler());

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (MainFragmentActivity) getActivity();

		SLog.d("initialize screen off tracking: {}", Preferences.allowScreenOffTracking(mActivity));

		// Must exist before refreshContent, which calls punchButton.initialize; the same instance
		// is the button's click listener and is invoked by the auto-alarm dialog.
		punchButton = new PushButton(mActivity);

		optionsAlarmText.setTypeface(Functions.fontRobotoRegular(mActivity));
		optionsMovementText.setTypeface(Functions.fontRobotoRegular(mActivity));
		optionsVoiceText.setTypeface(Functions.fontRobotoRegular(mActivity));

		// Read before the first refreshContent, which may recolor hourView for DEBT mode.
		defaultTextColor = hourView.getTextColors().getDefaultColor();

		homePushButtonView.setOnClickListener(punchButton);
		activeText.setTypeface(Functions.fontRobotoRegular(mActivity));

		activeText.setOnClickListener(onAlternateTimeClicked);
		hiddenText.setOnClickListener(onAlternateTimeClicked);
		hiddenText.setTypeface(Functions.fontRobotoRegular(mActivity));

		onBigTimeClicked = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (mainViewMode) {
					case TODAY:
						Functions.modify_sleep_session(mActivity);
						break;
					case DEBT:
						Functions.reset_debt(mActivity);
						break;
				}
			}
		};

		hourView.setOnClickListener(onBigTimeClicked);
		minuteView.setOnClickListener(onBigTimeClicked);

		// Prepare "reset debt" dialog
		resetDebtAlert = new AlertDialog.Builder(mActivity).setTitle(getString(R.string.auto_reset_dialog_title)).
				setMessage(getString(R.string.auto_reset_dialog_body)).
				setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Refreshing after the reset makes the numbers reflect the new debt.
						Functions.reset_debt(mActivity);
						refreshContent();
						dialog.dismiss();
					}
				}).
				setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// showDebtAlert is set by refreshContent.
		refreshContent();
		// The prompt is checked only here, so it appears when the activity is created, not on each
		// resume or data change.
		if (showDebtAlert)
			resetDebtAlert.show();

		optionSmartAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When isAwake is false the user is punched in, and option changes are refused
				// until waking.
				if(!Functions.isAwake(mActivity)) {
					if(toast==null) {
						toast = Toast.makeText(mActivity, R.string.cannot_change_settings_after_punchin, Toast.LENGTH_LONG);
					} else {
						toast.setText(R.string.cannot_change_settings_after_punchin);
					}
					toast.show();
					
				} else {
					// Pending alarms are read once, then reused for the eligibility check and for
					// the displayed alarm time.
					PendingAlarmList nextAlarm = Functions.getPendingAlarms(mActivity, mActivity.getApplication());

					// The smart alarm cannot be turned on without a usable alarm. With auto-alarm
					// enabled, the user is asked to enable it and punch in at once through the
					// push button's handler; otherwise a warning shows and the alarm clock screen
					// opens.
					if (!Functions.canUseSmartAlarm(nextAlarm)) {
						if (Preferences.useAutoAlarm(mActivity)) {
							new AlertDialog.Builder(mActivity)
									.setMessage(R.string.auto_alarm_punch_in_now)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Preferences.setSmartAlarm(mActivity, true);
											punchButton.onClick(null);
										}
									}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
									.show();
						} else {
							if (toast == null)
								toast = Toast.makeText(mActivity, R.string.no_alarm_set_warning, Toast.LENGTH_LONG);
							else
								toast.setText(R.string.no_alarm_set_warning);

							toast.show();

							startActivity(new Intent(mActivity, ActivityAlarmClock.class));
						}
					} else {
						boolean current = Preferences.useSmartAlarm(mActivity);
						Preferences.setSmartAlarm(mActivity, !current);

						optionSmartAlarm.setCompoundDrawablesWithIntrinsicBounds(0,
								(Preferences.useSmartAlarm(mActivity)) ? R.drawable.home_optionsselected_both
										: R.drawable.home_optionsunselected_both, 0, 0);
						// The color follows the old value: an option that was on is now off and
						// gets OPTION_OFF_COLOR.
						optionSmartAlarm.setTextColor((current) ? OPTION_OFF_COLOR : OPTION_ON_COLOR);
						
						// Redrawn because the alarm line shows a range only while the smart alarm
						// is on; a null next alarm makes refreshAlarmTime query again.
						refreshAlarmTime(nextAlarm.nextAlarmTime());
					}
				}
			}
		});

		optionVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Functions.isAwake(mActivity)) {
					if(toast==null) {
						toast = Toast.makeText(mActivity, R.string.cannot_change_settings_after_punchin, Toast.LENGTH_LONG);
					} else {
						toast.setText(R.string.cannot_change_settings_after_punchin);
					}
					toast.show();

				} else {
					boolean current = Preferences.useRecordVoice(mActivity);
					Preferences.setRecordVoice(mActivity, !current);

					optionVoice.setCompoundDrawablesWithIntrinsicBounds(0,
							(Preferences.useRecordVoice(mActivity)) ? R.drawable.home_optionsselected_both
									: R.drawable.home_optionsunselected_both, 0, 0);
					optionVoice.setTextColor((current) ? OPTION_OFF_COLOR : OPTION_ON_COLOR);
				}
			}
		});

		optionMovement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Functions.isAwake(mActivity)) {
					if(toast==null) {
						toast = Toast.makeText(mActivity, R.string.cannot_change_settings_after_punchin, Toast.LENGTH_LONG);
					} else {
						toast.setText(R.string.cannot_change_settings_after_punchin);
					}
					toast.show();

				} else {
						boolean current = Preferences.useRecordMovement(mActivity);
						Preferences.setRecordMovement(mActivity, !current);

						optionMovement.setCompoundDrawablesWithIntrinsicBounds(
								0,
								Preferences.useRecordMovement(mActivity) ? R.drawable.home_optionsselected_both
										: R.drawable.home_optionsunselected_both, 0, 0);
						optionMovement.setTextColor((current) ? OPTION_OFF_COLOR : OPTION_ON_COLOR);
					}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.home_tab, null);

		homePushButtonView = (ImageView) mView.findViewById(R.id.home_push_button);
		hiddenText = (TextView) mView.findViewById(R.id.hiddenText);
		activeText = (TextView) mView.findViewById(R.id.activeText);
		hourView = (TextView) mView.findViewById(R.id.home_sleep_hour);
		minuteView = (TextView) mView.findViewById(R.id.home_sleep_minute);
		negativeSign = mView.findViewById(R.id.negative);
		optionSmartAlarm = (TextView) mView.findViewById(R.id.text_options_alarm);
		optionVoice = (TextView) mView.findViewById(R.id.text_options_voice);
		optionMovement = (TextView) mView.findViewById(R.id.text_options_movement);

		LinearLayout homeProgress = (LinearLayout) mView.findViewById(R.id.home_progress);
		homeParentWeightSum = homeProgress.getWeightSum();
		homeProgressEmpty = (LinearLayout) mView.findViewById(R.id.home_progress_empty);
		homeProgressFilled = (RelativeLayout) mView.findViewById(R.id.home_progress_filled);

		alarmText = (TextView) mView.findViewById(R.id.middle_alarm_text);
		alarmSpaceHolder = mView.findViewById(R.id.space_holder);

		// These use the same ids as optionSmartAlarm, optionMovement and optionVoice, so they hold
		// the same views.
		optionsAlarmText = (TextView) mView.findViewById(R.id.text_options_alarm);
		optionsMovementText = (TextView) mView.findViewById(R.id.text_options_movement);
		optionsVoiceText = (TextView) mView.findViewById(R.id.text_options_voice);
		return mView;
	}

	/**
	 * Brings the option views in line with stored preferences. It first turns off the smart-alarm
	 * preference when current alarms cannot support it, so that option then shows as off.
	 */
	private void refreshOptions() {
		// auto-cancel smart alarm
		if (!Functions.canUseSmartAlarm(mActivity.getApplication(), mActivity))
			Preferences.setSmartAlarm(mActivity, false);

		boolean flag = Preferences.useSmartAlarm(mActivity);
		optionSmartAlarm.setCompoundDrawablesWithIntrinsicBounds(0,
				(flag) ? R.drawable.home_optionsselected_both : R.drawable.home_optionsunselected_both, 0, 0);
		optionSmartAlarm.setTextColor((flag) ? OPTION_ON_COLOR : OPTION_OFF_COLOR);

		flag = Preferences.useRecordVoice(mActivity);
		optionVoice.setCompoundDrawablesWithIntrinsicBounds(0,
				(flag) ? R.drawable.home_optionsselected_both : R.drawable.home_optionsunselected_both, 0, 0);
		optionVoice.setTextColor((flag) ? OPTION_ON_COLOR : OPTION_OFF_COLOR);

		flag = Preferences.useRecordMovement(mActivity);
		optionMovement.setCompoundDrawablesWithIntrinsicBounds(
				0,
				(flag) ? R.drawable.home_optionsselected_both : R.drawable.home_optionsunselected_both, 0,
				0);
		optionMovement.setTextColor((flag) ? OPTION_ON_COLOR : OPTION_OFF_COLOR);
	}

	@Override
	public void onResume() {
		super.onResume();

		// notifyForDescendants is true, so changes to URIs under CONTENT_URI also trigger a
		// refresh.
		mActivity.getContentResolver().registerContentObserver(HoursProvider.CONTENT_URI, true, observer);
		mActivity.registerReceiver(stateChangeReceiver, stateChangeFilter);

		// A failed refresh is sent as a debug report instead of crashing the resume.
		try {
			refreshContent();
		} catch (Exception e) {
			AppUtils.sendDebugReport(e, mActivity, "Failed to start.");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must mirror onResume, since unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		mActivity.getContentResolver().unregisterContentObserver(observer);
		mActivity.unregisterReceiver(stateChangeReceiver);
	}

	public class StateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Guards against a broadcast arriving before the view exists; the sleep image shows
			// while awake and the wake image otherwise.
			if (homePushButtonView != null)
				homePushButtonView.setImageResource((Functions.isAwake(mActivity)) ? R.drawable.mainbuttonsleep
						: R.drawable.mainbuttonwake);
		}

	}

	// Main (big numbers) display view handles
	private final View.OnClickListener onAlternateTimeClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Redraws from the cached today and debt values without querying again.
			if (showAlternate) {
				// switch to the other main display mode
				switch (mainViewMode) {
					case TODAY:
						mainViewMode = BigDisplayMode.DEBT;
						break;
					case DEBT:
						mainViewMode = BigDisplayMode.TODAY;
						break;
				}

				refreshModeContent();
			}
		}
	};

	/**
	 * Draws the value that mainViewMode selects in the big numbers and the other value in the
	 * alternate text. In the big numbers a negative value shows the separate sign view with a
	 * positive hour; the alternate text instead gets a leading minus. Skipped while detached,
	 * since getString and getResources need an activity.
	 */
	private synchronized void refreshModeContent() {
		if (getActivity() != null) {
			int[] hourParts = AppUtils.getFormattedHour((mainViewMode == BigDisplayMode.TODAY) ? today : debt);

			hour = hourParts[0];
			minute = hourParts[1];

			if (((mainViewMode == BigDisplayMode.TODAY) ? today : debt) < 0) {
				hour = Math.abs(hour);
				negativeSign.setVisibility(View.VISIBLE);
			} else
				negativeSign.setVisibility(View.GONE);

			hourView.setText(AppUtils.padTime(hour) + ":");
			minuteView.setText(AppUtils.padTime(minute));

			double alternate = (mainViewMode == BigDisplayMode.TODAY) ? debt : today;
			hourParts = AppUtils.getFormattedHour(alternate);
			hiddenText.setText((alternate < 0 ? "-" : "") + AppUtils.padTime(Math.abs(hourParts[0])) + ":"
					+ AppUtils.padTime(hourParts[1]));
			activeText.setText(getString((mainViewMode == BigDisplayMode.TODAY) ? R.string.cp_todayssleep
					: R.string.cp_current_debt));

			// DEBT hides the bar but keeps its space (INVISIBLE, not GONE) and colors the numbers
			// red when debt is above zero and green at zero or below.
			if (mainViewMode == BigDisplayMode.TODAY) {
				homeProgressFilled.setVisibility(View.VISIBLE);
				homeProgressEmpty.setVisibility(View.VISIBLE);
				hourView.setTextColor(defaultTextColor);
				minuteView.setTextColor(defaultTextColor);
			} else {
				homeProgressFilled.setVisibility(View.INVISIBLE);
				homeProgressEmpty.setVisibility(View.INVISIBLE);
				int color = getResources().getColor((debt > 0) ? R.color.debt_red : R.color.debt_green);
				hourView.setTextColor(color);
				minuteView.setTextColor(color);
			}
		}
	}

	public synchronized void refreshContent() {
		showAlternate = Preferences.showAlternateNumber(mActivity);
		mainViewMode = Preferences.getDefaultMainDisplay(mActivity);

		hiddenText.setVisibility((showAlternate) ? View.VISIBLE : View.GONE);

		Statistics stat = new Statistics(mActivity);
		showDebtAlert = false;

		punchButton.initialize(homePushButtonView);

		update_stat(stat, Functions.getTodayStartTime(), Functions.getTodayEndTime());

		// Captured before update_stat reuses stat for the debt window below.
		today = stat.total_hours;
		// Debt comes from a separate Statistics built with the reset time, whose cursor is closed
		// once read.
		Statistics debtStats = Functions.getStatsWithResetTime(mActivity);

		debt = debtStats.getDebt(false);
		if (debtStats.cur != null)
			debtStats.cur.close();

		double target = Preferences.getOptimalHour(mActivity);
		double progress;

		// Progress is capped at 1.0, and a zero target with a non-negative total never divides.
		// Example: 6 hours against a target of 8 gives 0.75, so with a weight sum of 10 the filled
		// part gets 7.5 and the empty part 2.5.
		if (stat.total_hours >= target)
			progress = 1.0;
		else
			progress = stat.total_hours / target;

		LinearLayout.LayoutParams layout_params = (LinearLayout.LayoutParams) homeProgressFilled.getLayoutParams();
		layout_params.weight = (float) (homeParentWeightSum * progress);
		homeProgressFilled.setLayoutParams(layout_params);

		layout_params = (LinearLayout.LayoutParams) homeProgressEmpty.getLayoutParams();
		layout_params.weight = (float) ((1.0 - progress) * homeParentWeightSum);
		homeProgressEmpty.setLayoutParams(layout_params);

		// A reset time of 0 is treated as unset. Both branches below pick the later of two bounds.
		// Unset: the later of rangeStart and firstEntryStart. Set: the later of the reset time and
		// rangeStart. Example: with a range of 7, a reset three days ago stays the start; a reset
		// ten days ago is replaced by rangeStart.
		long start = Preferences.getResetTime(mActivity);
		// rangeStart is the start of the debt window, which ends tomorrow. For example, a debt range
		// of 7 goes back 6 days from today's start. firstEntryStart is one day before the first
		// entry.
		long rangeStart = Functions.getTodayStartTime() - 86400000l * Preferences.getDebtRange(mActivity) + 86400000l;
		long firstEntryStart = Functions.getFirstEntry(mActivity.getContentResolver()) - 86400000l;

		if (start == 0) {
			if (rangeStart < firstEntryStart)
				start = firstEntryStart;
			else
				start = rangeStart;
		} else if (rangeStart >= start)
			start = rangeStart;

		// The window ends at the start of tomorrow (one day is 86,400,000 ms), and its statistics
		// decide whether the auto-reset prompt is due.
		update_stat(stat, start, Functions.getTodayStartTime() + 86400000l);

		showDebtAlert = stat.needReset(false);
		// refreshOptions must come before refreshAlarmTime, because it may clear the smart-alarm
		// preference that decides whether a range is shown. refreshModeContent goes last because
		// it draws the values set above.
		refreshOptions();
		refreshAlarmTime(null);
		refreshModeContent();
	}

	/**
	 * Fills the middle alarm line from the given time, or from the pending alarms when passed
	 * null. With no alarm, or one a day or more away, the line's parent is hidden and the space
	 * holder shown instead. Otherwise a smart alarm shows as "early ~ set" time and a plain one as
	 * just the set time.
	 */
	private void refreshAlarmTime(AlarmTime nextAlarmTime) {
		if (nextAlarmTime == null)
			nextAlarmTime = Functions.getPendingAlarms(mActivity, mActivity.getApplication()).nextAlarmTime();

		if (nextAlarmTime == null || nextAlarmTime.timeUntil() >= 86400000l) // a day or more away, don't show alarm time
		{
			((View) alarmText.getParent()).setVisibility(View.GONE);
			alarmSpaceHolder.setVisibility(View.VISIBLE);
		} else {
			String alarmString;
			if (Preferences.useSmartAlarm(mActivity)) {
				String end = nextAlarmTime.localizedString(mActivity);
				String start = nextAlarmTime.earlyAlarmTime(mActivity).localizedString(mActivity);

				alarmString = start + " ~ " + end;
			} else {
				alarmString = nextAlarmTime.localizedString(mActivity);
			}

			((View) alarmText.getParent()).setVisibility(View.VISIBLE);
			alarmSpaceHolder.setVisibility(View.GONE);
			alarmText.setText(alarmString);
		}
	}

	private void update_stat(Statistics stat, long start, long end) {
		// Both bounds are exclusive, and an end of 0 means no upper limit. Example: start 1000 and
		// end 0 give awake<9223372036854775807 and awake>1000.
		String where = "awake<" + ((end == 0) ? Long.MAX_VALUE : end) + " and awake>" + start;

		stat.cur = mActivity.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, where, null,
				"awake DESC");
		stat.doStatAfter(start, true);

		// If no cursor is present after the first pass, the query and computation are repeated
		// once; a second miss finishes the host activity.
		if (stat.cur == null) {
			stat.cur = mActivity.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, where, null,
					"awake DESC");
			stat.doStatAfter(start, true);

			if (stat.cur == null) {
				mActivity.finish();
			}
		}

		// The cursor is closed before returning, so callers use only the computed fields of stat,
		// not stat.cur.
		if (stat.cur != null)
			stat.cur.close();
	}
}
