/*
 * Lists sleep records whose awake time lies between two picked dates and rebuilds that list on a
 * background task when the range changes, when the fragment resumes, or when the provider reports
 * a change. onCreateView must run first to find the views; onActivityCreated then wires the
 * listeners and sets the range from one month ago to tomorrow. onResume registers the content
 * observer and starts a refresh, and onPause undoes both and saves the scroll place. RefreshTask
 * swaps in the new RecordWrapper under REFRESH_LOCK, which edit, delete and export also take, so
 * positions always index the records shown.
 */
package com.quavoto.sleepbot.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.backup.CsvExporter;
import com.quavoto.sleepbot.cloud.ActivityAuth;
import com.quavoto.sleepbot.cloud.SleepBotSessionStore;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.helpers.async.FacebookUiHelper;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Record;
import com.quavoto.sleepbot.models.RecordWrapper;
import com.quavoto.sleepbot.utils.AppUtils;
import com.quavoto.sleepbot.utils.CrashUtils;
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

public class EntryListFragment extends ListFragment {

	/**
	 * First visible position and the pixel offset of its row's top, saved in onPause and restored
	 * by RefreshTask through setSelectionFromTop, so a refresh keeps the scroll place.
	 */
	private int index, top;
	private AlertDialog.Builder statAlert, trackingQuestion;
	/**
	 * Zero-length array used only as a monitor, shared by RefreshTask, export, editAction and
	 * showDeleteDialog.
	 */
	private final int[] REFRESH_LOCK = new int[0];
	/**
	 * The newest refresh; refresh() cancels any earlier one before starting another.
	 */
	private RefreshTask refreshTask;
	private SimpleDateFormat format;
	private View mView;
	/**
	 * Context menu item id that onContextItemSelected treats as a delete.
	 */
	private final int MENU_START = 2;
	private ListView listView;
	private TextView overlay;
	private FacebookUiHelper fbUiHelper;
	private MainFragmentActivity mActivity;
	private RecordWrapper mRecordWrapper;
	/**
	 * Sign-up hint footer, built at most once while attached and set back to null when removed, so
	 * null means no footer is on the list.
	 */
	public TextView listViewFooter;
	
	private TextView mFromDateDisplay;
	private TextView mToDateDisplay;

    /**
     * Picker fields keep Calendar's 0-based month; buildAndSetTimeFromDate is handed month + 1.
     */
    private int mFromYear, mFromMonth, mFromDay;
    private int mToYear, mToMonth, mToDay;
    private EntryListContentObserver observer;
    /**
     * Plain statistics text set by RefreshTask and read by on_share, postFb and the CSV export; it
     * is "" until the first refresh completes.
     */
    public String summary;
	/**
	 * Millisecond bounds at local midnight, used as an exclusive range on the awake column by both
	 * the list query and export.
	 */
	private long fromTime, toTime;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (MainFragmentActivity) getActivity();
		// Returns early unless a login was started from the Facebook share button, so session
		// changes from elsewhere never post; once the session opens, the summary is posted.
		fbUiHelper = new FacebookUiHelper(mActivity, new Session.StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
				if (!fbUiHelper.isLoginStarted()) {
					return;
				}
				if (session.isOpened()) {
					postFb();
				} else if (exception != null) {
					Toast.makeText(mActivity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
		mView.findViewById(R.id.showStat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStat(v);
			}
		});
		mView.findViewById(R.id.add_data).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add_data(v);
			}
		});
		mView.findViewById(R.id.export).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				export(v);
			}
		});
		fbUiHelper.onCreate(savedInstanceState);
		mActivity.getTaskManager().addManagedTask(fbUiHelper);
		summary = "";

		statAlert = new AlertDialog.Builder(mActivity).setTitle(getString(R.string.period_stat))
				.setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						on_share(null);
						dialog.dismiss();
					}
				}).setNeutralButton(getString(R.string.share_with_facebook), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reuses the active session or creates one. If it is already open, the
						// post goes out now; otherwise publish and email permissions are requested
						// and the status callback posts once the session opens.
						Session session = Session.getActiveSession();
						if (session == null) {
						    session = new Session(mActivity);
						    Session.setActiveSession(session);
						}
						if (session.isOpened()) {
							postFb();
						} else {
							List<String> permissions = new ArrayList<String>();
							permissions.add("publish_stream");
							permissions.add("email");
							Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
							openRequest.setPermissions(permissions);
							fbUiHelper.setLoginStarted(true);
							try{
								session.openForPublish(openRequest);
							} catch (UnsupportedOperationException e) {
								session.close();
							    session.openForPublish(openRequest);
							}
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		trackingQuestion = new AlertDialog.Builder(mActivity).setTitle(getString(R.string.sleep_data)).setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setMessage(getString(R.string.tracking_question));
		// Display pattern for the two date labels, taken from preferences.
		format = new SimpleDateFormat(Preferences.getDateFormat(mActivity), Locale.US);
		
		listView.setOnCreateContextMenuListener(this);

		// A long press opens a popup with edit and delete for that row; returning true consumes
		// the press.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
				LongPressWindow popup = new LongPressWindow(EntryListFragment.this, view, position);
				popup.showLikePopDownMenu();
				return true;
			}
		});
		
		mFromDateDisplay.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			new DatePickerDialog(mActivity, mFromDateSetListener, mFromYear, mFromMonth,
				    mFromDay).show();
		    }
		});
		mToDateDisplay.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			new DatePickerDialog(mActivity, mToDateSetListener, mToYear, mToMonth,
				    mToDay).show();
		    }
		});
		// Default range runs from one month before today to one day after. For example, on 15
		// March it is 15 February to 16 March, both at midnight, so entries ending today fall
		// inside the exclusive upper bound.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		
        mFromYear = c.get(Calendar.YEAR);
        mFromMonth = c.get(Calendar.MONTH);
        mFromDay = c.get(Calendar.DAY_OF_MONTH);
        
        c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        
        mToYear = c.get(Calendar.YEAR);
        mToMonth = c.get(Calendar.MONTH);
        mToDay = c.get(Calendar.DAY_OF_MONTH);
		
		// No refresh here; onResume starts the first query once the bounds are set.
		updateDisplay_from_date(false);
		updateDisplay_to_date(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	mView = inflater.inflate(R.layout.record_list, null);
		overlay = (TextView) mView.findViewById(R.id.overlay);
		listView = (ListView) mView.findViewById(android.R.id.list);

		mFromDateDisplay = (TextView) mView.findViewById(R.id.from);
		mToDateDisplay = (TextView) mView.findViewById(R.id.to);
		return mView;
	}

	/**
	 * Posts the summary plus a hashtag to the user's feed as a Graph API POST on the active
	 * session and reports the result in a toast. It needs Session.getActiveSession() to be
	 * non-null, which both callers ensure.
	 */
	private void postFb() {
		Request request = new Request();
		request.setGraphPath("me/feed");
		request.setCallback(new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (response.getError() == null) {
					SLog.d("Successfully posted: {}", response);
					Toast toast = Toast.makeText(mActivity, "Successfully posted.", Toast.LENGTH_LONG);
					toast.show();
				} else {
					Toast toast = Toast.makeText(mActivity, "Failed to post to facebook.", Toast.LENGTH_LONG);
					toast.show();
					SLog.e("Error: {}", response.getError());
				}
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("message", summary + " \n\n #SleepBot");
		parameters.putString("name", getString(R.string.period_stat));
		parameters.putString("link", "http://www.nightlog.example");
		parameters.putString("app_id", Session.getActiveSession().getApplicationId());
		request.setParameters(parameters);
		request.setHttpMethod(HttpMethod.POST);
		request.setSession(Session.getActiveSession());
		request.executeAsync();
	}

	/**
	 * The view argument is unused; the stat dialog calls this with null.
	 */
	public void on_share(View v) {
		Functions.share_text(mActivity, getString(R.string.period_stat), summary + "\n\n via " + getString(R.string.share_app_url), getString(R.string.period_stat));
	}
	
	 /**
	  * Each listener stores the picked date, then recomputes its bound and label and reruns the
	  * query.
	  */
	 private DatePickerDialog.OnDateSetListener mFromDateSetListener = new DatePickerDialog.OnDateSetListener() {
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
		    /**
		     * With refresh true, the list is requeried with the new bounds.
		     */
		    private void updateDisplay_from_date(boolean refresh) {
			buildAndSetTimeFromDate(true, mFromMonth+1, mFromDay, mFromYear, mFromDateDisplay);
			if (refresh) {
			    refresh();
			}
		    }
		    private void updateDisplay_to_date(boolean refresh) {
			buildAndSetTimeFromDate(false, mToMonth+1, mToDay, mToYear, mToDateDisplay);
			if (refresh) {
			    refresh();
			}
		    }
		    
		    /**
		     * Builds a yyyyMMdd string from a 1-based month, e.g. year 2014, month 3, day 7 gives
		     * "20140307", then parses it at local midnight. On a parse failure date stays at the
		     * current moment rather than midnight.
		     */
		    private void buildAndSetTimeFromDate(boolean isFrom, int monthOfYear, int dayOfMonth, int year, TextView v) {
			String month, day, sDate;
			// Zero-pads month and day to two digits so the yyyyMMdd pattern lines up; for example,
			// month 3 becomes "03".
			if (monthOfYear < 10) {
			    month = "0" + monthOfYear;
			} else {
			    month = String.valueOf(monthOfYear);
			}
			if (dayOfMonth < 10) {
			    day = "0" + dayOfMonth;
			} else {
			    day = String.valueOf(dayOfMonth);
			}
			sDate = year + month + day;
			Date date = new Date();
			try {
			    date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(sDate);
			} catch (ParseException e) {
			}
			
			// Only the bound named by isFrom changes; the other keeps its last value.
			if (isFrom)
			    fromTime = date.getTime();
			else
			    toTime = date.getTime();
			v.setText(format.format(date));
		    }
	
	/**
	 * Registered with notifyForDescendants true, so a change to any URI under CONTENT_URI
	 * refreshes the list. The Uri overload forwards to the one-argument form, and callbacks run on
	 * the Handler created in the constructor.
	 */
	private class EntryListContentObserver extends ContentObserver {
		public EntryListContentObserver(Handler handler) {
			super(handler);
		}
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			onChange(selfChange);
		}
		@Override
		public void onChange(boolean selfChange) {
			SLog.d("Entry list was changed.");
			refresh();
		}
	 }

	/**
	 * cancel(false) lets a running doInBackground finish, but AsyncTask then calls onCancelled
	 * instead of onPostExecute, so only the newest task updates the list.
	 */
	private void refresh() {
		if (refreshTask != null) {
			refreshTask.cancel(false);
			refreshTask = null;
		}
		refreshTask = new RefreshTask();
		refreshTask.execute();
	}

	
	public void tracking_question(View v) {
		trackingQuestion.show();
	}
	

	private class RefreshTask extends AsyncTask<Void, Void, String> {
		/**
		 * Row count from the query; it drives the empty overlay, the sign-up footer and the
		 * first-entry hint.
		 */
		private int count;
		// Built on the worker thread and handed to mRecordWrapper with its adapter in
		// onPostExecute, so taps, edits and deletes always index the records that the list shows.
		private RecordWrapper wrapper;

		@Override
		protected String doInBackground(Void... params) {
			// Holding REFRESH_LOCK while the new wrapper is built keeps export from querying the
			// time bounds halfway through; the wrapper is swapped in under the lock in onPostExecute.
			synchronized (REFRESH_LOCK) {
				// Returns null if the task is cancelled or the fragment is detached; onPostExecute
				// then leaves the list as it is.
				if (isCancelled() || getActivity() == null) {
					return null;
				}
				Cursor cursor = null;
				try {
					// Both bounds are exclusive and rows come newest first; the selection is built
					// from the longs fromTime and toTime.
					cursor = getActivity().getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, "awake<"+toTime+ " and awake>"+fromTime, null, "awake DESC");
					if (cursor == null) {
						CrashUtils.logException("Failed to refresh because cursor is null", new Exception("Is visible? " + isVisible()));
						return null;
					}
					count = cursor.getCount();
					wrapper = new RecordWrapper(mActivity);
					wrapper.refresh(cursor);
					StringBuilder sb = new StringBuilder();
					sb.append(getString(R.string.summary_num_records)).append(' ');
					sb.append(wrapper.records.size()).append('\n');
					sb.append(getString(R.string.summary_num_days)).append(' ').append((wrapper.total_days)).append('\n');
					sb.append(getString(R.string.summary_total_sleep)).append(' ').append(trunk(wrapper.total_hour)).append(' ').append(getString(R.string.hours_ori)).append('\n');
					sb.append(getString(R.string.summary_avg_daily)).append(' ').append(trunk(wrapper.avg_daily)).append(' ').append(getString(R.string.hours_ori)).append('\n');
					sb.append(getString(R.string.summary_avg_record)).append(' ').append(trunk(wrapper.avg_nap_time)).append(' ').append(getString(R.string.hours_ori)).append('\n');
					// The summary is captured before the cumulative line and note, so shared and
					// exported text has five lines while the stat dialog shows all of it. The
					// cumulative figure is (optimal hour − average daily) × days; for example,
					// optimal 8, average 7 and 10 days gives 10.
					summary = sb.toString();
					sb.append(getString(R.string.summary_cum)).append(trunk((Preferences.getOptimalHour(mActivity) - wrapper.avg_daily) * wrapper.total_days));
					sb.append(getString(R.string.summary_note));
					return sb.toString();
				} catch (IllegalStateException e) {
					return null;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}

		@Override
		public void onPostExecute(String msg) {
			try {
				// A null window token means the list is no longer attached; a null msg means the
				// task was cancelled, the fragment was detached, the query gave no cursor or threw
				// IllegalStateException. Either way the list keeps its old adapter.
				if (listView.getWindowToken() == null || msg == null) {
					return;
				}
				synchronized (REFRESH_LOCK) {
			mRecordWrapper = wrapper;
			listView.setAdapter(mRecordWrapper.getAdapter());
			listView.setSelectionFromTop(index, top);
			statAlert.setMessage(msg);
			// Nothing in range, so a second, unfiltered query tells an empty store (no_entry_hint)
			// from an empty range (no_entry_found_hint).
			if (count == 0) {
				overlay.setVisibility(View.VISIBLE);
				Cursor cursor = mActivity.getContentResolver().query(
						HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
						null, null, null);
				if (cursor.getCount() == 0) {
					overlay.setText(R.string.no_entry_hint);
				} else {
					overlay.setText(R.string.no_entry_found_hint);
					overlay.setOnClickListener(null);
				}
				cursor.close();
			} else {
				// The footer shows only with 6 to 19 records in range and no valid session; any
				// other count removes it.
				if (count > 5 && count < 20
						&& !SleepBotSessionStore.isSessionValid(mActivity)) {
					if (listViewFooter == null) {
						listViewFooter = new TextView(mActivity);
						listViewFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
								AbsListView.LayoutParams.WRAP_CONTENT));
						listViewFooter.setGravity(Gravity.CENTER);
						listViewFooter.setTextColor(0xaaffffff);
						listViewFooter.setPadding(20, 20, 20, 20);
						SpannableString spanString = new SpannableString(getString(R.string.sign_up_hint));
						// Underline and bold the link word at the end of the hint
						spanString.setSpan(new UnderlineSpan(), spanString.length() - 5, spanString.length() - 1, 0);
						spanString.setSpan(new StyleSpan(Typeface.BOLD), spanString.length() - 5, spanString.length() - 1, 0);
						listViewFooter.setText(spanString);
						listViewFooter.setBackgroundResource(R.drawable.background);
						listViewFooter.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												startActivity(new Intent(mActivity,
														ActivityAuth.class));
											}
										});
						listView.addFooterView(listViewFooter);
					}
				} else {
					listView.removeFooterView(listViewFooter);
					listViewFooter = null;
				}
				overlay.setVisibility(View.GONE);
				overlay.setOnClickListener(null);
				// The first-entry dialog appears only when exactly one record is in range and the
				// hint was never confirmed; confirming stores the flag.
				if (count == 1 && !Preferences.isHintConfirmed(mActivity, "first_entry")) {
					AppUtils.showConfirmDialog(mActivity, R.string.first_entry_hint_title, R.string.first_entry_hint_summary, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								Preferences.setHintConfirmed(mActivity, "first_entry");
							}
						});
				}
			}
				}
			} catch (IllegalStateException e) {
				SLog.e("Ignore error here.", e);
			}
		}
	}
	
	/**
	 * Formats float hours with Record's shared hour format for the summary lines.
	 */
	private String trunk(float d) {
		return Record.getHourFormat().format(d);
	}

	/**
	 * Starts whichever activity handles an insert on the provider URI; the new row later triggers
	 * the observer and a refresh.
	 */
	public void add_data(View v) {
		Intent intent = new Intent(Intent.ACTION_INSERT, HoursProvider.CONTENT_URI);
		startActivity(intent);
	}
	
	/**
	 * Runs the same range query as RefreshTask on the calling thread under REFRESH_LOCK, so the
	 * bounds cannot change mid-export. emailExport writes the file exposed as exporter.f, and
	 * exporter.error becomes the message of whichever dialog follows.
	 */
	public void export(View v) {
		final Context context = mActivity;
		final CsvExporter exporter = new CsvExporter(mActivity, summary, mActivity);
		synchronized (REFRESH_LOCK) {
			exporter.cur = mActivity.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, "awake<"+toTime+ " and awake>"+fromTime, null, "awake DESC");
			final boolean success = exporter.emailExport(fromTime, toTime);
			// The cursor is closed before the dialogs are built; their buttons use only
			// exporter.getIntent() and the file.
			exporter.cur.close();
			final String error = exporter.error;
			if (success) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity).setTitle(getString(R.string.export_good)).setMessage(error).setNegativeButton(getString(R.string.share), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Intent emailIntent = exporter.getIntent();
						try {
							// createChooser is wrapped, and any exception from starting it shows
							// an error dialog built from the saved context.
							startActivity(Intent.createChooser(emailIntent, getString(R.string.export_to)));
						} catch (Exception e) {
							new AlertDialog.Builder(context).setTitle(context.getString(R.string.error_intent_empty_title)).setMessage(context.getString(R.string.error_intent_empty_msg)).show();
						}
						dialog.dismiss();
					}
				});
				final File f = exporter.f;
				dialog.setPositiveButton(getString(R.string.view), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						i.setDataAndType(Uri.fromFile(f), "text/csv");
						try {
							startActivity(Intent.createChooser(i, getString(R.string.view_file)));
						} catch (Exception e) {
							new AlertDialog.Builder(context).setTitle(context.getString(R.string.error_intent_empty_title)).setMessage(context.getString(R.string.error_intent_empty_msg)).show();
						}
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				new AlertDialog.Builder(mActivity).setTitle(getString(R.string.error)).setMessage(error).setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Crashlytics.setString("Fragment", this.getClass().getSimpleName());
		mActivity.getContentResolver().registerContentObserver(HoursProvider.CONTENT_URI, true, observer);
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		mActivity.getContentResolver().unregisterContentObserver(observer);
		if (refreshTask != null) {
			refreshTask.cancel(false);
			refreshTask = null;
		}
		// Saves the first visible row and its top offset so the next RefreshTask can restore the
		// scroll place; with no children, top is 0.
		index = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		top = (v == null) ? 0 : v.getTop();
	}

	public EntryListFragment() {
		// The Handler binds to the looper of the thread that constructs the fragment, so observer
		// callbacks run there.
		observer = new EntryListContentObserver(new Handler());
	}
	/**
	 * Popup anchored on a long-pressed row. Edit and delete act on the row's position and dismiss
	 * the popup, while its share and facebook buttons are hidden.
	 */
	private class LongPressWindow extends BetterPopupWindow implements View.OnClickListener {
		  private int position;

		public LongPressWindow(EntryListFragment fragment, View anchor, int position) {
		    super(fragment.mActivity, anchor);
		    this.position = position;
		  }

		  @Override
		  protected void onCreate() {
		    ViewGroup root = (ViewGroup) context.getLayoutInflater().inflate(R.layout.tracking_data_item_popup, null);
		    root.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editAction(position);
					dismiss();
				}
			});
		    root.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EntryListFragment.this.showDeleteDialog(position);
					dismiss();
				}
		    });
		    root.findViewById(R.id.share).setVisibility(View.GONE);
		    root.findViewById(R.id.facebook).setVisibility(View.GONE);
		    setContentView(root);
		  }

		@Override
		public void onClick(View v) {
			dismiss();
		}
	}
	
	/**
	 * The position is checked against the current records under the lock, since a refresh may have
	 * swapped the list while the dialog was open. A successful delete notifies the observer, which
	 * refreshes the list.
	 */
	private void showDeleteDialog(final int position) {
		if (getActivity() != null) {
			new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.confirm_delete_title)).setMessage(getString(R.string.confirm_delete_msg)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// When the fragment is detached, a Yes tap deletes nothing and the dialog is
					// left as it is.
					if (!isDetached()) {
						synchronized (REFRESH_LOCK) {
							List<Record> items = mRecordWrapper.records;
							if (position < items.size()) {
								getActivity().getContentResolver().delete(ContentUris.withAppendedId(HoursProvider.CONTENT_URI, items.get(position).getId()), null, null);
							}
						}
						dialog.dismiss();
					}
				}
			}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	public void showStat(View v) {
		statAlert.show();
	}

	/**
	 * Returns false when the menu info is not an AdapterContextMenuInfo. A delete uses the
	 * adapter's row id from the menu info, not the list position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isActionDone = false;
		AdapterView.AdapterContextMenuInfo info = null;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return isActionDone;
		}

		switch (item.getItemId()) {
		case MENU_START:
			Uri noteUri = ContentUris.withAppendedId(HoursProvider.CONTENT_URI, info.id);
			mActivity.getContentResolver().delete(noteUri, null, null);
			isActionDone = true;
			break;
		}
		return isActionDone;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		editAction(position);
	}
	
	/**
	 * Positions at or past the record count are ignored, which covers a row index with no record
	 * behind it; the edit intent carries the record's provider URI.
	 */
	private void editAction(int position) {
		synchronized (REFRESH_LOCK) {
			if (position < mRecordWrapper.records.size()) {
				Record record = mRecordWrapper.records.get(position);
				Uri noteUri = ContentUris.withAppendedId(HoursProvider.CONTENT_URI, record.getId());
				startActivity(new Intent(Intent.ACTION_EDIT, noteUri));
			}
		}
	}
}
