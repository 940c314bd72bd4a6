/*
 * Lists sleep records whose awake time lies strictly between two dates picked with date pickers,
 * and offers range statistics, CSV export and per-record actions. onCreate seeds the dates (one
 * month ago to tomorrow) through the two update methods, which turn each picked day into epoch
 * milliseconds in fromTime or toTime and call refresh; onResume calls refresh again. refresh
 * queries the intent's URI with those bounds, wraps the cursor in a new Record_Wrapper and
 * rebuilds the summary and the statistics dialog text. A long press opens mPopupWindow, whose four
 * listener classes call the static edit, delete, share and Facebook actions with the row position,
 * which indexes current_adapter.records, so that list must match the rows on screen.
 */
package com.quavoto.sleepbot;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quavoto.sleepbot.animations.BetterPopupWindow;
import com.quavoto.sleepbot.backup.CsvExporter;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.facebook.ActivityAuth;
import com.quavoto.sleepbot.facebook.FacebookUtil;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Record;
import com.quavoto.sleepbot.models.Record_Wrapper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TrackingData extends ListActivity {
	public static final String TAG = "TrackingData <3 Robin";
	private static final int EditContact_ID = 2;

	private static final int REQUEST_FB_AUTH = 42321;
	/**
	 * The bounds are one-element arrays so buildAndSetTimeFromDate can write either one through
	 * its target parameter; refresh and export read index 0 of both.
	 */
	private final Long[] toTime = new Long[1];
	private final Long[] fromTime = new Long[1];
	/**
	 * Replaced on every refresh; its records list is indexed by list position in the static
	 * actions, and its totals feed the summary text.
	 */
	private Record_Wrapper current_adapter;
	/**
	 * Its message is rewritten by each refresh, so showStat always shows figures for the current
	 * range.
	 */
	private AlertDialog.Builder stat_alert;
	private AlertDialog.Builder tracking_question;
	/**
	 * Plain-text statistics for the current range, filled by refresh and reused by on_share,
	 * postFb and export.
	 */
	public String summary;
	private FacebookUtil mFacebook;
	private ListView this_view;
	/**
	 * Passed to every FacebookUtil this activity creates.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Created in onCreate before the first updateDisplay call, because buildAndSetTimeFromDate
	 * formats the shown date with it.
	 */
	SimpleDateFormat format;

	/*
	 * --------------------------------------------------------------------------
	 * 
	 * datepicker
	 * 
	 * 
	 * -------------------------------------------------------------------------
	 * -
	 */
	private TextView mFromDateDisplay;
	/**
	 * Picked start date; the month is zero-based, as Calendar and DatePicker report it.
	 */
	private int mFromYear;
	private int mFromMonth;
	private int mFromDay;

	private TextView mToDateDisplay;
	private int mToYear;
	private int mToMonth;
	private int mToDay;

	/**
	 * Dialog ids passed to showDialog by the two date views and matched in onCreateDialog.
	 */
	static final int TO_DATE_DIALOG_ID = 98;
	static final int FROM_DATE_DIALOG_ID = 99;

	// update the date in the button
	private void updateDisplay_from_date() {
		// Adding 1 turns the zero-based picker month into the calendar month the date string
		// needs.
		buildAndSetTimeFromDate(fromTime, mFromMonth + 1, mFromDay, mFromYear,
				mFromDateDisplay);

		// Requeries at once; this relies on this_view being assigned, which onCreate does before
		// its first call here.
		refresh();
	}

	private void updateDisplay_to_date() {
		buildAndSetTimeFromDate(toTime, mToMonth + 1, mToDay, mToYear,
				mToDateDisplay);

		refresh();
	}

	/**
	 * Pads month and day to two digits (month 3 and day 7 become 03 and 07), joins them after the
	 * year, parses the result with Record.GLOBAL_DATE_FORMAT, stores the time in target[0] and
	 * shows the date in v with the preference format.
	 */
	private void buildAndSetTimeFromDate(Long[] target, int month, int day,
			int year, TextView v) {
		// add a zero in front if the value of month or day is less than 10
		String m;
		String d;
		if (month < 10) {
			m = "0" + month;
		} else {
			m = String.valueOf(month);
		}

		if (day < 10) {
			d = "0" + day;
		} else {
			d = String.valueOf(day);
		}

		// convert to a yyyymmdd format
		String t = new StringBuilder().append(year).append(m).append(d)
				.toString();

		Date date = new Date();
		// keep the current date if the string cannot be parsed
		try {
			date = new SimpleDateFormat(Record.GLOBAL_DATE_FORMAT).parse(t);
		} catch (ParseException e) {
		}

		target[0] = date.getTime();
		v.setText(format.format(date));
	}

	// the callback received when the user "sets' the date in the dialog
	private DatePickerDialog.OnDateSetListener mFromDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Stores the picked values, then recomputes fromTime and reloads the list.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mFromYear = year;
			mFromMonth = monthOfYear;
			mFromDay = dayOfMonth;
			updateDisplay_from_date();
		}
	};
	private DatePickerDialog.OnDateSetListener mToDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Same as the start listener, but updates the end date and toTime.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mToYear = year;
			mToMonth = monthOfYear;
			mToDay = dayOfMonth;
			updateDisplay_to_date();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_list);
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		// Holds an empty string until the first refresh at the end of onCreate.
		summary = "";

		/*
		 * --------------------------------------------------------------------------
		 * 
		 * 
		 * Pop up alerts about this time period
		 * 
		 * 
		 * 
		 * -------------------------------------------------------------------------
		 * -
		 */

		stat_alert = new AlertDialog.Builder(this).setTitle(
				getString(R.string.period_stat)).setPositiveButton(
				getString(R.string.share),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						on_share(null);
						dialog.dismiss();
					}
				}).setNeutralButton(getString(R.string.share_with_facebook),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// A new helper is made per click; when not logged in, the auth activity
						// starts and posting resumes in onActivityResult under REQUEST_FB_AUTH.
						mFacebook = new FacebookUtil(TrackingData.this,
								mHandler);
						if (!mFacebook.isLoggedIn()) {
							startActivityForResult(new Intent(
									TrackingData.this, ActivityAuth.class),
									REQUEST_FB_AUTH);
						} else {
							postFb();
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		/*
		 * --------------------------------------------------------------------------
		 * 
		 * 
		 * Pop up alerts for tracking data
		 * 
		 * 
		 * 
		 * -------------------------------------------------------------------------
		 * -
		 */

		tracking_question = new AlertDialog.Builder(this).setTitle(
				getString(R.string.sleep_data))
				.setNegativeButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setMessage(getString(R.string.tracking_question));

		/*
		 * --------------------------------------------------------------------------
		 * 
		 * 
		 * Initialize list
		 * 
		 * 
		 * 
		 * -------------------------------------------------------------------------
		 * -
		 */

		Intent intent = getIntent();
		// Falls back to the hours provider URI, so refresh, insert, edit and delete all have a URI
		// even when the activity is started without data.
		if (intent.getData() == null) {
			intent.setData(HoursProvider.CONTENT_URI);
		}
		
        format = new SimpleDateFormat(Preferences.getDateFormat(this));

		this_view = (ListView) findViewById(android.R.id.list);
		
		// Opens the action popup anchored on the pressed row; returning true marks the long press
		// as handled.
		this_view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
				mPopupWindow dw = new mPopupWindow(TrackingData.this, view, position);
				dw.showLikePopDownMenu();
				return true;
			}
		});

		/*
		 * --------------------------------------------------------------------------
		 * 
		 * 
		 * Initialize DatePicker
		 * 
		 * 
		 * 
		 * -------------------------------------------------------------------------
		 * -
		 */

		// capture our View elements
		mFromDateDisplay = (TextView) findViewById(R.id.from);
		mToDateDisplay = (TextView) findViewById(R.id.to);

		// add a click listener to the button
		mFromDateDisplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(FROM_DATE_DIALOG_ID);
			}
		});

		mToDateDisplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(TO_DATE_DIALOG_ID);
			}
		});

		// default range: one month ago until tomorrow
		Calendar c;

		c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		mFromYear = c.get(Calendar.YEAR);
		mFromMonth = c.get(Calendar.MONTH);
		mFromDay = c.get(Calendar.DAY_OF_MONTH);

		c = Calendar.getInstance();
		// Using tomorrow as the end makes records from today fall below the strict awake< bound in
		// the query.
		c.add(Calendar.DAY_OF_MONTH, 1);
		mToYear = c.get(Calendar.YEAR);
		mToMonth = c.get(Calendar.MONTH);
		mToDay = c.get(Calendar.DAY_OF_MONTH);

		// display the selected dates
		updateDisplay_from_date();
		updateDisplay_to_date();
	}

	/**
	 * Posts the current summary; mFacebook must already be set, which the Facebook dialog button
	 * and onActivityResult do before calling this.
	 */
	public void postFb() {
		mFacebook
				.doLink(
						"http://www.nightlog.example",
						getString(R.string.period_stat),
						getSummary());
		
	}

	/**
	 * Shares the summary plus the app link through Functions.share_text; v is not read, so the
	 * dialog button passes null.
	 */
	public void on_share(View v) {
		  Functions.share_text(this,
				  getString(R.string.period_stat),
				  getSummary() + "\n\n via " + getString(R.string.share_app_url),
				  getString(R.string.period_stat));
	}
	
	public String getSummary(){
		return summary;
	}
	
	/**
	 * Builds a picker seeded from the current date fields and returns null for other ids;
	 * showDialog caches the dialog after its first creation, so later openings reuse it instead of
	 * reseeding.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TO_DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mToDateSetListener, mToYear,
					mToMonth, mToDay);
			break;
		case FROM_DATE_DIALOG_ID:
			Log.i(TAG, "Setting" + mFromYear + "+" + mFromMonth + "+"
					+ mFromDay);
			dialog = new DatePickerDialog(this, mFromDateSetListener,
					mFromYear, mFromMonth, mFromDay);
			break;
		}

		return dialog;
	}

	/**
	 * Selects rows with awake strictly between fromTime and toTime, newest first, through a
	 * managed cursor whose lifecycle the activity handles. The summary lists record count, days,
	 * total sleep, average daily hours and average per record; the dialog message adds (optimal
	 * hours − average daily) × days, for example optimal 8, average 7 and 10 days gives 10.
	 */
	private void refresh() {
		Uri uri = getIntent().getData();

		// The bounds are concatenated into the selection as plain numbers, with no selection
		// arguments.
		Cursor cursor = managedQuery(uri, HoursProvider.HoursColumn.PROJECTION, "awake<"
				+ toTime[0] + " and "
				+ "awake" + ">"
				+ fromTime[0], null,
				"awake" + " DESC");

		current_adapter = new Record_Wrapper(cursor, this,
				R.layout.record_item);

		// Registers this activity for context menus on the list, so long-press menu choices come
		// to onContextItemSelected.
		this_view.setOnCreateContextMenuListener(this);
		this_view.setAdapter(current_adapter.getAdapter());

		summary = getString(R.string.summary_num_records)
				+ current_adapter.records.size() + "\n"
				+ getString(R.string.summary_num_days)
				+ current_adapter.total_days + "\n"
				+ getString(R.string.summary_total_sleep)
				+ trunk(current_adapter.total_hour) + getString(R.string.hours_ori) 
				+ "\n" + getString(R.string.summary_avg_daily)
				+ trunk(current_adapter.avg_daily) + getString(R.string.hours_ori) + "\n"
				+ getString(R.string.summary_avg_record)
				+ trunk(current_adapter.avg_nap_time) + getString(R.string.hours_ori) + "\n";

		stat_alert.setMessage(summary
				+ getString(R.string.summary_cum)
				+ trunk((Preferences.getOptimalHour(this) - current_adapter.avg_daily)
						* current_adapter.total_days)
				+ getString(R.string.summary_note));

	}

	public void tracking_question(View v) {
		// Shows the fixed help dialog built in onCreate.
		tracking_question.show();
	}

	/**
	 * Formats an hour value with the shared hour format from Record.
	 */
	private String trunk(float value) {
		return Record.getHourFormat().format(value);
	}

	public void add_data(View v) {
		// Asks for an insert on the same URI the list shows; the new row appears after onResume
		// refreshes.
		Intent i = new Intent(Intent.ACTION_INSERT, getIntent().getData());
		startActivity(i);
	}

	/**
	 * Queries the same date range, newest first, on HoursProvider.CONTENT_URI rather than the
	 * intent's URI, hands the cursor to CsvExporter and runs emailExport with the bounds. On
	 * success a dialog offers sharing the exporter's intent or viewing its file as text/csv; on
	 * failure it shows e.error.
	 */
	public void export(View v) {
		final CsvExporter e = new CsvExporter(this, summary, null);

		synchronized (this) {
			e.cur = managedQuery(HoursProvider.CONTENT_URI,
					HoursProvider.HoursColumn.PROJECTION, "awake<"
							+ toTime[0] + " and " + "awake"
							+ ">" + fromTime[0], null,
					"awake" + " DESC");

			boolean success = e.emailExport(fromTime[0], toTime[0]);
			// Copied to a final local because the dialogs and their anonymous listeners read it.
			final String error = e.error;

			if (success) {
				final TrackingData data = this;
				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.export_good))
						.setMessage(error)
						.setNegativeButton(getString(R.string.share),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										try {
											// A failure to start the chooser is caught and
											// reported in an alert instead of ending the activity.
											startActivity(Intent.createChooser(
													e.getIntent(),
													getString(R.string.export_to)));
										} catch (Exception e1) {
											new AlertDialog.Builder(data)
													.setTitle(
															data.getString(R.string.error_intent_empty_title))
													.setMessage(
															data.getString(R.string.error_intent_empty_msg))
													.show();
										}
										dialog.dismiss();
									}
								});
				// Kept in a final local so the view button's listener can build the file URI.
				final File ff = e.f;
				dialog.setPositiveButton(getString(R.string.view),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(ff),
										"text/csv");
								try {
									startActivity(Intent.createChooser(intent,
											getString(R.string.view_file)));
								} catch (Exception e1) {
									new AlertDialog.Builder(data)
											.setTitle(
													data.getString(R.string.error_intent_empty_title))
											.setMessage(
													data.getString(R.string.error_intent_empty_msg))
											.show();
								}
								dialog.dismiss();
							}
						});
				dialog.show();
			} else {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.error))
						.setMessage(error)
						.setNegativeButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * After confirmation, deletes the record at position by appending its id to the intent's URI,
	 * then refreshes so the list and its indices match the data again; position must be valid in
	 * the current records list.
	 */
	static void showDeleteDialog(final TrackingData context, final int position) {
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.confirm_delete_title))
				.setMessage(context.getString(R.string.confirm_delete_msg))
				.setPositiveButton(context.getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// User confirmed, delete the selected record
								context.getContentResolver()
										.delete(ContentUris
												.withAppendedId(
														context.getIntent()
																.getData(),
														context.current_adapter.records
																.get(position)
																.getId()), null,
												null);
								context.refresh();
								dialog.dismiss();
							}
						})
				.setNegativeButton(context.getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	public void showStat(View v) {
		stat_alert.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		Uri noteUri;

		switch (item.getItemId()) {
		case EditContact_ID:
			noteUri = ContentUris.withAppendedId(getIntent().getData(),
					info.id);
			getContentResolver().delete(noteUri, null, null);
			return true;
		}

		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		editAction(this, position);
	}

	/**
	 * Builds the row URI from the id of the record at position; the intent action then chooses
	 * between returning it to the caller and opening an editor.
	 */
	static void editAction(TrackingData context, int position) {
		Record selected = context.current_adapter.records
				.get(position);

		Uri uri = ContentUris.withAppendedId(context.getIntent().getData(),
				selected.getId());

		final String action = context.getIntent().getAction();
		if (Intent.ACTION_PICK.equals(action)
				|| Intent.ACTION_GET_CONTENT.equals(action)) {
			// The caller is waiting for us to return a record selected by
			// the user. They have clicked on one, so return it now.
			context.setResult(RESULT_OK, new Intent().setData(uri));
		} else {
			// Launch activity to view/edit the currently selected item
			context.startActivity(new Intent(Intent.ACTION_EDIT, uri));
		}
	}

	/**
	 * Sends the record's toString text as plain text through a chooser.
	 */
	static void shareAction(TrackingData context, int position) {
		Record r = context.current_adapter.records.get(position);
		Intent shareIntent = (new Intent(Intent.ACTION_SEND)).setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, r.toString());
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_entry_title)));
	}

	/**
	 * Makes a new helper with the activity's handler and asks it to post a link with the record's
	 * text.
	 */
	static void facebookAction(TrackingData context, int position) {
		Record r = context.current_adapter.records.get(position);
		FacebookUtil mFacebook = new FacebookUtil(context, context.mHandler);
		mFacebook
				.requestLinkPost("http://nightlog.example/?p=android&a=post.entry",
						r.toString());
	}
	
	/**
	 * Only REQUEST_FB_AUTH is handled; the login state, not resultCode, decides whether the
	 * summary is posted.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case REQUEST_FB_AUTH:
        	mFacebook = new FacebookUtil(this, mHandler);
            if (mFacebook.isLoggedIn()) {
            	postFb();
            }
        }
    }
	
	/**
	 * Starts an analytics session and logs a page view and an event named after this class; onStop
	 * ends the session.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// send flurry events
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// send flurry page view events
		FlurryAgent.onPageView();
		
		FlurryAgent.onEvent(this.getClass().getSimpleName());
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	
	/**
	 * Popup anchored to a list row that keeps the row position and the owning activity for the
	 * four listener classes.
	 */
	static class mPopupWindow extends BetterPopupWindow implements View.OnClickListener {
		int position;
		TrackingData context;
		public mPopupWindow(TrackingData c, View anchor, int position) {
			super(anchor);
			this.position = position;
			this.context = c;
		}


		/**
		 * Inflates the popup layout and, for each direct TableRow child, wires the edit, delete,
		 * share and Facebook views found in that row; every such row is expected to contain all
		 * four ids.
		 */
		@Override
		protected void onCreate() {
			LayoutInflater inflater =
					(LayoutInflater) anchor.getContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);

			
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.tracking_data_item_popup, null);

			int icount = root.getChildCount();
			for(int i=0; i<icount; i++) {
				 View v = root.getChildAt(i);
				 if(v instanceof TableRow) {
					 TableRow row = (TableRow)v;
					 (row.findViewById(R.id.edit)).setOnClickListener(new PopupEditClickListener(this));
					 (row.findViewById(R.id.delete)).setOnClickListener(new PopupDeleteClickListener(this));
					 (row.findViewById(R.id.share)).setOnClickListener(new PopupShareClickListener(this));
					 (row.findViewById(R.id.facebook)).setOnClickListener(new PopupFacebookClickListener(this));
				 }
			}
			
			setContentView(root);
		}

		/**
		 * Only closes the popup.
		 */
		public void onClick(View v) {
			this.dismiss();
		}
	}
}
