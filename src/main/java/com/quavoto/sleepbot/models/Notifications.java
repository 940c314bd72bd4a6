/*
 * Reads the shared punch notification id from a string resource once and caches the parsed int in
 * a static field.
 */
package com.quavoto.sleepbot.models;

import android.content.Context;

import com.quavoto.sleepbot.R;

public class Notifications {

    private static Integer punchid = null;

    public static int getPunchId(Context context){
        if(punchid==null)
            punchid = Integer.parseInt(context.getString(R.string.notification_id_punch));
        return punchid;
    }

}
