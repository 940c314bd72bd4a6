/*
 * Wraps one Facebook session for a host activity: the constructor restores the saved session and
 * subscribes to the shared login and logout events. Each posting method first checks the session
 * and prompts a login when it is not valid. Requests go through an async runner, and their
 * callbacks re-post onto the supplied Handler so that toasts and session events run on that
 * handler's thread. Login saves the session and logout clears it, and both update the Facebook
 * preference summary when the host is the advanced settings screen. The static helpers perform a
 * one-off share, optionally after a confirmation dialog.
 */
package com.quavoto.sleepbot.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseDialogListener;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;
import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.SettingAdvancedActivity;
import com.quavoto.sleepbot.helpers.utils.Utilities;

import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookUtil {

	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * These are the permissions requested at login: posting to the feed and a long-lived session.
	 */
	private static final String[] PERMISSIONS = new String[] { "publish_stream",
			"offline_access" };

	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	private Activity activity;
	/**
	 * Receives every request callback, so it should belong to the thread that may show toasts.
	 */
	private Handler mHandler;
	/**
	 * Used for toasts raised from callbacks, which can run after the activity's own state has
	 * changed.
	 */
	private Context applicationContext;

	public FacebookUtil(Activity activity, Handler mHandler) {
		this.activity = activity;
		this.applicationContext = activity.getApplicationContext();
		this.mHandler = mHandler;
		mFacebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);

		SessionStore.restore(mFacebook, activity);
		// mSessionListener is declared further down, but field initializers run before this
		// constructor body, so it is already set here.
		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
	}

	public boolean isLoggedIn() {
		return mFacebook.isSessionValid();
	}

	/**
	 * Returns true only for a valid session; otherwise it warns, starts login and returns false so
	 * the caller drops its action, which is not retried after login finishes.
	 */
	public boolean checkLoginBeforeHand() {
		boolean loggedIn = isLoggedIn();
		if (loggedIn)
			return true;
		Toast.makeText(activity,
				activity.getText(R.string.facebook_invalid_logged_in),
				Toast.LENGTH_LONG).show();
		login();
		return false;
	}

	public void doLink(String href, String title, String message) {
		if (!checkLoginBeforeHand())
			return;
		Bundle params = new Bundle();
		// Appends a hashtag after a blank line, so "Slept 8h" becomes "Slept 8h \n\n #SleepBot".
		params.putString("message", message + " \n\n #SleepBot");
		params.putString("name", title);
		params.putString("link", href);
		params.putString("app_id", mFacebook.getAppId());
		// The new Object() is the request state, which PostListener ignores.
		mAsyncRunner.request("me/feed", params, "POST", new PostListener(),
				new Object());
	}

	/**
	 * Builds the same feed post as doLink without a link, and the caller's listener decides what
	 * success looks like.
	 */
	public void doPost(String message,
			AsyncFacebookRunner.RequestListener requestListener) {
		if (!checkLoginBeforeHand())
			return;
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("app_id", mFacebook.getAppId());
		mAsyncRunner.request("me/feed", params, "POST", requestListener,
				new Object());
	}

	public void requestLinkPost(String href, String title) {
		if (!checkLoginBeforeHand())
			return;
		Bundle params = new Bundle();
		params.putString("name", title);
		params.putString("link", href);

		// The feed dialog lets the user edit and confirm the post, and on completion the new post
		// is fetched by its id so that PostListener can show the success toast.
		mFacebook.dialog(activity, "feed", params, new BaseDialogListener() {

			@Override
			public void onComplete(Bundle values) {
				final String postId = values.getString("post_id");
				// Without a post_id, nothing is fetched and no toast appears.
				if (postId != null) {
					mAsyncRunner.request(postId, new PostListener());
				}
			}
		});
	}

	public void logout() {
		if (mFacebook.isSessionValid()) {
			// Notifies logout listeners before the network logout begins.
			SessionEvents.onLogoutBegin();
			mAsyncRunner.logout(activity, new LogoutRequestListener());
		} else {
			Util.showAlert(activity, activity.getString(R.string.warning),
					activity.getString(R.string.facebook_havent_logged_in));
		}
	}

	public void login() {
		if (isLoggedIn()) {
			Util.showAlert(activity, activity.getString(R.string.warning),
					activity.getString(R.string.facebook_alredy_logged_in));
		} else {
			Log.i(Utilities.getTag(getClass()), "Facebook Login started");
			mFacebook.authorize(activity, PERMISSIONS, new LoginDialogListener());
		}

	}

	/**
	 * Only the end of a logout triggers any action here; the other three callbacks do nothing.
	 */
	private final class SessionListener implements SessionEvents.AuthListener,
			SessionEvents.LogoutListener {

		public void onAuthSucceed() {
		}

		public void onAuthFail(String error) {
		}

		public void onLogoutBegin() {
		}

		public void onLogoutFinish() {
			// Clears the stored session so that a later SessionStore.restore finds no token.
			SessionStore.clear(activity);
			Log.i(Utilities.getTag(getClass()), "Facebook Logout finished");
			// Only the settings screen gets its summary updated; any other host gets just the log
			// line.
			if (activity instanceof SettingAdvancedActivity) {
				SettingAdvancedActivity mActivity = (SettingAdvancedActivity) activity;
				mActivity
						.getPreferenceScreen()
						.findPreference(
								mActivity.getString(R.string.pref_adv_facebook_title))
						.setSummary(
								mActivity
										.getString(R.string.facebook_havent_logged_in));
			}
		}
	}

	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			// Persists the new token so that later Facebook instances can restore it and start
			// logged in.
			SessionStore.save(mFacebook, activity);
			Log.i(Utilities.getTag(getClass()), "Facebook Login finished");
			if (activity instanceof SettingAdvancedActivity) {
				SettingAdvancedActivity mActivity = (SettingAdvancedActivity) activity;
				mActivity
						.getPreferenceScreen()
						.findPreference(
								mActivity.getString(R.string.pref_adv_facebook_title))
						.setSummary(
								mActivity.getString(R.string.facebook_alredy_logged_in));
				// This success toast appears only when the host is the settings screen.
				Toast.makeText(applicationContext,
						"Facebook :"+applicationContext.getString(R.string.success),
						Toast.LENGTH_SHORT).show();
			}
		}

		public void onFacebookError(FacebookError error) {
			Log.i(Utilities.getTag(getClass()), "Facebook Login error");
			Toast.makeText(applicationContext,
					"Facebook :"+ error, Toast.LENGTH_SHORT).show();
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			Log.i(Utilities.getTag(getClass()), "Facebook Login canceled.");
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			// A cancel is reported through the same error path, with fixed text.
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * Moves the logout-finished event off the request's background thread and onto the handler's
	 * thread.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	private class PostListener extends BaseRequestListener {
		public void onComplete(String response, final Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				public void run() {

					Toast.makeText(applicationContext,
							"Facebook :"
									+ applicationContext.getString(R.string.success),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private SessionListener mSessionListener = new SessionListener();

	/**
	 * A non-null report is shown in a dialog with Share and Cancel buttons; a null report shares
	 * at once, passing a null dialog that the click listener tolerates.
	 */
	public static void performFacebookShare(final Context context,
			final String msg, String report, final boolean runInBackground) {
		final DialogInterface.OnClickListener click = new ShareClickListener(
				context, msg, runInBackground);
		if (report != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.share).setMessage(report)
					.setPositiveButton(R.string.share, click)
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		} else
			click.onClick(null, 0);
	}

	/**
	 * Sends the request synchronously on the calling thread; I/O failures are only printed, and
	 * nothing tells the caller whether the post succeeded.
	 */
	public static void doShare(Facebook facebook, Bundle parameters,
			Context context) {
		try {
			facebook.request("me/feed", parameters, "POST");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

}
