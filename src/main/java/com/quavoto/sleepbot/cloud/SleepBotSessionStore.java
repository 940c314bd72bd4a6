/*
 * Persists the cloud session in one private SharedPreferences file. save writes the access token
 * and numeric id, restore copies them into a BasicSleepBotCloud, and the getters read single
 * values back. A session counts as valid only while a token is stored. clear wipes the whole file,
 * the device hash included, which ends the session. The device hash shares the file but is written
 * separately through setDeviceHash.
 */
package com.quavoto.sleepbot.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SleepBotSessionStore {

  public static final String KEY = "sleepbot_session";
  public static final String TOKEN = "sleepbot_access_token";
  public static final String HASH = "sleepbot_device_hash";
  public static final String EXPIRES = "sleepbot_expires";
  private static final String ID = "sleepbot_id";

  /**
   * Commits synchronously and returns whether the write reached storage; keys other than the token
   * and id are left as they were.
   */
  public static boolean save(final String token, final int id,
      final Context context) {
    Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE)
        .edit();
    editor.putString(TOKEN, token);
    editor.putInt(ID, id);
    return editor.commit();
  }

  private static SharedPreferences getSavedSession(final Context context) {
    return context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
  }

  /**
   * Missing values restore as a null token and id 0; the returned flag tells the caller whether a
   * token was found.
   */
  public static boolean restore(final BasicSleepBotCloud cloud,
      final Context context) {
    final SharedPreferences savedSession = getSavedSession(context);
    cloud.setAccessToken(savedSession.getString(TOKEN, null));
    cloud.setID(savedSession.getInt(ID, 0));
    return isSessionValid(context);
  }

  public static boolean isSessionValid(final Context context) {
    return getSavedSession(context).getString(TOKEN, null) != null;
  }

  public static int getCurrentID(final Context context) {
    final SharedPreferences savedSession = getSavedSession(context);
    return savedSession.getInt(ID, 0);
  }

  /**
   * Unlike isSessionValid, a missing token comes back here as an empty string rather than null.
   */
  public static String getCurrentToken(final Context context) {
    final SharedPreferences savedSession = getSavedSession(context);
    return savedSession.getString(TOKEN, "");
  }

  public static void clear(final Context context) {
    final Editor editor = getSavedSession(context).edit();
    editor.clear();
    editor.commit();
  }

  public static String getDeviceHash(final Context context) {
    final SharedPreferences savedSession = getSavedSession(context);
    return savedSession.getString(HASH, null);
  }

  public static void setDeviceHash(final Context context, final String udid) {
    Editor editor = getSavedSession(context).edit();
    editor.putString(HASH, udid);
    editor.commit();
  }
}
