/*
 * Drives a sleep tracker's home screen. A large clock-style readout shows either today's sleep
 * total or the sleep debt, a smaller alternate line shows the other value, a bar compares today's
 * sleep with an optimal hour count, a row shows the next pending alarm, and three toggles control
 * smart alarm, voice and movement recording. refreshContent is the central refresh: it reads
 * preferences, runs Statistics over the hours content provider for today and then for the debt
 * window, and then calls refreshOptions, refreshAlarmTime and refreshModeContent in that order. A
 * receiver registered from onResume to onPause swaps the push button image when the sync state
 * changes, and every toggle is refused while the user is not awake.
 */
package com.quavoto.sleepbot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrevo.android.alarmclock.ActivityAlarmClock;
import com.ralrevo.android.alarmclock.AlarmTime;
import com.ralrevo.android.alarmclock.PendingAlarmList;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.helpers.PushButton;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Statistics;
import com.quavoto.sleepbot.services.SyncService;
import com.quavoto.sleepbot.utils.AppUtils;
import com.quavoto.sleepbot.utils.Functions;

public class HomeActivity extends BaseSimpleActivity implements PushButton.PushButtonEnabledActivity{

	
    
    /**
     * Opaque ARGB text colors for the option labels: the first when an option is on, the second
     * (opaque white) when it is off.
     */
    private static final int OPTION_ON_COLOR = 0xFF93DAFF;
    private static final int OPTION_OFF_COLOR = 0xFFFFFFFF;

	/**
	 * One Toast shared by all three option listeners; after the first warning it is reused with
	 * new text rather than a new toast being created on each tap.
	 */
	private Toast toast;

	/**
	 * today and debt hold the hour totals from the last refreshContent; refreshModeContent reads
	 * them for both the big and the alternate display.
	 */
	private double today;
	private double debt;
	private int hour,minute;

	private AlertDialog.Builder resetDebtAlert;
	/**
	 * Set by refreshContent from Statistics.needReset and read in onCreate, so the reset prompt is
	 * only offered when the activity is created.
	 */
	private boolean showDebtAlert;

	/**
	 * Captured once from the hour view so TODAY mode can restore the layout's color after DEBT
	 * mode has tinted the digits.
	 */
	private int defaultTextColor;

	private ImageView homePushButtonView;
	
	private final IntentFilter stateChangeFilter = new IntentFilter(SyncService.INTERNAL_STATE_CHANGE);
    private final StateChangeReceiver stateChangeReceiver = new StateChangeReceiver();
	
	/**
	 * Runs on SyncService.INTERNAL_STATE_CHANGE broadcasts and shows the sleep button image while
	 * awake and the wake image otherwise; the null check covers a broadcast arriving before the
	 * view is found.
	 */
	public class StateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent stateChangeIntent) {
            if (homePushButtonView != null) {
            	homePushButtonView.setImageResource(Functions.isAwake(HomeActivity.this)  ?
            	        R.drawable.mainbuttonsleep :
            	            R.drawable.mainbuttonwake);

            }
        }
    }

	public enum BigDisplayMode
	{
		TODAY,DEBT
	}

	private BigDisplayMode mainViewMode;

	private final PushButton punchButton = new PushButton(this);

	/**
	 * Tapping the big digits acts on whichever value they currently show: in TODAY mode it calls
	 * Functions.modify_sleep_session, in DEBT mode Functions.reset_debt.
	 */
	private final View.OnClickListener onBigTimeClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			switch(mainViewMode)
			{
			case TODAY:
				Functions.modify_sleep_session(HomeActivity.this);
				break;
			case DEBT:
				Functions.reset_debt(HomeActivity.this);
				break;
			}
		}
	};

	/**
	 * Copied from Preferences on each refreshContent; when false, the alternate line is hidden and
	 * taps on it are ignored.
	 */
	private boolean showAlternate;

	private final View.OnClickListener onAlternateTimeClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// The swap only lasts until the next refreshContent, which resets mainViewMode to the
			// stored default display.
			if(showAlternate)
			{
				switch(mainViewMode)
				{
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

	private TextView hourView;
	private TextView minuteView;

	private TextView alarmText;
	private View alarmSpaceHolder;
	private TextView hiddenText;
	private TextView activeText;

	private View negativeSign;

	private TextView optionSmartAlarm;
	private TextView optionVoice;
	private TextView optionMovement;

	private LinearLayout homeProgressEmpty;
	private RelativeLayout homeProgressFilled;
	/**
	 * Weight sum of the progress parent, read once so the filled and empty parts can split it in
	 * refreshContent.
	 */
	private float homeParentWeightSum;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_tab);


		homePushButtonView = (ImageView) findViewById(R.id.home_push_button);

		((TextView)findViewById(R.id.text_options_alarm)).setTypeface(Functions.fontRobotoRegular(getApplicationContext()));
		((TextView) findViewById(R.id.text_options_movement)).setTypeface(Functions.fontRobotoRegular(getApplicationContext()));
		((TextView) findViewById(R.id.text_options_voice)).setTypeface(Functions.fontRobotoRegular(getApplicationContext()));
		
		hiddenText = (TextView) findViewById(R.id.hiddenText);
		hiddenText.setTypeface(Functions.fontRobotoRegular(getApplicationContext()));
		hiddenText.setOnClickListener(onAlternateTimeClicked);
		
		activeText = (TextView) findViewById(R.id.activeText);
		activeText.setTypeface(Functions.fontRobotoRegular(getApplicationContext()));
		activeText.setOnClickListener(onAlternateTimeClicked);
		
		hourView=(TextView) findViewById(R.id.home_sleep_hour);
		minuteView=(TextView) findViewById(R.id.home_sleep_minute);
		// Taken before any color change so it holds the layout's own color.
		defaultTextColor = hourView.getTextColors().getDefaultColor();

		homePushButtonView.setOnClickListener(punchButton);
		negativeSign=findViewById(R.id.negative);
		
		optionSmartAlarm= (TextView) findViewById(R.id.text_options_alarm);
		optionVoice=(TextView) findViewById(R.id.text_options_voice);
		optionMovement=(TextView) findViewById(R.id.text_options_movement);
		
		homeParentWeightSum=((LinearLayout)findViewById(R.id.home_progress)).getWeightSum();
		homeProgressEmpty= (LinearLayout) findViewById(R.id.home_progress_empty);
		homeProgressFilled= (RelativeLayout) findViewById(R.id.home_progress_filled);
		
		alarmText = (TextView) findViewById(R.id.middle_alarm_text);
		alarmSpaceHolder = findViewById(R.id.space_holder);
		
		hourView.setOnClickListener(onBigTimeClicked);
		minuteView.setOnClickListener(onBigTimeClicked);

		// Dialog offering to reset the debt; confirming resets it and refreshes so the new debt
		// shows at once.
		resetDebtAlert =new AlertDialog.Builder(this)
		.setTitle(getString(R.string.auto_reset_dialog_title))
		.setMessage(getString(R.string.auto_reset_dialog_body))
		.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Functions.reset_debt(HomeActivity.this);
				refreshContent();
				dialog.dismiss();
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Must run before the showDebtAlert check, because refreshContent is what sets that flag.
		refreshContent();
		if(showDebtAlert)
			resetDebtAlert.show();

		setupOptions();
    }

	/**
	 * Attaches the three toggle listeners; each refuses changes while Functions.isAwake is false
	 * and otherwise flips its preference and recolors its label.
	 */
	private void setupOptions()
	{
		optionSmartAlarm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(!Functions.isAwake(getApplicationContext()))
				{
					if(toast==null)
						toast = Toast.makeText(getApplicationContext(),
								R.string.cannot_change_settings_after_punchin,
								Toast.LENGTH_LONG);
					else
						toast.setText(R.string.cannot_change_settings_after_punchin);
					toast.show();
				}
				else 
				{
					// The pending alarms are read once and reused both for the smart-alarm check
					// and for the alarm text after toggling.
					PendingAlarmList nextAlarm = Functions.getPendingAlarms(getApplicationContext());
					if(!Functions.canUseSmartAlarm(nextAlarm))
					{
						// With the auto-alarm preference on, the user is offered to enable smart
						// alarm and punch in right away; otherwise they are warned and sent to the
						// alarm clock screen to set an alarm.
						if (Preferences.useAutoAlarm(getApplicationContext()))
						{
							new AlertDialog.Builder(HomeActivity.this)
								.setMessage(R.string.auto_alarm_punch_in_now)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
								{
							        @Override
							        public void onClick(DialogInterface dialog, int which) {
							        	Preferences.setSmartAlarm(getApplicationContext(), true);
							        	// Triggers the same handler as tapping the push button,
							        	// with no view passed.
							        	punchButton.onClick(null);
							        }
							    })
							    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							    {

							        @Override
							        public void onClick(DialogInterface dialog, int which) {
							        	dialog.dismiss();
							        }
							    })
							    .show();
						}
						else
						{
							if(toast==null)
								toast = Toast.makeText(getApplicationContext(),
	    								R.string.no_alarm_set_warning,
	    								Toast.LENGTH_LONG);
	    					else
	    						toast.setText(R.string.no_alarm_set_warning);
							toast.show();
							startActivity(new Intent(getBaseContext(), ActivityAlarmClock.class));
						}
					}
					else
					{
						boolean current = Preferences.useSmartAlarm(getApplicationContext());
						Preferences.setSmartAlarm(getApplicationContext(), !current);
						
						// The icon follows the new preference value, while the color is picked
						// from the old value: if current was true the option is now off, so it
						// gets the off color.
						optionSmartAlarm.setCompoundDrawablesWithIntrinsicBounds(0,Preferences.useSmartAlarm(getApplicationContext())?
								R.drawable.home_optionsselected_both:
									R.drawable.home_optionsunselected_both, 0, 0);
						optionSmartAlarm.setTextColor(current?
								OPTION_OFF_COLOR:
									OPTION_ON_COLOR);
						refreshAlarmTime(nextAlarm.nextAlarmTime());
					}
				}
			}
		});
		
		optionVoice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(!Functions.isAwake(getApplicationContext()))
				{
					if(toast==null)
						toast = Toast.makeText(getApplicationContext(),
								R.string.cannot_change_settings_after_punchin,
								Toast.LENGTH_LONG);
					else
						toast.setText(R.string.cannot_change_settings_after_punchin);
					toast.show();
				}
				else 
				{
					boolean current = Preferences.useRecordVoice(getApplicationContext());
					Preferences.setRecordVoice(getApplicationContext(), !current);
					
					optionVoice.setCompoundDrawablesWithIntrinsicBounds(0,Preferences.useRecordVoice(getApplicationContext())?
							R.drawable.home_optionsselected_both:
								R.drawable.home_optionsunselected_both, 0, 0);
					optionVoice.setTextColor(current?
							OPTION_OFF_COLOR:
								OPTION_ON_COLOR);
				}
				
			}
		});

		optionMovement.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(!Functions.isAwake(getApplicationContext()))
				{
					if(toast==null)
						toast = Toast.makeText(getApplicationContext(),
								R.string.cannot_change_settings_after_punchin,
								Toast.LENGTH_LONG);
					else
						toast.setText(R.string.cannot_change_settings_after_punchin);
					toast.show();
				}
				else 
				{
					boolean current = Preferences.useRecordMovement(getApplicationContext());
					Preferences.setRecordMovement(getApplicationContext(), !current);
					
					optionMovement.setCompoundDrawablesWithIntrinsicBounds(0,Preferences.useRecordMovement(getApplicationContext())?
							R.drawable.home_optionsselected_both:
								R.drawable.home_optionsunselected_both, 0, 0);
					optionMovement.setTextColor(current?
							OPTION_OFF_COLOR:
								OPTION_ON_COLOR);
				}
				
			}
		});
		
	}
	
	/**
	 * Redraws the three toggles from stored preferences; smart alarm is first forced off when
	 * Functions.canUseSmartAlarm says it cannot be used, so the label never shows it as on in that
	 * case.
	 */
	private void refreshOptions()
	{
		//smartalarm
		if(!Functions.canUseSmartAlarm(getApplicationContext()))
		{
			Preferences.setSmartAlarm(getApplicationContext(), false);
		}
		boolean current = Preferences.useSmartAlarm(getApplicationContext());
		
		optionSmartAlarm.setCompoundDrawablesWithIntrinsicBounds(0,current?
				R.drawable.home_optionsselected_both:
					R.drawable.home_optionsunselected_both, 0, 0);
		optionSmartAlarm.setTextColor(!current?
				OPTION_OFF_COLOR:
					OPTION_ON_COLOR);
		
		
		//voice
		current = Preferences.useRecordVoice(getApplicationContext());
		
		optionVoice.setCompoundDrawablesWithIntrinsicBounds(0,current?
				R.drawable.home_optionsselected_both:
					R.drawable.home_optionsunselected_both, 0, 0);
		optionVoice.setTextColor(!current?
				OPTION_OFF_COLOR:
					OPTION_ON_COLOR);
		
		
		//movement
		current = Preferences.useRecordMovement(getApplicationContext());
		
		// The ternaries are written inverted here compared with the other two options, but they
		// select the same icon and color for the same value.
		optionMovement.setCompoundDrawablesWithIntrinsicBounds(0,!current?
				R.drawable.home_optionsunselected_both:
					R.drawable.home_optionsselected_both, 0, 0);
		optionMovement.setTextColor(current?
				OPTION_ON_COLOR:
					OPTION_OFF_COLOR);
	}
	

	@Override
	public void onResume()
	{
		super.onResume(); 
			// Registered before the refresh so state changes are not missed; onPause undoes it, so
			// the two calls must stay paired.
			registerReceiver(stateChangeReceiver, stateChangeFilter);
			// A failing refresh is passed to AppUtils.sendDebugReport with this activity instead
			// of propagating out of onResume.
			try {
			    refreshContent();
			} catch (Exception e) {
			    AppUtils.sendDebugReport(e, this, "Failed to start HomeActivity");
            }
}

	@Override
	public void onPause() {
	    unregisterReceiver(stateChangeReceiver);
	    super.onPause();
	}


	/**
	 * Renders the mode chosen by mainViewMode into the big digits and the other value into the
	 * alternate line; it relies on today and debt having been set by refreshContent.
	 */
	private synchronized void refreshModeContent()
	{

		int[] time;
		
		time = AppUtils.getFormattedHour(mainViewMode == BigDisplayMode.TODAY ? today : debt);
		hour=time[0];
		minute=time[1];
		
		// The big display strips the sign and shows the separate minus view.
		if((mainViewMode == BigDisplayMode.TODAY ? today : debt)<0)
		{
			hour=Math.abs(hour);
			negativeSign.setVisibility(View.VISIBLE);
		}
		else
			negativeSign.setVisibility(View.GONE);
		
		hourView.setText(AppUtils.padTime(hour)+":");
		minuteView.setText(AppUtils.padTime(minute));
		
		double alternate = mainViewMode==BigDisplayMode.TODAY?debt:today;
		time = AppUtils.getFormattedHour(alternate);
		// The alternate line has no separate sign view, so it puts a "-" in front of the text when
		// the value is below zero.
		hiddenText.setText((alternate<0?"-":"")+AppUtils.padTime(Math.abs(time[0]))+":"+AppUtils.padTime(time[1]));
		
		activeText.setText(getString(mainViewMode == BigDisplayMode.TODAY ? R.string.cp_todayssleep:R.string.cp_current_debt));

		if(mainViewMode==BigDisplayMode.TODAY)
		{
			homeProgressFilled.setVisibility(View.VISIBLE);
			homeProgressEmpty.setVisibility(View.VISIBLE);
			
			hourView.setTextColor(defaultTextColor);
			minuteView.setTextColor(defaultTextColor);
		}
		else
		{
			homeProgressFilled.setVisibility(View.INVISIBLE);
			homeProgressEmpty.setVisibility(View.INVISIBLE);
			
			// A positive debt is colored with debt_red; zero or a negative debt gets debt_green.
			int color = getResources().getColor(debt>0?R.color.debt_red:R.color.debt_green);
			
			hourView.setTextColor(color);
			minuteView.setTextColor(color);
		}
	}

	@Override
	public synchronized void refreshContent()
	{
		showAlternate=Preferences.showAlternateNumber(this);
		// The stored display preference is mapped by enum name, so its constant names have to
		// match TODAY and DEBT or valueOf throws IllegalArgumentException.
		mainViewMode=BigDisplayMode.valueOf(Preferences.getDefaultMainDisplay(this).name());
		hiddenText.setVisibility(showAlternate?View.VISIBLE:View.GONE);
		// One Statistics object serves two queries: first today's window, read into today, then
		// the debt window, read by needReset.
		Statistics stat = new Statistics(this);
		
		showDebtAlert=false;
		
		this.punchButton.initialize(homePushButtonView);
		update_stat(stat, Functions.getTodayStartTime(), Functions.getTodayEndTime());

		today = stat.total_hours;

		debt = Functions.getStatsWithResetTime(this).getDebt(false);

		double optimal = Preferences.getOptimalHour(getApplicationContext());

		double filled;

		// Fraction of the optimal hours slept, capped at 1. Example: 6 of 8 hours gives 0.75, so
		// with a weight sum of 1 the filled part gets 0.75 and the empty part 0.25; an optimal of
		// 0 gives a full bar whenever the total is not negative.
		if(stat.total_hours>=optimal)
			filled=1.0;
		else
			filled=stat.total_hours/optimal;
		
		LinearLayout.LayoutParams layoutParamsFilled=(LinearLayout.LayoutParams) homeProgressFilled.getLayoutParams();
		layoutParamsFilled.weight=(float) (homeParentWeightSum*filled);
		homeProgressFilled.setLayoutParams(layoutParamsFilled);

		LinearLayout.LayoutParams layoutParamsEmpty=(LinearLayout.LayoutParams) homeProgressEmpty.getLayoutParams();
		layoutParamsEmpty.weight=(float) ((1-filled)*homeParentWeightSum);
		homeProgressEmpty.setLayoutParams(layoutParamsEmpty);

		// 86400000L ms = one day
		long start = Preferences.getResetTime(this);
		// The window ends at tomorrow's start, so a debt range of 7 days starts 6 days before
		// today's start and covers 7 days including today. The first entry is moved one day
		// earlier so that night still falls inside.
		long rangeStart = Functions.getTodayStartTime() - (Preferences.getDebtRange(this)*86400000L)  + 86400000L;
		long firstEntryStart = getFirstEntry(this) - 86400000L;
		// A reset time of 0 means none is stored, so the window starts at whichever is later of
		// the range start and the first entry. Otherwise it starts at the later of the reset time
		// and the range start.
		if(start==0)
		{
			if(rangeStart<firstEntryStart) //before start
				start=firstEntryStart;
			else
				start=rangeStart;
		}
		else if(rangeStart>=start)
			start=rangeStart;

		update_stat(stat, start,Functions.getTodayStartTime() + 86400000L);
		// Only computed here, after the debt-window statistics have been run.
		showDebtAlert=stat.needReset(false);
		
		refreshOptions();
		
		refreshAlarmTime(null);

		refreshModeContent();
	}

	/**
	 * Passing null makes it look up the next pending alarm itself. The alarm row is hidden, and
	 * the spacer shown instead, when there is no alarm or it is a day (86400000 ms) or more away.
	 */
	private void refreshAlarmTime(AlarmTime alarm)
	{
		if(alarm==null)
			alarm=Functions.getPendingAlarms(getApplicationContext()).nextAlarmTime();
		if(alarm==null || alarm.timeUntil()>=86400000L)
		{
			((View)alarmText.getParent()).setVisibility(View.GONE);
			alarmSpaceHolder.setVisibility(View.VISIBLE);
		}
		else
		{
			String text;
			// With smart alarm on, the text shows the early alarm time and the set time as a range
			// joined by " ~ ".
			if(Preferences.useSmartAlarm(getApplicationContext()))
			{
				String end = alarm.localizedString(getApplicationContext());
				String start = alarm.earlyAlarmTime(getApplicationContext()).localizedString(getApplicationContext());
				text = (start + " ~ " + end);
			}
			else
				text = alarm.localizedString(getApplicationContext());
			((View)alarmText.getParent()).setVisibility(View.VISIBLE);
			alarmSpaceHolder.setVisibility(View.GONE);
			alarmText.setText(text);
		}
	}

	// Awake time of the earliest entry, or one day from now if there is none
	public static long getFirstEntry(Activity activity)
	{
		Cursor c = activity.getContentResolver().query(
				HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null,
				"awake ASC");

		long firstEntryTime;

		if(c.moveToFirst())
		{
			// The query is sorted by awake ascending, so the first row is the earliest entry, and
			// column index 2 of the projection is read as its awake time.
			firstEntryTime=c.getLong(2);
			c.close();
		}
		else
		{
			c.close();
			// With no entries the result lands one day ahead, which makes firstEntryStart in
			// refreshContent equal to the current time.
			firstEntryTime=System.currentTimeMillis()+86400000L;
		}
		return firstEntryTime;
	}

	/**
	 * Fills stat from entries whose awake time is strictly between from and to; a to of 0 means no
	 * upper limit. Rows come newest first, and stat.cur is closed after each run.
	 */
	private void update_stat(Statistics stat, long from, long to)
	{
		String where = "awake"
				+ "<" + (to == 0 ? Long.MAX_VALUE : to)
				+ " and " + "awake"
				+ ">" + from;

		stat.cur = getContentResolver().query(HoursProvider.CONTENT_URI,
				HoursProvider.HoursColumn.PROJECTION, where, null,
				"awake DESC");

		stat.doStatAfter(from, true);

		// A null cursor is queried and computed a second time; if it is still null, the activity
		// finishes.
		if (stat.cur == null) {
			stat.cur = getContentResolver().query(HoursProvider.CONTENT_URI,
					HoursProvider.HoursColumn.PROJECTION, where, null,
					"awake DESC");

			stat.doStatAfter(from, true);

			if(stat.cur==null)
				finish();
		}
		if(stat.cur!=null)
			stat.cur.close();
	}

	public AlertDialog.Builder getAlertBuilder() {
		return null;
	}

	@Override
	public void setAlertBuilder(
			android.app.AlertDialog.Builder mCurrentAlertBuilder) {
	}
}
