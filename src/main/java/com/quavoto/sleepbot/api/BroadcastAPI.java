/*
 * Announces sleep and wake events to other apps by broadcast, only when the user allows
 * third-party integration; extras carry the event time and, for wake, a computed optimal time.
 */
package com.quavoto.sleepbot.api;

import android.content.Context;
import android.content.Intent;

import com.quavoto.sleepbot.models.Preferences;

public class BroadcastAPI {

	public static void sendActionBroadcast( Context ctx,boolean sleepActive , long actTime ) {
		if ( Preferences.get3rdPartyIntegrationPermission(ctx))
			ctx.sendBroadcast( new Intent( "com.quavoto.sleepbot." + ( sleepActive ? "SLEEP" : "AWAKE" ) )
				.putExtra( "time" , actTime )
				.putExtra( "optimal" , 
						sleepActive ? 0.0F : actTime + Preferences.getOptimalHour( ctx ) * 3.6E06F ) 
			);
	}
	
	public static void notifyWakeUp( Context ctx, long sleeptime, int hours ) {
		// Sends the AWAKE broadcast with the sleep time as its time extra.
		sendActionBroadcast( ctx , false , sleeptime );
	}
}
