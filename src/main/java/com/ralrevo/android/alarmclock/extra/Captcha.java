package com.ralrevo.android.alarmclock.extra;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevo.android.alarmclock.ActivityAlarmNotification;
import com.quavoto.sleepbot.R;

import java.util.Random;

public class Captcha {

	/**
	 * This id is not used in this method, which builds and shows its dialog directly.
	 */
	static final int DIALOG_QUIZ_ID = 1;  // identifier for the quiz dialog
	static int firstNum;
	static int secondNum;

	public static void displayCaptcha(ActivityAlarmNotification context) {
		
		//pick the two random operands
		Random r = new Random();
		// Each operand is drawn from 0 to 49 inclusive, so their sum is at most 98.
		firstNum = r.nextInt(50);
		secondNum = r.nextInt(50);
		
		//dismiss the alarm
		context.dismissAlarm();
		
		
		// The dialog is built on the ringing activity, whose window it is shown over.
		//create the actual dialog
		Dialog dialog = new Dialog(context);

		//setup the dialog screen
		dialog.setContentView(R.layout.captcha_dialog);
		dialog.setTitle("Custom Dialog");

		TextView text = (TextView) dialog.findViewById(R.id.text);
		text.setText("This is where the equation will go");
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		image.setImageResource(R.drawable.alarmclock);

		//display the dialog
		dialog.show();

	}
}
