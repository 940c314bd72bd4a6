/*
 * Shows the sleep records whose awake time falls in a chosen date range, with summary statistics,
 * CSV export and sharing. Picking a from or to date rewrites fromTime or toTime and starts a
 * RefreshTask, which queries the provider on a worker thread, builds a RecordWrapper and the
 * summary text, then installs the wrapper's adapter and updates the empty-state overlay and
 * sign-up footer. Taps and long presses map a list position back to mRecordWrapper.records to edit
 * or delete that record. The Facebook share path opens a publish session through fbUiHelper when
 * needed and posts the summary from postFb once the session is open.
 */
package com.quavoto.sleepbot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.backup.CsvExporter;
import com.quavoto.sleepbot.cloud.ActivityAuth;
import com.quavoto.sleepbot.cloud.SleepBotSessionStore;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.helpers.async.FacebookUiHelper;
import com.quavoto.sleepbot.helpers.async.activities.sleepbot.TrackedTaskManagedDatabaseListActivity;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Record;
import com.quavoto.sleepbot.models.RecordWrapper;
import com.quavoto.sleepbot.utils.AppUtils;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;
import com.quavoto.sleepbot.views.BetterPopupWindow;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * getTaskManager comes from the base class, and onCreate registers the Facebook helper with it.
 */
public class EntryListActivity extends TrackedTaskManagedDatabaseListActivity {
	
	/**
	 * Item id that onContextItemSelected treats as a delete request; it equals Menu.FIRST + 1.
	 */
	private final int MENU_START = Menu.FIRST + 1;
	private ListView listView;
	private TextView overlay;
	/**
	 * Scroll state saved in onPause and reapplied by RefreshTask.onPostExecute after the new
	 * adapter is set. top is the pixel offset of the first visible child, or 0 when no child
	 * exists.
	 */
	private int index;
	private int top;

	/**
	 * Statistics text rebuilt by every RefreshTask and read by on_share, postFb and export; it
	 * stays empty until the first refresh has run.
	 */
	public String summary;
	/**
	 * Replaced only by a refresh that got a cursor, so positions from the list keep indexing the
	 * records being shown.
	 */
	private RecordWrapper mRecordWrapper;
	private AlertDialog.Builder statAlert;
	private AlertDialog.Builder trackingQuestion;
	public TextView listViewFooter;
	private SimpleDateFormat format;
	private RefreshTask refreshTask;

	private TextView mFromDateDisplay;
	/**
	 * Month is Calendar-style, from 0 to 11, as both DatePickerDialog and Calendar use it;
	 * buildAndSetTimeFromDate receives it plus one.
	 */
	private int mFromDay;
	private int mFromMonth;
	private int mFromYear;

	private TextView mToDateDisplay;
	private int mToMonth;
	private int mToDay;
	private int mToYear;
	
	/**
	 * Milliseconds at local midnight of the chosen days; the query keeps records strictly between
	 * them.
	 */
	private long fromTime;
	private long toTime;
	private FacebookUiHelper fbUiHelper;

	/**
	 * Stores the picked day and refreshes at once, so the list follows every new from date.
	 */
	private DatePickerDialog.OnDateSetListener mFromDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mFromYear = year;
			mFromMonth = monthOfYear;
			mFromDay = dayOfMonth;
			updateDisplay_from_date(true);
		}
	};

	private DatePickerDialog.OnDateSetListener mToDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mToYear = year;
			mToMonth = monthOfYear;
			mToDay = dayOfMonth;
			updateDisplay_to_date(true);
		}
	};
@Override
public void onCreate(Bundle savedInstanceState) {


	super.onCreate(savedInstanceState);
	
	fbUiHelper = new FacebookUiHelper(this, new Session.StatusCallback() {
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Acts only after the share button has started a login, so other session changes
			// neither post nor raise a toast.
			if (fbUiHelper.isLoginStarted()) {
				if (session.isOpened()) {
					postFb();
				} else if (exception!=null) {
					Toast.makeText(getApplicationContext(), exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	});
	fbUiHelper.onCreate(savedInstanceState);
	// Registers the helper with the base class's task manager.
	getTaskManager().addManagedTask(fbUiHelper);
	
	setContentView(R.layout.record_list);
	setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);


	summary = "";
	statAlert = new AlertDialog.Builder(this)
	.setTitle(getString(R.string.period_stat))
	.setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			on_share(null);
			dialog.dismiss();
		}
	})
	.setNeutralButton(getString(R.string.share_with_facebook), new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A missing active session is replaced by a new one and made active, since postFb
			// reads the active session for its application id.
			Session session = Session.getActiveSession();
	        if (session==null) {//reconnect
	        	session = new Session(getApplicationContext());
	        	Session.setActiveSession(session);
	        }
	        if (session.isOpened()) {
	        	postFb();
	        } else {
	        	// An unopened session is opened for publishing with these permissions; the post
	        	// happens later in the status callback once the session reports it is open.
	        	List<String> permissions = new ArrayList<String>();
	            permissions.add("publish_stream");
	            permissions.add("email");
	            Session.OpenRequest openRequest = new Session.OpenRequest(EntryListActivity.this);
	            openRequest.setPermissions(permissions);
	            // Must be set before opening, or the status callback would ignore the session's
	            // opening.
	            fbUiHelper.setLoginStarted(true);
	            session.openForPublish(openRequest);
	            
	        }
			dialog.dismiss();
		}
	})
	.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
	});
	trackingQuestion = new AlertDialog.Builder(this)
	.setTitle(getString(R.string.sleep_data))
	.setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
	}).setMessage(getString(R.string.tracking_question));

	Intent intent = getIntent();
	// Every insert, edit and delete URI is built from the intent data, so it defaults to the
	// provider's URI when the launcher gives none.
	if (intent.getData() == null) {
		intent.setData(HoursProvider.CONTENT_URI);
	}
	// Display format comes from the user's date-format preference; the range itself is parsed with
	// a fixed yyyyMMdd pattern.
	format = new SimpleDateFormat(Preferences.getDateFormat(this), Locale.US);
	overlay = (TextView) findViewById(R.id.overlay);
	listView = (ListView) findViewById(android.R.id.list);

	listView.setOnCreateContextMenuListener(this);
	//flexible one using triggered by long press action
	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {

			LongPressWindow dw = new LongPressWindow(EntryListActivity.this, view, position);
			dw.showLikePopDownMenu();
			return true;
		}
	});
	

	mFromDateDisplay = (TextView) findViewById(R.id.from);
	mToDateDisplay = (TextView) findViewById(R.id.to);
	
	mFromDateDisplay.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new DatePickerDialog(EntryListActivity.this, mFromDateSetListener, mFromYear, mFromMonth, mFromDay).show();
		}
	});

	mToDateDisplay.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new DatePickerDialog(EntryListActivity.this, mToDateSetListener, mToYear, mToMonth, mToDay).show();
		}
	});

	// Default range starts one month back and ends tomorrow at midnight, so records that woke up
	// today are still inside the strict upper bound.
	Calendar c = Calendar.getInstance();
	c.add(Calendar.MONTH, -1);
	mFromYear = c.get(Calendar.YEAR);
	mFromMonth = c.get(Calendar.MONTH);
	mFromDay = c.get(Calendar.DATE);

	c = Calendar.getInstance();
	c.add(Calendar.DATE,1);
	mToYear = c.get(Calendar.YEAR);
	mToMonth = c.get(Calendar.MONTH);
	mToDay = c.get(Calendar.DATE);

	// display the current date range
	updateDisplay_from_date(false);
	updateDisplay_to_date(false);
}

//fb sharing
private void postFb() {
	// Posts the current summary to the user's feed through the Graph API; the result only shows a
	// toast and is logged.
	Request request = new Request();
	request.setGraphPath("me/feed");
	request.setCallback(new Request.Callback() {
		@Override
		public void onCompleted(Response response) {

			
			
			if (response.getError()!=null) {
				Toast.makeText(getApplicationContext(), "Failed to post to facebook.", Toast.LENGTH_LONG).show();
				SLog.e("Error: {}", response.getError());
			} else {

				SLog.d("Successfully posted: {}", response.toString());
				Toast.makeText(getApplicationContext(), "Successfully posted.", Toast.LENGTH_LONG).show();
			}
		}
	});
	Bundle params = new Bundle();
	// Only the summary part of the statistics is posted, not the cumulative line shown in the
	// dialog, followed by a hashtag.
	params.putString("message", summary+" \n\n #SleepBot");
	params.putString("name", getString(R.string.period_stat));
	params.putString("link", "http://www.app.example");
	// Assumes an active session exists, which both calling paths establish first.
	params.putString("app_id", Session.getActiveSession().getApplicationId());

	request.setParameters(params);
	request.setHttpMethod(HttpMethod.POST);
	request.setSession(Session.getActiveSession());
	request.executeAsync();
	

}

//sharing
public void on_share(View v) {
	// Shares through a chooser built by Functions, appending the app's share URL to the summary.
	Functions.share_text(this, getString(R.string.period_stat), summary + "\n\n via " + getString(R.string.share_app_url), getString(R.string.period_stat));
}

private void updateDisplay_from_date(boolean refresh) {
	// Adds one to turn the Calendar month into the 1-based month the yyyyMMdd string needs.
	buildAndSetTimeFromDate(true, mFromMonth + 1, mFromDay, mFromYear, mFromDateDisplay);
	if(refresh)refresh();
}

private void updateDisplay_to_date(boolean refresh) {
	buildAndSetTimeFromDate(false, mToMonth + 1, mToDay, mToYear, mToDateDisplay);
	if(refresh)refresh();
}

//from + to
private void buildAndSetTimeFromDate(boolean isFrom, int month, int day, int year, TextView v) {

	// Pads to two digits so the string parses as yyyyMMdd; month 3 and day 7 give "03" and "07",
	// so the string is the year followed by "0307".
	String m = month < 10 ? "0" + month : String.valueOf(month);
	String d = day < 10 ? "0" + day : String.valueOf(day);

	String t = year + m + d;

	// If parsing fails, date keeps the current time, so the bound and the label fall back to now.
	Date date = new Date();
	try {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// The parsed Date is local midnight of that day, which becomes fromTime or toTime.
		date = sdf.parse(t);
	} catch (ParseException e) {}
	
	if(isFrom){
		fromTime = date.getTime();
	}else{
		toTime = date.getTime();
	}

	// The label uses the preference format, not the pattern used for parsing.
	v.setText(format.format(date));
}

private void refresh(){
	// Each call starts a new task; only the last one is kept for cancellation in onPause.
	refreshTask = new RefreshTask();
	refreshTask.execute();
}

/**
 * Loads the range on a worker thread and returns the dialog text, or null when the provider gave
 * no cursor.
 */
public class RefreshTask extends AsyncTask<Void, Void, String> {
	private int count;
	// Built on the worker thread and handed to mRecordWrapper with its adapter in onPostExecute,
	// so taps, edits and deletes always index the records that the list shows.
	private RecordWrapper wrapper;

	
	@Override
	protected String doInBackground(Void... params) {
		
		// Both bounds are strict, and results are newest awake first, which fixes the order the
		// list positions refer to.
		Cursor cursor = getContentResolver().query(getIntent().getData(), HoursProvider.HoursColumn.PROJECTION, "awake<" + toTime + " and awake>" + fromTime,null, "awake DESC"); // sort descending
		if (cursor == null)
			return null;
		// Kept for onPostExecute, which picks the overlay, footer and first-entry hint from it.
		count = cursor.getCount();
		wrapper = new RecordWrapper(EntryListActivity.this);
		wrapper.refresh(cursor);
		cursor.close();
		StringBuilder b = new StringBuilder();
		b.append(getString(R.string.summary_num_records));
		b.append(' ');
		b.append(wrapper.records.size());
		b.append('\n');
		b.append(getString(R.string.summary_num_days));
		b.append(' ');
		b.append(wrapper.total_days);
		b.append('\n');
		b.append(getString(R.string.summary_total_sleep));
		b.append(' ');
		b.append(trunk(wrapper.total_hour));
		b.append(' ');
		b.append(getString(R.string.hours_ori));
		b.append('\n');
		b.append(getString(R.string.summary_avg_daily));
		b.append(' ');
		b.append(trunk(wrapper.avg_daily));
		b.append(' ');
		b.append(getString(R.string.hours_ori));
		b.append('\n');
		b.append(getString(R.string.summary_avg_record));
		b.append(' ');
		b.append(trunk(wrapper.avg_nap_time));
		b.append(' ');
		b.append(getString(R.string.hours_ori));
		b.append('\n');

		// The shareable summary is cut here, before the cumulative difference and note are added
		// for the dialog only.
		summary = b.toString();

		b.append(getString(R.string.summary_cum));
		// Cumulative gap between the optimal hours and the average, times the days; optimal 8,
		// average 7.5 over 10 days gives 5.
		b.append(trunk((Preferences.getOptimalHour(EntryListActivity.this) - wrapper.avg_daily) * wrapper.total_days));
		b.append(getString(R.string.summary_note));
		return b.toString();
	}



	public void onPostExecute(String msg) {
		// A refresh that got no cursor keeps the list as it is.
		if (msg == null)
			return;
		mRecordWrapper = wrapper;
		listView.setAdapter(mRecordWrapper.getAdapter());

		// Restores the scroll position saved in onPause after the adapter swap resets it.
		listView.setSelectionFromTop(index, top);

		statAlert.setMessage(msg);


		
		if (count == 0) {
			overlay.setVisibility(View.VISIBLE);
			// An empty range triggers a second query over the whole table to tell "no entries at
			// all" from "none in this range".
			Cursor cursor = getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, null, null, null); 
			if(cursor.getCount()==0){ //also no found
				overlay.setText(R.string.no_entry_hint);
			} else {
				overlay.setText(R.string.no_entry_found_hint);
				overlay.setOnClickListener(null);
			}
			cursor.close();
		} else {
			// The sign-up footer appears only for 6 to 19 records while no account session is
			// valid; it is created once and reused across refreshes.
			if (count > 5 && count < 20 && !SleepBotSessionStore.isSessionValid(getApplicationContext())) { // not logged in
				if (listViewFooter==null) {
					listViewFooter = new TextView(EntryListActivity.this);
					listViewFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					listViewFooter.setGravity(Gravity.CENTER);
					listViewFooter.setTextColor(0xAAFFFFFF);
					listViewFooter.setPadding(20, 20, 20, 20);
					SpannableString spanString = new SpannableString(getString(R.string.sign_up_hint));
					// Underline and bold cover the four characters that end one before the last;
					// for a 20-character hint that is indices 15 to 18.
					spanString.setSpan(new UnderlineSpan(), spanString.length()-5, spanString.length()-1, 0);
					spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), spanString.length()-5, spanString.length()-1, 0);
					listViewFooter.setText(spanString);
					listViewFooter.setBackgroundResource(R.drawable.background);
					listViewFooter.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startActivity(new Intent(EntryListActivity.this, ActivityAuth.class));
						}
					});
					listView.addFooterView(listViewFooter);
				}
			} else {
				// Any other count or a valid session drops the footer, and the field is cleared so
				// a later refresh builds a new one.
				listView.removeFooterView(listViewFooter);
				listViewFooter = null;
			}
			overlay.setVisibility(View.GONE);
			overlay.setOnClickListener(null);
			// The first-entry hint appears when exactly one record is shown, until the user
			// confirms it once.
			if(count == 1 && !Preferences.isHintConfirmed(getApplicationContext(), "first_entry")){
				AppUtils.showConfirmDialog(EntryListActivity.this, R.string.first_entry_hint_title, R.string.first_entry_hint_summary, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Preferences.setHintConfirmed(getApplicationContext(), "first_entry");
					}
				});
			}
			
			
		}
	}
}

/**
 * float to string with formatter
 */
private String trunk(float value) {
	// Formats hours with the record class's shared hour format.
	return Record.getHourFormat().format(value);
}


public void tracking_question(View v) {
	trackingQuestion.show();
}

public void add_data(View v) {
	// Opens the insert screen for the same content URI the list reads.
	startActivity(new Intent(Intent.ACTION_INSERT, getIntent().getData()));
}

public void export(View v) {
	// The exporter gets the current summary and its own copy of the range query, sorted like the
	// list.
	final CsvExporter e = new CsvExporter(this, summary, this);
	synchronized (this) {
		
		e.cur = getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, "awake<" + toTime + " and awake>" + fromTime,null, "awake DESC"); // sort descending

	// emailExport's boolean chooses between the result dialog and the error dialog, and e.error
	// supplies the message for either.
	boolean success = e.emailExport(fromTime, toTime);
	e.cur.close();
	final String msg = e.error;
	final EntryListActivity activity = EntryListActivity.this;
	if (success) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.export_good))
		.setMessage(msg)
		.setNegativeButton(getString(R.string.share),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// Shares the exporter's intent through a chooser; an exception shows the "no
					// app" dialog instead of ending the activity.
					startActivity(Intent.createChooser(e.getIntent(), getString(R.string.export_to)));
				} catch (Exception ex) {
					new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.error_intent_empty_title)).setMessage(activity.getString(R.string.error_intent_empty_msg)).show();
				}
				dialog.dismiss();
			}
		});
		final File ff = e.f;
		dialog.setPositiveButton(getString(R.string.view),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// Offers the written file to viewers as text/csv.
				intent.setDataAndType(Uri.fromFile(ff),  "text/csv");
				try {
					startActivity(Intent.createChooser(intent, getString(R.string.view_file)));
				} catch (Exception ex1) {
					new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.error_intent_empty_title)).setMessage(activity.getString(R.string.error_intent_empty_msg)).show();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	} else {
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.error)).setMessage(msg)
		.setNegativeButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).show();
	}
	}
}	

@Override
protected void onResume() {
	super.onResume();

	// Reloads on every return to the screen, so edits made elsewhere appear in the list.
	refresh();

}

@Override
protected void onPause() {
	super.onPause();
	
	if(refreshTask != null){
		// Passing false lets a running query finish, but the cancelled task will not update the
		// views.
		refreshTask.cancel(false);
	}

	// Saves where the list is scrolled so the next refresh can restore it.
	index = listView.getFirstVisiblePosition();
	View v = listView.getChildAt(0);
	top = (v == null) ? 0 : v.getTop();
}

/**
 * Confirms, then deletes the record at this list position by its id and refreshes so positions
 * match the new list.
 */
private static void showDeleteDialog(final EntryListActivity context, final int position) {

	new AlertDialog.Builder(context)
	.setTitle(context.getString(R.string.confirm_delete_title))
	.setMessage(context.getString(R.string.confirm_delete_msg))
	.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			context.getContentResolver().delete(
					ContentUris.withAppendedId(context.getIntent().getData(), context.mRecordWrapper.records.get(position).getId()),
					null, null);
			context.refresh();
			dialog.dismiss();
		}
	})
	.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) { // User clicked Cancel button
			dialog.dismiss();
		}
	})
	.show();
}

/**
 * Popup for one list position; edit and delete act on that position, and the share and Facebook
 * buttons are hidden.
 */
private static class LongPressWindow extends BetterPopupWindow implements View.OnClickListener {
	private int position;

	public LongPressWindow(EntryListActivity c, View anchor, int position) {
		super(c, anchor);
		this.position = position;
	}

	@Override
	protected void onCreate() {
		// context is the EntryListActivity passed to the constructor, so these casts hold.
		ViewGroup root = (ViewGroup) ((EntryListActivity) context).getLayoutInflater().inflate(R.layout.tracking_data_item_popup, null);
		root.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editAction((EntryListActivity) context, position);
				dismiss();

			}
		});

		root.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteDialog((EntryListActivity) context, position);
				dismiss();
			}
		});
		
		root.findViewById(R.id.share).setVisibility(View.GONE);
		root.findViewById(R.id.facebook).setVisibility(View.GONE);

		setContentView(root);
	}

	@Override
	public void onClick(View v) {
		// A click on the window itself just closes it.
		this.dismiss();
	}
}

public void showStat(View v) {
	statAlert.show();
}

@Override
public boolean onContextItemSelected(MenuItem item) {
	AdapterView.AdapterContextMenuInfo info;
	try {
		// Only adapter menus carry an AdapterContextMenuInfo; any other menu info returns false so
		// the item is left unhandled.
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	} catch (ClassCastException e) {
		return false;
	}
	switch (item.getItemId()) {
		case MENU_START:
			// Deletes by info.id, the adapter's row id, rather than by list position.
			Uri noteUri = ContentUris.withAppendedId(getIntent().getData(), info.id);
			getContentResolver().delete(noteUri, null, null);
			return true;
	}
	return false;
}

@Override
protected void onListItemClick(ListView l, View v, int position, long id) {
	editAction(this, position);
}


private static void editAction(final EntryListActivity context, final int position) {
	// Looks up the record by list position, so position must fall inside the records of the
	// current wrapper.
	final Record selected = context.mRecordWrapper.records.get(position);
	Uri uri = ContentUris.withAppendedId(context.getIntent().getData(), selected.getId());

	final String action = context.getIntent().getAction();

	// When launched to pick a record, the chosen URI is set as the result; otherwise the edit
	// screen opens for it.
	if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) //make for picking
	{
		context.setResult(Activity.RESULT_OK, new Intent().setData(uri));
	} else {//for editing
		context.startActivity(new Intent(Intent.ACTION_EDIT, uri));
	}

}

}
