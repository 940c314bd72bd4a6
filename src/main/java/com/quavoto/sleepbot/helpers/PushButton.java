/*
 * Toggles the stored sleep state on a punch click: a saved sleep time that reads as awake starts a
 * sleep, otherwise a sleep row is inserted, and an intent to SyncService carries the change. The
 * sleepTime and awakeTime fields carry values between steps, and a Handler moves toasts and
 * dialogs onto the thread that built this object. If the configured delay would put the sleep
 * start after now, a three-choice dialog decides how to record the wake-up. After a wake-up
 * AwakeWorker posts AwakeDialogPoster, whose rating and note update the new row. Activities that
 * never call initialize count as button-less and are closed once the action ends.
 */
package com.quavoto.sleepbot.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.MainFragmentActivity;
import com.quavoto.sleepbot.api.BroadcastAPI;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.models.Behaviors;
import com.quavoto.sleepbot.models.Notifications;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Record;
import com.quavoto.sleepbot.models.Toaster;
import com.quavoto.sleepbot.services.SyncService;
import com.quavoto.sleepbot.utils.CrashUtils;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;
import com.quavoto.sleepbot.widget.SleepBotWidget;

public class PushButton implements View.OnClickListener {

    /**
     * Limits which direction a click may take: AWAKE ignores clicks that would start a sleep,
     * SLEEP ignores clicks that would wake up, and NONE allows both.
     */
    public enum RestrictedMode {
        NONE,
        AWAKE,
        SLEEP
    }

    /**
     * Which direction the last completed punch took; the invalid-delay dialog sets it only from
     * its zero-record and no-offset buttons.
     */
    public enum ResolvedMode {
        SLEEP,
        AWAKE
    }

    /**
     * needed for base activity to call back the current activity.
     * especially when punch runnables expects the calling activity to refresh or change content.
     */
    public interface PushButtonEnabledActivity {
        /**
         * hands the shown wake-up dialog builder to the activity.
         *
         * @param dialog
         */
        public void setAlertBuilder(AlertDialog.Builder dialog);

        /**
         * called when the dialog is closed, contents should be replaced with something else, wake-up or sleep.
         */
        public void refreshContent();
    }

    private Activity activity;
    private boolean fromAutoPunchIn;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper; build this
     * object on the UI thread so posted toasts and dialogs run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * One worker reused for every wake-up; its poster is replaced each time, so only the latest
     * dialog can be shown again.
     */
    private final AwakeWorker awakeWorker;
    private Runnable onAwakeFinishRunnable;
    private NotificationManager notificationManager;
    /**
     * Sleep start in ms; read from preferences on each click and possibly moved forward by the
     * delay before a row is written.
     */
    private long sleepTime;
    private long awakeTime;
    private int insertedId;
    /**
     * Only its presence matters here: when non-null the service intent is flagged flurry_isApi.
     */
    private Intent intent;
    /**
     * Null until initialize succeeds; null means button-less, which makes several paths finish the
     * activity.
     */
    private PushButtonEnabledActivity pushButtonEnabledActivity;
    private ResolvedMode resolvedMode;
    private RestrictedMode restrictedMode;
    private boolean forceSmartAlarm;
    private boolean forceMovement;
    private boolean forceSound;

    public PushButton(Activity context) {
        this.awakeWorker = new AwakeWorker();
        this.activity = context;
        setFromAutoPunchIn(false);
        setRestrictedMode(RestrictedMode.NONE); //mode can be changed on refresh.
        setResolvedMode(ResolvedMode.SLEEP); // we must make assumption, sleep is a safe choice.
        this.insertedId = -1;
    }

    /**
     * Looks the system service up on first use and caches it.
     */
    private NotificationManager getNotificationManager() {
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) this.activity
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return this.notificationManager;
    }

    /**
     * Must run before clicks in an activity with a button: it throws unless the activity
     * implements PushButtonEnabledActivity.
     */
    public void initialize(ImageView punchButton) {
        if (!(this.activity instanceof PushButtonEnabledActivity)) {
            throw new RuntimeException("You must be in a push button enabled activity");
        }
        this.pushButtonEnabledActivity = (PushButtonEnabledActivity) this.activity;

        this.sleepTime = Preferences.getSleepTime(this.activity);
        // The icon shows the next action, the sleep image while awake and the wake image while
        // asleep; onClick swaps it on each punch.
        punchButton.setImageResource(Functions.isAwake(this.sleepTime) ? R.drawable.mainbuttonsleep
                : R.drawable.mainbuttonwake);
    }


    private boolean isButtonLessActivity() {
        return this.pushButtonEnabledActivity == null;
    }

    private boolean hasPushButtonEnabledActivity() {
        return this.pushButtonEnabledActivity != null;
    }

    @Override
    public void onClick(final View view) {

        // Each click builds a fresh SyncService intent; the branches add their extras before
        // startService sends it.
        final Intent i = new Intent(this.activity.getApplicationContext(), SyncService.class);
        // Re-read on every click because the stored state may have changed since initialize or the
        // last click.
        this.sleepTime = Preferences.getSleepTime(activity);
        boolean isValid = true;

        SLog.d("Punch-in for sleep time {}, isAwake? {}", this.sleepTime, Functions.isAwake(this.sleepTime));

        if (Functions.isAwake(this.sleepTime)) {

            // going to sleep; ignored when restricted to awake or the repunch is not valid.
            if (getRestrictedMode() == RestrictedMode.AWAKE || !Preferences.isValidRepunch(this.activity)) {
                return;
            }

            // update the button image right away.
            if (view != null) {
                ((ImageView) view).setImageResource(R.drawable.mainbuttonwake);
                view.invalidate();
            }

            // go_to_sleep may already finish a button-less activity here, but the extras below are
            // still added and the intent is still sent.
            this.go_to_sleep(i);
            setResolvedMode(ResolvedMode.SLEEP);
            // flurry_isWidget is true when initialize was never called.
            i.putExtra("flurry_isAuto", isFromAutoPunchIn())
                    .putExtra("flurry_isWidget", isButtonLessActivity());

        } else {
        	
            // waking up; ignored when restricted to sleep.
            if (getRestrictedMode() == RestrictedMode.SLEEP) {
                return;
            }

            // check the delayed sleep time, otherwise let the user decide through a dialog.
            isValid = offsetTimeIsValid();

            if (isValid) {
                if (view != null) {
                    ((ImageView) view).setImageResource(R.drawable.mainbuttonsleep);
                    view.invalidate();
                }
                // offsetTimeIsValid has already added the delay to sleepTime, so the row and
                // extras use the delayed start.
                this.wakeUp(i);
                setResolvedMode(ResolvedMode.AWAKE);
                i.putExtra("flurry_awake", true)
                        .putExtra("flurry_isAuto", isFromAutoPunchIn())
                        .putExtra("sleep_time", this.sleepTime)
                        .putExtra("flurry_isValid", isValid)
                        .putExtra("flurry_isWidget", isButtonLessActivity());
            } else {
                // Invalid delay: the dialog is posted instead of shown inline, and isValid stays
                // false so no service call happens here; each dialog button starts the service
                // itself.
                mHandler.post(new Runnable() {

                    public void run() {
                        PushButton.this.handleInvalidWakeupTime(view, i);
                    }
                });


            }

        }
        if (isValid) {
            this.startService(i, isValid);
        }

    }

    /**
     * Adds the shared extras and starts SyncService; sync_cloud follows isValid, so dialog-driven
     * wake-ups pass false. Widgets are refreshed here while the service is told not to.
     */
    private void startService(final Intent i, final boolean isValid) {
        i.putExtra("sync_cloud", isValid)
                .putExtra("simple_mode", true)
                .putExtra("debug_source", "PushButton")
                .putExtra("limit_check", false)
                .putExtra("flurry_isApi", getIntent() != null)
                .putExtra("mode", 3)
                .putExtra("update_widgets", false)
                .putExtra("change_behavior", true);
        this.activity.getApplicationContext().startService(i);

        SleepBotWidget.updateWidgets(activity);
    }

    /**
     * Applies the user's delay to sleepTime only when the result is not in the future. Example:
     * sleepTime 1,000,000 and a 600,000 ms delay give 1,600,000; at now 1,500,000 it returns false
     * and sleepTime stays 1,000,000, at now 2,000,000 sleepTime becomes 1,600,000 and it returns
     * true.
     */
    private boolean offsetTimeIsValid() {
        long offset = Preferences.getDelayInMS(this.activity);
        if (this.sleepTime + offset > System.currentTimeMillis()) {
            return false;
        } else {
            this.sleepTime += offset;
            return true;
        }
    }

    /**
     * Offers three ways to record the wake-up; nothing is written until a button is chosen, and
     * cancelling leaves the stored sleep state as it was. The return value is always false.
     */
    private boolean handleInvalidWakeupTime(final View view, final Intent i) {
        try {
            new AlertDialog.Builder(this.activity)
                    .setTitle(R.string.delay_error)
                    .setMessage(R.string.delay_error_body)
                    .setPositiveButton(R.string.no_record, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A negative sleep time stores the awake state with no record
                            // inserted.
                            PushButton.this.awakeTime = System.currentTimeMillis();
                            Preferences.setSleepTime(PushButton.this.activity, -1L * PushButton.this.awakeTime);
                            if (view != null) {
                                ((ImageView) view).setImageResource(R.drawable.mainbuttonsleep);
                                view.invalidate();
                            }
                            Toaster.showShortToast(PushButton.this.activity, R.string.delay_error_toast);
                            PushButton.this.getNotificationManager().cancel(Notifications.getPunchId(PushButton.this.activity));
                            i.putExtra("flurry_awake", true);
                            // isValid false keeps sync_cloud off for this wake-up without a row.
                            PushButton.this.startService(i, false);
                            // insertedId is still the constructor's -1 here, as no row was
                            // inserted.
                            BroadcastAPI.notifyWakeUp(PushButton.this.activity, PushButton.this.awakeTime, PushButton.this.insertedId);
                            // Clearing the poster makes the worker skip the rating dialog and go
                            // straight to the finish runnable or to finishing a button-less
                            // activity.
                            PushButton.this.getAwakeWorker().setPoster(null);
                            new Thread(PushButton.this.getAwakeWorker()).start();
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.zero_record, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Setting the sleep start to now makes wakeUp store a row of about
                            // zero length, since awakeTime is read again a moment later.
                            PushButton.this.sleepTime = System.currentTimeMillis();
                            // wakeUp marks the intent for SyncService, which tells other apps.
                            PushButton.this.wakeUp(i);
                            i.putExtra("flurry_awake", true);
                            PushButton.this.startService(i, false);
                            PushButton.this.getNotificationManager().cancel(Notifications.getPunchId(PushButton.this.activity));
                            PushButton.this.setResolvedMode(ResolvedMode.AWAKE);

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no_offset, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses the stored sleep time without the delay, because
                            // offsetTimeIsValid leaves sleepTime unchanged when it returns false.
                            PushButton.this.sleepTime = PushButton.this.sleepTime > System.currentTimeMillis()
                                    ? System.currentTimeMillis() - 50L // a fail safe option, if by taking the delay, the sleep time will exceed awake time, then offset it by 50ms
                                    : PushButton.this.sleepTime;
                            PushButton.this.wakeUp(i);
                            i.putExtra("flurry_awake", true);
                            PushButton.this.startService(i, false);
                            PushButton.this.getNotificationManager().cancel(Notifications.getPunchId(PushButton.this.activity));
                            PushButton.this.setResolvedMode(ResolvedMode.AWAKE);
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling records nothing: widgets are refreshed to the stored
                            // state, which still reads as asleep, and a button-less activity is
                            // closed.
                            SleepBotWidget.updateWidgets(PushButton.this.activity);
                            if (isButtonLessActivity()) {
                                PushButton.this.activity.finish();
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();
        } catch (Exception e1) {
            // If the dialog cannot be built or shown, only a toast reports it and the wake-up is
            // not recorded.
            Toaster.showShortToast(this.activity, this.activity.getString(R.string.delay_error)
                    + "(" + this.activity.getString(R.string.error_cannot_display_dialog) + ")");
        }
        return false;
    }

    /**
     * Builds the new row; SleepTime, WakeUpTime and Note extras on the activity's intent take
     * precedence over the fields. Movement and voice flags are stored as 1 or 0 from preferences.
     */
    private Uri newEntry() {
        ContentValues values = new ContentValues();
        values.put("sleep", this.activity.getIntent().getLongExtra("SleepTime", this.sleepTime));
        values.put("awake", this.activity.getIntent().getLongExtra("WakeUpTime", this.awakeTime));
        values.put("note", this.activity.getIntent().getStringExtra("Note"));
        values.put("movement_id", Preferences.useRecordMovement(this.activity) ? 1 : 0);
        values.put("voice_id", Preferences.useRecordVoice(this.activity) ? 1 : 0);
        values.put("punch_token", Preferences.getPunchToken(this.activity));


        return this.activity.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
    }

    /**
     * Records the wake-up: inserts the row, marks the stored state awake, refreshes notification,
     * calendar and reminder, then starts the worker that leads to the rating dialog.
     */
    private void wakeUp(Intent i) {
        //we don't need to probe, we know this is awake here!
        this.awakeTime = System.currentTimeMillis();
        Uri new_entry = newEntry();

        Preferences.setSleepTime(this.activity, -this.awakeTime);
        // Relies on the provider returning a URI whose last segment is the numeric row id;
        // otherwise parseInt throws.
        Preferences.setLastSleepRecordId(Integer.parseInt(new_entry.getLastPathSegment()), this.activity);
        Preferences.setLastPunchOut(this.activity);
        Behaviors.showAwakeNotification(this.activity, getNotificationManager());
        Behaviors.insertIntoCalender(this.activity, this.sleepTime, this.awakeTime);
        this.activity.sendBroadcast(new Intent("RESET_MOVEMENT_ALARM"));

        

        Record r = new Record(this.activity, this.sleepTime, this.awakeTime);

        // The message shows sleep and awake text with the duration in parentheses on a second
        // line, all from a Record of the same two times.
        AwakeDialogPoster poster = new AwakeDialogPoster(new_entry, new StringBuilder(this.activity.getString(R.string.wakeup_dialog_first_part))
                .append(r.get_sleep_text()).append(' ')
                .append(this.activity.getString(R.string.share_entry_separator)).append(' ')
                .append(r.get_awake_text()).append("\n(")
                .append(r.getDuration_text()).append(')').toString());
        // Extras go on the intent here; the caller sends it only after wakeUp returns.
        i.putExtra("broadcastapi", true).putExtra("sleep_time", this.sleepTime).putExtra("awake_time", this.awakeTime);
        
        this.getAwakeWorker().setPoster(poster);
        Behaviors.updateReminder(this.activity, "wake up");
        
        // The worker posts the dialog back through mHandler, since it runs on this new thread.
        new Thread(this.getAwakeWorker()).start();

    }


    /**
     * Stores now as the sleep start and clears the stored last movement and hour ids before
     * notifying.
     */
    private void go_to_sleep(Intent i) {
        i.putExtra("flurry_sleep", true);

        long sleep = System.currentTimeMillis();
        Preferences.setSleepTime(this.activity, sleep);
        Preferences.clearLastMovementId(activity);
        Preferences.clearLastHourId(activity);

        //prepping posting broadcast asap...
        i.putExtra("broadcastapi", true).putExtra("sleep_time", sleep);

        // The toast is posted and its failure caught, so a toast error cannot stop the punch.
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    Toaster.showLongToast(PushButton.this.activity, Behaviors.getModeMessage(PushButton.this.activity));
                } catch (Exception e1) {
                    CrashUtils.logException("Toast failed to shown.", e1);
                }
            }
        });
        Behaviors.showSleepNotification(this.activity, getNotificationManager());

        Behaviors.updateReminder(this.activity, "go to sleep");
        if (isButtonLessActivity()) {
            this.activity.finish();
        }

    }

    public AwakeWorker getAwakeWorker() {
        return this.awakeWorker;
    }

    public RestrictedMode getRestrictedMode() {
        return restrictedMode;
    }

    public void setRestrictedMode(RestrictedMode restrictedMode) {
        this.restrictedMode = restrictedMode;
    }

    public ResolvedMode getResolvedMode() {
        return resolvedMode;
    }

    public void setResolvedMode(ResolvedMode resolvedMode) {
        this.resolvedMode = resolvedMode;
    }

    public Intent getIntent() {
        return this.intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public boolean isFromAutoPunchIn() {
        return fromAutoPunchIn;
    }

    public void setFromAutoPunchIn(boolean fromAutoPunchIn) {
        this.fromAutoPunchIn = fromAutoPunchIn;
    }

    public Runnable getOnAwakeFinishRunnable() {
        return this.onAwakeFinishRunnable;
    }

    /**
     * Posted through mHandler in place of finishing a button-less activity once the wake-up flow
     * ends.
     */
    public void setOnAwakeFinishRunnable(Runnable onAwakeFinishRunnable) {
        this.onAwakeFinishRunnable = onAwakeFinishRunnable;
    }

    /**
     * Runs on a new thread after each wake-up and decides whether the rating dialog is shown or
     * the flow ends directly.
     */
    public class AwakeWorker implements Runnable {

        private AwakeDialogPoster dialogPoster;

        public AwakeWorker() {
        }

        public void setPoster(AwakeDialogPoster poster) {
            this.dialogPoster = poster;
        }

        public void run() {
            // DialogFree on the activity's intent, or a null poster as set by the no-record
            // choice, skips the dialog.
            if (!PushButton.this.activity.getIntent().getBooleanExtra("DialogFree", false) && this.dialogPoster != null) {
                PushButton.this.mHandler.post(this.dialogPoster);
            } else {
                // Without a finish runnable only button-less activities are closed; button
                // activities stay open.
                if (getOnAwakeFinishRunnable() == null) {
                    if (isButtonLessActivity()) {
                        PushButton.this.activity.finish();
                    }
                } else {
                    mHandler.post(getOnAwakeFinishRunnable());
                }
            }
        }

        /**
         * Lets another activity show the last wake-up's dialog again; does nothing while no poster
         * is set.
         */
        public void showDialogForActivity(Activity activity) {
            if (dialogPoster != null) {
                this.dialogPoster.showDialog(activity);
            }
        }
    }

    /**
     * Holds the new row's URI and the summary message, collects rating and note from the dialog,
     * and writes them back.
     */
    private class AwakeDialogPoster implements Runnable {
        private Uri entry;
        private String message;
        private int rating;
        private String text;

        public AwakeDialogPoster(Uri uri, String msg) {
            this.entry = uri;
            this.message = msg;
            // -1 and null mark rating and note as untouched, so update can skip the provider call.
            this.rating = -1;
            this.text = null;
        }

        /**
         * Writes only the changed columns; with neither changed no update runs. Example: rating 4
         * and no typing puts only rating, keeping the note from newEntry.
         */
        private void update() {
            if (this.rating != -1 || this.text != null) {
                ContentValues values = new ContentValues();
                if (this.rating != -1) {
                    values.put("rating", this.rating);
                }
                if (this.text != null) {
                    values.put("note", this.text);
                }
                PushButton.this.activity.getContentResolver().update(entry, values, null, null);
            }
        }

        /**
         * Fallback order: refresh the button activity, else finish when no finish runnable is set,
         * else post the runnable.
         */
        private void actionPositive() {
            update();
            if(hasPushButtonEnabledActivity()){
                pushButtonEnabledActivity.refreshContent();
            } else if (getOnAwakeFinishRunnable() == null) {
                if (PushButton.this.activity != null) {
                    PushButton.this.activity.finish();
                }
            } else {
                mHandler.post(getOnAwakeFinishRunnable());
            }
        }

        public void showDialog(Activity context) {
            View v;
            try {
                // Inflation failure is logged and no dialog is shown, leaving the activity open.
                v = View.inflate(context, R.layout.wakeup_dialog, null);
            } catch (Exception e) {
                CrashUtils.logException("Failed to create dialog", e);
                return;
            }
            RatingBar bar = (RatingBar) v.findViewById(R.id.ratingbar);


            bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {


                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // The cast drops half stars, so 3.5 is stored as 3.
                    AwakeDialogPoster.this.rating = (int) rating;
                }
            });

            EditText tBox = (EditText) v.findViewById(R.id.notes);
            tBox.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    // Keeps the whole current text, so emptying the box saves an empty note rather
                    // than none.
                    AwakeDialogPoster.this.text = s.toString();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

            });


            AlertDialog.Builder adialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.wakeup_dialog_title)
                    .setView(v)
                    .setMessage(this.message)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        // Cancelling saves just like the positive button.
                        public void onCancel(DialogInterface dialog) {
                            actionPositive();
                            try {
                                dialog.dismiss();
                            } catch (Exception ignored) {
                            }
                        }
                    })
                    .setPositiveButton(R.string.wakeup_dialog_button_confirm,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    actionPositive();
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception ignored) {
                                    }
                                }
                            })
                    .setNeutralButton(R.string.wakeup_dialog_button_edit,
                            new DialogInterface.OnClickListener() {

                                // Saves the current values first, so the editor opens on the
                                // updated row.
                                public void onClick(DialogInterface dialog, int which) {
                                    update();
                                    context.startActivity(new Intent(Intent.ACTION_EDIT, entry));
                                    if (getOnAwakeFinishRunnable() == null) {
                                        if (isButtonLessActivity() && context != null) {
                                            context.finish();
                                        }

                                    } else {
                                        mHandler.post(getOnAwakeFinishRunnable());
                                    }
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
            // For button-less activities this second setNeutralButton replaces the edit button
            // above with one that opens the main activity, and edit moves to the negative button.
            if (isButtonLessActivity()) {
                adialog.setNeutralButton(R.string.button_open_main_sleepbot, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        update();
                        context.startActivity(new Intent(context, MainFragmentActivity.class));
                        if (getOnAwakeFinishRunnable() == null) {
                            if (context != null) {
                                context.finish();
                            }
                        } else {
                            mHandler.post(getOnAwakeFinishRunnable());
                        }
                        try {
                            dialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                })
                        .setNegativeButton(R.string.wakeup_dialog_button_edit, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                update();
                                context.startActivity(new Intent(Intent.ACTION_EDIT, entry));
                                if (getOnAwakeFinishRunnable() == null) {
                                    if (isButtonLessActivity() && context != null) {
                                        context.finish();
                                    }

                                } else {
                                    mHandler.post(getOnAwakeFinishRunnable());
                                }
                                try {
                                    dialog.dismiss();
                                } catch (Exception ignored) {
                                }
                            }
                        });
            }

            // showing may fail; fall back to refreshing or closing the activity.
            try {
                adialog.show();
                // The builder goes to the activity only after show succeeds.
                if(hasPushButtonEnabledActivity()){
                    pushButtonEnabledActivity.setAlertBuilder(adialog);
                }
            } catch (Exception e) {
                // If show throws, nothing is saved; the button activity is refreshed, or else the
                // activity is closed.
                CrashUtils.logException("Illegal Api Call.", e);
                try {
                    if(hasPushButtonEnabledActivity()){
                        pushButtonEnabledActivity.refreshContent();
                    } else {
                        context.finish();
                    }
                } catch (Exception enclosed) {
                    CrashUtils.logException("Illegal Api Call.", e);
                }
            }
        }

        /**
         * Posted through mHandler by AwakeWorker, so the dialog is built on the handler's thread
         * for the owning activity.
         */
        public void run() {

            showDialog(PushButton.this.activity);

        }


    }


}
