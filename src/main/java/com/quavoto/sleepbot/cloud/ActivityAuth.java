package com.quavoto.sleepbot.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavoto.sleepbot.R;
import com.quavoto.sleepbot.activities.BaseSimpleActivity;
import com.quavoto.sleepbot.backup.DataManager;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.models.Toaster;
import com.quavoto.sleepbot.utils.AppUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles signup and login via web services. Offers an automatic restore of backed up data.
 *
 */
public class ActivityAuth extends BaseSimpleActivity implements ProgressDialogDismissRunnable.ProgressDialogShower {
	private EditText emailView;
	private EditText passwordView;

	public static final int METHOD_LOGIN=0, METHOD_REGISTER=1, METHOD_FORGET_PASSWORD = 2, METHOD_SYNC = 3, METHOD_OAUTH = 4;
	public static final int RESULT_GOOD = 213512;
	public static final String EXTRA_START_MODE = "extra_start_mode";
	/**
	 * Login mode in which user is logging in or registering normally
	 */
	public static final int MODE_NORMAL = 0;
	/**
	 * Login mode in which account has already been created. Only requires
	 * user to update password
	 */
	public static final int MODE_UPDATE_PASSWORD = 1;
	/*
	 * Starts at normal mode. May start at
	 *  MODE_UPDATE_PASSWORD if account was created but
	 *	user failed to update password.
	 */
	private int start_mode;

	private Button regButton, loginButton;
	private boolean isGood;
	private TextView title;
	private ProgressDialog pd;
	/**
	 * Listens for a response from the account thread the indicates
	 * whether the authentication worked. Dismisses the
	 * progress indicator gracefully and notifies the user
	 * if there was an error.
	 *
	 */

	public class AuthCompleteListener implements DialogInterface.OnDismissListener {
		protected Thread thread;
		protected Activity context;

		public AuthCompleteListener(Activity activity) {
			context = activity;
		}

		public boolean result;
		/**
		 * Fields are written by the worker thread running the login or register request and read
		 * in onDismiss; result decides whether the activity finishes with RESULT_GOOD or shows
		 * error.
		 */
		public String error = "", token, extraMessage, id, status;

		public void onDismiss(DialogInterface dialog) {
			if (result) {
				isGood = true;
				context.finish();
			} else {
				AppUtils.showConfirmDialog(context,
						R.string.login_failed,
						context.getString(R.string.login_failed)+" ("+error+")");
			}
			// The request thread may still be running if the dialog is dismissed some other way;
			// interrupting it keeps a late result from acting on a finished activity.
			if(thread!=null&&thread.isAlive())thread.interrupt();
			try{dialog.dismiss();}catch(Exception e){}
		}
	}

	private AuthCompleteListener ls;
	
	private final Handler mHandler = new Handler();
	private final Runnable progressDialogDismissRunnable = new ProgressDialogDismissRunnable(this);
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_login);
		isGood = false;
		emailView = (EditText) findViewById(R.id.email);
		emailView.setText(Preferences.getUserEmail(this));
		passwordView = (EditText) findViewById(R.id.password);
		title = (TextView) findViewById(R.id.textView1);
		regButton = (Button) findViewById(R.id.register_button);
		loginButton = (Button) findViewById(R.id.login_button);
		oauthGoogleView = (TextView) findViewById(R.id.oauth_google);
		title.setText(R.string.login);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Without extras start_mode stays at its default of 0, which is MODE_NORMAL.
			start_mode = extras.getInt(EXTRA_START_MODE, MODE_NORMAL);
		}
		if (start_mode == MODE_NORMAL) {
			AppUtils.showConfirmDialog(this,
					getString(R.string.restore_auto_dialog_title),
					getString(R.string.restore_auto_dialog_content),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Map<String, String> specs = new HashMap<String, String>();
							// The backup request is built as string pairs; "mode" 1 writes every entry
							// and "auto" names the file as the automatic backup that Settings restores.
							specs.put(DataManager.FILE, Calendar.getInstance().toString());
							// backup mode
							specs.put(DataManager.MODE, String.valueOf(DataManager.MODE_BACKUP_ALL));
							specs.put(DataManager.AUTO, String.valueOf(true));
							new Thread(
									new DataManager(ActivityAuth.this, specs, mHandler,
											progressDialogDismissRunnable, ActivityAuth.this)).start();
							// The dialog is assigned after the thread starts;
							// progressDialogDismissRunnable reads pd through getProgressDialog, so
							// it must be set before the worker posts completion.
							pd = ProgressDialog.show(ActivityAuth.this,
									getString(R.string.backup_progress_title),
									getString(R.string.please_wait));
							try{dialog.dismiss();}catch(Exception e){}
						}
					},
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try{dialog.dismiss();}catch(Exception e){}
						}
					});
		}
		
		
		
		//Google
		if (AppUtils.hasAccountManager(this)) {
			accountManager = AccountManager.get(this);
			accounts = accountManager.getAccountsByType("com.google");
		}

		/*
		 * Only updating the password: hide the register button and
		 * offer only the Google account matching the stored email.
		 */
		if (start_mode == MODE_UPDATE_PASSWORD) {
			emailView.setEnabled(false);
			ViewGroup.LayoutParams p = loginButton.getLayoutParams();
			// The login button takes over the register button's width so the row stays filled once
			// register is hidden.
			p.width += regButton.getLayoutParams().width;
			loginButton.setLayoutParams(p);
			regButton.setVisibility(View.GONE);
			oauthGoogleView.setText(R.string.login_google);
			Account found = null;
			if (accounts != null) {
				for (Account account : accounts) {
					if (emailView.getText().toString().equals(account.name)) {
						found = account;
						break;
					}
				}
				// If the stored email matches no device account, accounts becomes null and the
				// Google option is hidden below, so a different Google account cannot replace the
				// existing one.
				if (found == null) {
					accounts = null;
				} else {
					accounts = new Account[] { found };
				}
			}
		}
		if(accounts == null || accounts.length == 0) {
			oauthGoogleView.setVisibility(View.GONE);
		}
	}
	private TextView oauthGoogleView;
	private Account[] accounts;
	
	public void oauth_google(View v) {
		// Only reachable when the Google view is visible, which onCreate allows only when accounts
		// is non-null and non-empty; with one account it is used without a chooser.
		if(accounts.length > 1) {
		  CharSequence[] ac = new CharSequence[accounts.length];
		  for(int i = 0; i < accounts.length; i++)
		  {
		    ac[i] = accounts[i].name;
		  }
		  new AlertDialog.Builder(this)
		      .setTitle("Choose an account")
		      .setItems(ac, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int item) {
		          if(accounts[item] == null) {
		          	Toast.makeText(getApplicationContext(), ActivityAuth.this.getString(R.string.error_token_null), Toast.LENGTH_LONG).show();
		          } else {
								pd = new ProgressDialog(ActivityAuth.this);
								pd.setTitle(getString(R.string.login_dialog_title));
								pd.setMessage(getString(R.string.login_dialog_message));	
								// getToken is called before ls is attached to pd, but the token
								// callback is asynchronous, so the listener is in place before any
								// result can arrive.
								getToken(accounts[item]);
								ls = new AuthCompleteListener(ActivityAuth.this);
								pd.setOnDismissListener(ls);
								pd.show();
		          }
		        }
		    }).show();
		} else {
			getToken(accounts[0]);
		}
	}
	 private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {
		 
		 public void run(AccountManagerFuture<Bundle> result) {
			 Bundle bundle;
			 try {
				 bundle = result.getResult();
				 // A KEY_INTENT means the account needs user consent; once it is granted,
				 // onActivityResult retries getToken with the same chosen account.
				 Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
				 if(intent != null) {
					 // User input required
					 startActivityForResult(intent, GetAuthTokenCallback.START_KEY);
				 } else {
					 String token = bundle.getString(AccountManager.KEY_AUTHTOKEN); 
					 String authAccount = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
					 
					 oauth_google_remote(token, authAccount);
				 }
			 } catch (Exception e) {
				 if (pd != null && pd.isShowing()) {
					 // The progress dialog's listener shows the failure as the dialog closes.
					 ls.error = "Could not verify account with Google";
					 pd.dismiss();
				 } else
					AppUtils.showConfirmDialog(ActivityAuth.this,
							R.string.login_failed,
							ActivityAuth.this.getString(R.string.login_failed)+" (Could not verify account with Google)");
			 }
		 }
		 /**
		  * Request code for the consent screen, matched in onActivityResult.
		  */
		 public static final int START_KEY = 24334;
	 }
	 private static final String AUTH_TOKEN_TYPE = "oauth2:" + "https://www.googleapis.com/auth/userinfo.email" + " https://www.googleapis.com/auth/userinfo.profile";
	 private Account chosen;
	 private AccountManager accountManager;
	 @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void getToken(Account account) {
		chosen = account;
	 	// Fetched again here because accountManager is only set in onCreate when the device has an
	 	// account manager.
	 	accountManager = AccountManager.get(this);
		if (accountManager == null)
			return;
		try {
			Toaster.showLongToast(this.getApplicationContext(), R.string.talking_to_google);
			// The Activity-less overload with notifyAuthFailure is used below API 14; on newer
			// systems the Bundle-options overload is called with no options.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				accountManager.getAuthToken(
					account, 
					AUTH_TOKEN_TYPE, 
					null, 
					true, 
					new GetAuthTokenCallback(), 
					null);
			} else {
				accountManager.getAuthToken(
					account, 
					AUTH_TOKEN_TYPE, 
					false, 
					new GetAuthTokenCallback(), 
					null);
			}
		} catch (Exception e) {
		}
	}
	
	public void finish() {
		// Callers see anything but RESULT_GOOD as failure.
		setResult(isGood ? RESULT_GOOD : RESULT_CANCELED);
		super.finish();
	}

	/**
	 * Checks that the email address looks valid.
	 * 
	 * @param email
	 *            The email address
	 * @param pass
	 *            The password
	 * @return An error string that is empty if there was no problem
	 */
	public String validate(String email, String pass) {
		String error = "";
		int el = email.length();

		if (el < 6 || el >= 60 || email.indexOf('@') == -1 || email.indexOf('@') > email.lastIndexOf('.'))
			error = error + "Invalid email address; ";
		// pass is not checked here; register adds its own password length rule.
		return error;
	}

	/**
	 * Determines if there is Internet access and notifies the user if there is none.
	 * 
	 * @param wifiOnly
	 *            To restrict to only wifi
	 * @return Whether network access was sufficient
	 */
	private boolean checkNetwork(boolean wifiOnly) {
		boolean hasAccess = AppUtils.hasNetworkAccess(this, wifiOnly);
		if (!hasAccess) {
			Toast.makeText(this, R.string.network_access_required,
					Toast.LENGTH_SHORT).show();
		}
		return hasAccess;
	}
	
	private void oauth_google_remote(String token, String email) {
		if (checkNetwork(false)) {
			login(email, token, "", "google");
			// The token is invalidated right after handing it to the login thread so the next
			// Google login requests a fresh one instead of a cached, possibly expired token.
			accountManager.invalidateAuthToken("com.google", token);
		}
	}
	
	public void login(View v) {
		if (checkNetwork(false)) {
			title.setText(R.string.login);
			String email = emailView.getText().toString();
			String password = passwordView.getText().toString();
			if (email.length() == 0 || password.length() == 0)
				return;
			String error = this.validate(email, password);
			// Typing "demo"/"dev" replaces the credentials with the demo account and clears any
			// validation error, since "demo" alone is not a valid email.
			if (email.equals("demo") && password.equals("dev")) {
				email = "demo@service-host.example"; password = "demo"; error = "";
			}
			login(email, password, error, null);
		}
	}

	/**
	 * Logs the user in
	 */
	private void login(final String email, final String passOrToken, String error, String service) {
		if (error.equals("")) {
			// An already visible dialog, as from the Google chooser, is reused so ls stays the
			// listener of the dialog that is showing.
			if (pd == null || !pd.isShowing()) {
				pd = new ProgressDialog(this);
				pd.setTitle(getString(R.string.login_dialog_title));
				pd.setMessage(getString(R.string.login_dialog_message));	
				/*
				 * Resets the listener that handles the login result when the dialog is dismissed.
				 */
				ls = new AuthCompleteListener(this);
				pd.setOnDismissListener(ls);
				pd.show();
			}
			
			SleepBotAccount cloud = new SleepBotAccount(this, mHandler, METHOD_LOGIN, ls, progressDialogDismissRunnable);
			cloud.setData(new String[] { email, passOrToken, service });
			Preferences.setEmail(email, this);
			// The thread is kept on the listener so onDismiss can interrupt it.
			ls.thread = new Thread(cloud);
			ls.thread.start();
		} else {
			AppUtils.showErrorDialog(this, error);
		}
	}

	/**
	 * Creates a user account in the server
	 */
	public void register(View v) {
		if (checkNetwork(false)) {
			title.setText(R.string.register);
			regButton.setText(R.string.create);
			
			final String email = emailView.getText().toString();
			final String password = passwordView.getText().toString();
			
			if (email.length() == 0 || password.length() == 0)
				return;
			
			String error = this.validate(email, password);
			// Passwords shorter than 6 characters are refused on register only, not on login.
			if (password.length() < 6)
				error = error + this.getString(R.string.register_weak_password);
			if (error.equals("")) {
				try{
					new AlertDialog.Builder(this)
					.setTitle(R.string.confirm)
					.setMessage(getString(R.string.confirm_email)+" "+email)
					.setNegativeButton(R.string.change_email, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,	int which) {
							try{dialog.dismiss();}catch(Exception e){}
						}
					})
					.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog,	int which) {
							pd = new ProgressDialog(ActivityAuth.this);
							pd.setTitle(getString(R.string.register));
							pd.setMessage(getString(R.string.login_dialog_message));	
							ls = new AuthCompleteListener(ActivityAuth.this);
							pd.setOnDismissListener(ls);
							pd.show();

							SleepBotAccount cloud = new SleepBotAccount(ActivityAuth.this, mHandler, METHOD_REGISTER, ls, progressDialogDismissRunnable);
							cloud.setData(new String[] { email, password });
							Preferences.setEmail(email, ActivityAuth.this);
							ls.thread = new Thread(cloud);
							ls.thread.start();
							try{dialog.dismiss();}catch(Exception e){}
						}
					})
					.show();
				}catch(Exception e){e.printStackTrace();}
			} else {
				AppUtils.showErrorDialog(this, error);
			}
		}
	}

	public void forgetPassword() {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
    // Only a granted consent asks for the token again; a cancelled one ends the Google login.
    if(requestCode == GetAuthTokenCallback.START_KEY && resultCode == RESULT_OK) {
    	getToken(chosen);
	    }
	}

	public ProgressDialog getProgressDialog() {
		return pd;
	}
}
