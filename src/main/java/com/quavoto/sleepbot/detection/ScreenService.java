/*
 * Watches screen on/off broadcasts and, whenever the screen goes off while auto punch is on,
 * schedules a wake-up alarm that launches SleepBot's punch-in activity once the idle limit plus
 * one minute has passed. Starting the service registers the nested receiver. The receiver calls
 * setPunchAlarm, which wraps the cached getPunchIntent intent and records the idle start in
 * Preferences. The service stops itself at start when auto punch mode is 0.
 */
package com.quavoto.sleepbot.detection;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.quavoto.sleepbot.models.Preferences;

import java.util.Calendar;

public class ScreenService extends Service{
    public static final String COMMAND_SERVICE = "service_mode";

    public static final String COMMAND_RECEIVER = "recevier_mode";
    
    private static final String TAG = "Screen Service";
    
    private ScreenReceiver screenOnOffReceiver;
    public static Intent punchintent;
    private static AlarmManager am;
    public ScreenService() {
        super();
        
    }
    
    public static void setPunchAlarm(Context context, int idleLimitMinutes){
    	
    	
    	Log.i(TAG, "Updating Alarm to (min+1)- " + idleLimitMinutes);
   	
    	Calendar cal = Calendar.getInstance();
    	// One minute past the limit, so an idle limit of 30 fires the alarm 31 minutes from now.
    	cal.add(Calendar.MINUTE, idleLimitMinutes + 1);
    	// Each call uses the same request code and the same cached intent, so the PendingIntent
    	// matches the previous one. AlarmManager.set then replaces the pending alarm instead of
    	// adding another, and each screen-off pushes the punch-in later.
    	PendingIntent sender = PendingIntent.getActivity(context, 199003171, getPunchIntent(), Intent.FLAG_ACTIVITY_NEW_TASK);
    	
    	if(am==null)
    		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	
    	am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
    	// Records when this idle period began, taken at about the same moment as the alarm's base
    	// time.
    	Preferences.setLastIdle(context, System.currentTimeMillis());
    	
    	
    }
    //intent that asks SleepBot to punch in automatically
    public static Intent getPunchIntent(){
    	// The intent is built once and reused, which keeps it identical across calls so
    	// PendingIntent lookups match.
    	if(punchintent == null)
    		punchintent = new Intent()
    				.setPackage("com.quavoto.sleepbot")
    				.setAction(Intent.ACTION_RUN)
    				.putExtra("api", 1.0)
    				.putExtra("dummy", "dummybugger")
    				.putExtra("isAuto", true)
    				.putExtra("Sleep", true)
    				.putExtra("Note", "auto")
    				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    				.putExtra("DialogFree", true);
    	return punchintent;
    }
    

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    @Override
    public void onDestroy() {
  	  unregisterReceiver(screenOnOffReceiver);
      super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	handleStart(intent);    }
    
    
    /**
     * Both start paths share handleStart. START_STICKY asks the system to recreate the service
     * after it is killed, so screen watching resumes.
     */
    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
    	handleStart(intent);
    	return START_STICKY;
    }
    
    public void handleStart(Intent intent){
      try {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOnOffReceiver = new ScreenReceiver();
        registerReceiver(screenOnOffReceiver, filter);
        
      // The receiver is registered before this check. stopSelf leads to onDestroy, which
      // unregisters it.
      if(Preferences.getAutoPunchMode(getApplicationContext()) == 0)
      //auto punch is off, no need to keep running
    	  stopSelf();
      } catch (Exception e) { }
    }
    

		
	  public final class ScreenReceiver extends BroadcastReceiver {
		protected Handler serviceHandler = new Handler();
		  
	  	@Override
	  	public void onReceive(Context context, Intent intent) {
	  		final int auto = Preferences.getAutoPunchMode(getApplicationContext());
	  		//only act while auto punch is on and the user is not punched in
	  		if(auto == 0 || Preferences.getSleepTime(getApplicationContext()) >0){
	  			Log.i(TAG, "No Action Needed. User is already punched-in.");
	  			return;
	  		}
	  		
	  		// Only screen-off acts. Screen-on leaves any scheduled alarm in place, so it still
	  		// fires unless a later screen-off reschedules it.
	  		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
	  			Log.i(TAG, "Screen turned off");
	  			setPunchAlarm(getApplicationContext(),Preferences.getIdleLimit(context));
	  		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
	  			Log.i(TAG, "Screen turned on. SleepBot does nothing.");
	  		} else {
	  			Log.i(TAG, "Got a weird intent");
	  		}
	  	}
	  
	}

}
