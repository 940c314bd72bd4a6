package com.quavoto.sleepbot.cloud;

import android.app.ProgressDialog;

/**
 * Dismisses the progress dialog of its shower, which hands control to the dialog's dismiss
 * listener.
 */
public class ProgressDialogDismissRunnable implements Runnable {
	public interface ProgressDialogShower {
		ProgressDialog getProgressDialog();
	}

	private final ProgressDialogShower shower;

	public ProgressDialogDismissRunnable(ProgressDialogShower shower) {
		this.shower = shower;
	}

	/**
	 * Does nothing when there is no dialog or it is already hidden, so running it twice is
	 * harmless.
	 */
	public void run() {
		ProgressDialog pd = shower.getProgressDialog();
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}
}
