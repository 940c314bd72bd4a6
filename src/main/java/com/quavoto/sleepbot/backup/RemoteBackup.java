/*
 * Turns sleep records from the hours content provider, with their movement and voice extras, into
 * JSON for a remote sync, and writes synced records back into the provider. stream drives a
 * Jackson generator. It writes the session and device fields, queries rows modified since the last
 * sync time, lists the cursor's column names, and then hands the cursor to getStreamSyncEntries,
 * which calls streamExtrasForSyncEntry for each row. getSyncEntries and addExtrasForSyncEntry
 * build the same row shape as org.json values instead. restoreFromSync and restoreOneFromSync go
 * the other way: they insert or update rows matched by creation time and restore extras through
 * restoreMovementExtra and SoundRecord.
 */
package com.quavoto.sleepbot.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.android.c2dm.C2DMessaging;
import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.cloud.SleepBotSessionStore;
import com.quavoto.sleepbot.cloud.Uploader;
import com.quavoto.sleepbot.db.AccelRecord;
import com.quavoto.sleepbot.db.DBHelper;
import com.quavoto.sleepbot.db.DatabaseHelper;
import com.quavoto.sleepbot.db.HoursProvider;
import com.quavoto.sleepbot.db.SoundRecord;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.SLog;
import com.quavoto.sleepbot.widget.SleepBotWidget;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so every method works only from its arguments, and the instance methods and
 * static helpers can be called in any order.
 */
public class RemoteBackup 
{
    /**
     * Writes one complete JSON object to g and closes g in every case, including after an error.
     * JSON and I/O failures are printed, not thrown, so the caller gets no sign of whether the
     * output finished.
     */
    public void stream(Context context, JsonGenerator g, String session, String token, int smodeid,
                       boolean keep_local, boolean only_new, DatabaseOpener db_helper)
    {
        try {
            g.writeStartObject();
            g.writeStringField("id", session);
            g.writeStringField("token", token);
            g.writeObjectFieldStart("data");
            g.writeStringField("platform", "android");
            g.writeStringField("category", "sleep");
            // The stored sync time is in milliseconds, since the query below compares it with
            // modifiedDate, but the payload carries whole seconds: 5000123 becomes 5000.
            g.writeNumberField("last_sync", Preferences.getLastSyncTime(context) / 1000);
            g.writeStringField("device_model", Build.MODEL);
            // Concatenating with an empty string turns a null registration id into the text null,
            // so the string field is always written.
            g.writeStringField("device_pcode", C2DMessaging.getRegistrationId(context) + "");
            g.writeNumberField("softwareBuildTime", 1369804000000L);
            g.writeStringField("softwareVersion", "b62: 3-2-1");
            g.writeNumberField("dbVersion", DBHelper.DATABASE_VERSION);
            g.writeStringField("systemCharset", Charset.defaultCharset().toString());
            g.writeNumberField("categoryStart", Preferences.getSleepTime(context) / 1000);
            g.writeBooleanField("simple_sync", only_new);
            // Same null-to-text treatment as device_pcode, for a hash that getUdid may fail to
            // produce.
            g.writeStringField("device_hash", getUdid(context) + "");
            // Index 0 of softwareMode serves as the field name and smodeid picks the value, so
            // smodeid must be a valid index into that array.
            g.writeStringField(DataManager.softwareMode[0], DataManager.softwareMode[smodeid]);
            g.writeObjectFieldStart("softwareSettings");
            // The softwareSettings object is always written and stays empty unless the mode is
            // local.
            if (smodeid == DataManager.SOFTWARE_MODE_LOCAL)
                DataManager.getStreamingSettings(g, context);
            g.writeEndObject();
            // Same stored value as last_sync, kept in milliseconds for the query.
            long stime = Preferences.getLastSyncTime(context);
            SLog.d("Last Sync Time: {}", stime);
            // Selects the rows whose modifiedDate is at or after the last sync time.
            Cursor cur = context.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, "GET_ALLmodifiedDate>="+ stime, null, null);
            SLog.d("Num Enteries: {}", cur.getCount());
            String[] names = cur.getColumnNames();
            // The column names go out once as extra_names, in cursor order, and
            // getStreamSyncEntries uses the same array to name each entry's fields.
            getExtrasNames(g, context, names);
            g.writeArrayFieldStart("hourEntries");
            // Consumes and closes the cursor.
            getStreamSyncEntries(g, context, db_helper, cur, names);
            g.writeEndArray();
            // Closes data and then the outer object opened at the start.
            g.writeEndObject();
            g.writeEndObject();
        } catch (JsonGenerationException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        finally {
            try {
                g.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the cursor's column names, in cursor order, as a JSON string array under extra_names.
     */
    private static void getExtrasNames(JsonGenerator g, Context context, String[] names) throws JsonGenerationException, IOException {
        final int l = names.length;
        g.writeArrayFieldStart("extra_names");
        for (int i = 0; i < l; i++) {
            g.writeString(names[i]);
        }
        g.writeEndArray();
    }

    /**
     * Writes one JSON object per cursor row into an array the caller has opened, then closes the
     * cursor. A failure in one column is logged and that column is left out. A failure elsewhere
     * in the row is logged, makes the result false, and still closes the row's object.
     */
    protected boolean getStreamSyncEntries(JsonGenerator g, Context context, DatabaseOpener db_helper, Cursor cur, String[] names) throws JsonGenerationException, IOException
    {
        final int l = names.length;
        boolean all_good = true;
        SimpleDateFormat mysql = new SimpleDateFormat(DataManager.FORMAT_MYSQL,Locale.US);
        // Date columns are formatted in GMT, whatever the device time zone.
        mysql.setTimeZone(new SimpleTimeZone(0, "GMT"));
        // One Uploader is shared by the voice extras of every row.
        final Uploader uploader = new Uploader(context);
        if (cur.moveToFirst()) 
        {
            do 
            {
                g.writeStartObject();
                try
                {
                    // Columns 1 and 2 hold the sleep and awake times in milliseconds. Awake is
                    // widened by one minute, so 3600000 becomes 3660000, for the reason noted in
                    // streamExtrasForSyncEntry.
                    final long sleep = cur.getLong(1);
                    final long awake = cur.getLong(2) + DateUtils.MINUTE_IN_MILLIS;

                    for(int i=0;i<l;i++)
                    {
                        try 
                        {
                            // Column 11 is copied as is under the key extras, not under its own
                            // column name.
                            if (i == 11)
                            {
                                g.writeStringField("extras", cur.getString(i));
                                continue;
                            }
                            String value = cur.getString(i);

                            final int n = names[i].length();
                            // Leaves out column 15 and every column whose name is longer than four
                            // characters and starts with unit. A name that is exactly unit is
                            // still written.
                            if (!((n > 4) && (names[i].substring(0,4).equals("unit"))) && (i != 15)) {
                                // Columns 1, 2, 5 and 6 hold millisecond timestamps. A null value
                                // is treated as 0, so it is sent as the epoch start.
                                if ((i==6)||(i==5)||(i==1)||(i==2)) // date-time fields
                                    g.writeStringField(names[i], mysql.format(new Date(Long.parseLong(value==null ? "0": value))));
                                else
                                    g.writeStringField(names[i], (value == null) ? "" : value);
                            }
                        } catch(Exception ex) {
                            SLog.e("Something has went wrong.", ex);
                        }
                    }
                    final long token = cur.getLong(15); //this is the punch token of the record
                    // After the column loop, the row's movement and voice extras follow as an
                    // array.
                    g.writeFieldName("extras");
                    // local is false because this is a remote sync. The window runs from sleep to
                    // the widened awake.
                    streamExtrasForSyncEntry(uploader, token, sleep, awake, db_helper, false, g);
                } catch(Exception ex) {
                    all_good = false;
                    SLog.e("Something has went wrong.", ex);
                }
                g.writeEndObject();
            } while (cur.moveToNext());
        }
        cur.close();
        return all_good;
    }

    /**
     * Builds the same row objects as getStreamSyncEntries, but as org.json values: each row is
     * appended to entries and extra_names is set on output. It runs its own query for rows
     * modified since the last sync and closes the cursor. The result is false if any row failed
     * and was therefore left out.
     */
    protected static boolean getSyncEntries(JSONArray entries, Context context, JSONObject output, DatabaseOpener db_helper)
    {
        long stime = Preferences.getLastSyncTime(context);
        SLog.d("Last Sync Time: {}", stime);
        Cursor cur = context.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION, "GET_ALLmodifiedDate>="+ stime, null, null);
        String[] names = cur.getColumnNames();
        JSONArray column_names = new JSONArray();
        final int l = names.length;
        SLog.d("Num Enteries: {}", cur.getCount());
        for(int i=0;i<l;i++) {
            try {
                // A JSONException from an indexed put is ignored, so a failing name is simply
                // absent.
                column_names.put(i, names[i]);
            } catch (JSONException e) {
            }
        }
        try {
            output.put("extra_names", column_names);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        boolean all_good = true;
        SimpleDateFormat mysql = new SimpleDateFormat(DataManager.FORMAT_MYSQL, Locale.US);
        mysql.setTimeZone(new SimpleTimeZone(0, "GMT"));
        final Uploader uploader = new Uploader(context);
        if (cur.moveToFirst()) 
        {
            do 
            {
                try {
                    JSONObject entry = new JSONObject();
                    final long sleep = cur.getLong(1);
                    final long awake = cur.getLong(2) + DateUtils.MINUTE_IN_MILLIS;

                    for(int i=0;i<l;i++)
                    {
                        try 
                        {
                            if (i == 11)
                            {
                                entry.put("extras", cur.getString(i));
                                continue;
                            }
                            String value = cur.getString(i);

                            final int n = names[i].length();
                            if (!((n > 4) && (names[i].substring(0,4).equals("unit"))) && (i != 15)) {
                                if ((i==6)||(i==5)||(i==1)||(i==2)) // date-time fields
                                    entry.put(names[i], mysql.format(new Date(Long.parseLong(value==null ? "0": value))));
                                else
                                    entry.put(names[i], (value == null) ? "" : value);
                            }
                        } catch(Exception ex) {
                            SLog.e("Something has went wrong.", ex);
                        }
                    }
                    final long token = cur.getLong(15); //this is the punch token of the record
                    JSONArray extra_data = addExtrasForSyncEntry(uploader, token, sleep, awake, db_helper, false);
                    // JSONObject.put replaces the column-11 string set in the loop, so extras
                    // holds the array when the record has extras and keeps the raw column value
                    // when it has none.
                    if (extra_data != null) entry.put("extras", extra_data);
                    // The entry is appended only after all of its parts succeeded.
                    entries.put(entry);

                } catch(Exception ex) {
                    all_good = false;
                    SLog.e("Something has went wrong.", ex);
                }	

            } while (cur.moveToNext());
        }
        cur.close();
        return all_good;
    }

    /**
     * Writes a JSON array with up to two objects, movement first and then voice. Unlike
     * addExtrasForSyncEntry, it writes an empty array when neither exists, and it lets exceptions
     * reach the caller.
     */
    public static void streamExtrasForSyncEntry(Uploader uploader, Long token,
                                                long sleep, long awake, DatabaseOpener db_helper, boolean local,
                                                JsonGenerator g) throws JsonGenerationException, IOException, JSONException{
        //Note, I use awake+1min to just make sure I capture any samples at exactly the times
        //that are used as limits.  This is a probably unnecessary effort at caution.

        //note, local==true means local cluster backup. local==false means remote sync.
        g.writeStartArray();
        // Movement samples are read between sleep and the already widened awake.
        AccelRecord movement = db_helper.getDatabaseHelper().getAccelRecord(token, sleep, awake);
        if (movement != null) {
            g.writeStartObject();
            g.writeStringField("category", "movement");
            g.writeFieldName("value");
            movement.toJSONObject(g);
            g.writeEndObject();
        }
        // Voice records get two more minutes past awake, so with 3660000 passed in, sound up to
        // 3780000 is included.
        List<SoundRecord> soundRecords = db_helper.getDatabaseHelper().getSoundRecords(token, sleep, awake + 120000L);
        if ((soundRecords != null) && (soundRecords.size() > 0))
        {
            g.writeStartObject();
            g.writeStringField("category", "voice");
            // SoundRecord writes the rest of the voice object itself on this same generator.
            SoundRecord.ListToJSON(soundRecords, uploader, db_helper.getDatabaseHelper(), local, g);
            g.writeEndObject();
        }
        g.writeEndArray();
    }

    /**
     * Returns the same extras as streamExtrasForSyncEntry as a JSONArray whose value entries are
     * JSON text strings, or null when there are none. Any exception is logged, and whatever was
     * collected before it is still returned.
     */
    public static JSONArray addExtrasForSyncEntry(Uploader uploader, Long token,
                                                  long sleep, long awake, DatabaseOpener db_helper, boolean local) {
        //Note, I use awake+1min to just make sure I capture any samples at exactly the times
        //that are used as limits.  This is a probably unnecessary effort at caution.

        //note, local==true means local cluster backup. local==false means remote sync.
        JSONArray extras = new JSONArray();
        try {
            AccelRecord movement = db_helper.getDatabaseHelper().getAccelRecord(token, sleep, awake);
            if (movement != null)
            {
                JSONObject extra = new JSONObject();
                extra.put("category", "movement");
                // value is stored as a string of JSON text, not as a nested object.
                extra.put("value", movement.toJSONObject().toString());
                extras.put(extra);
                // release is called only after the record has been serialized into the extra.
                movement.release();
            }
            List<SoundRecord> soundRecords = db_helper.getDatabaseHelper().getSoundRecords(token, sleep, awake + 120000L);
            if ((soundRecords != null) && (soundRecords.size() > 0))
            {
                JSONObject extra = new JSONObject();
                extra.put("category", "voice");		
                extra.put("value", SoundRecord.ListToJSON(soundRecords, uploader, db_helper.getDatabaseHelper(), local).toString());
                // Each sound record is released only after the whole list has been turned into
                // text.
                for (SoundRecord s : soundRecords) s.release();
                extras.put(extra);
            }
        } catch(Exception ex) {
            SLog.e("Something has went wrong.", ex);
        }
        // Callers test for null rather than for an empty array, as getSyncEntries does.
        if (extras.length() <= 0) extras = null;
        return extras;
    }

    /**
     * Returns the stored device hash, or derives, stores and returns one when none is stored.
     */
    private static String getUdid(Context context)
    {
        String udid = SleepBotSessionStore.getDeviceHash(context);
        // String.valueOf makes a null hash compare as the text null, so a missing value and a
        // stored literal null both lead to a new hash.
        if (String.valueOf(udid).equals("null"))
        {
            try 
            {
                // from phone
                final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                // The empty-string prefix turns a null result into the text null, whose hash code
                // is still defined; the same holds for the two lines below.
                final String tmDevice = "" + tm.getDeviceId();
                final String tmSerial = "" + tm.getSimSerialNumber();
                final String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                // The UUID takes the Android ID hash, sign-extended from int, as its high 64 bits.
                // In its low 64 bits it packs the device id hash into the top half and the SIM
                // serial hash into the bottom half. The mask keeps a negative serial hash from
                // filling the top half with ones.
                UUID deviceUuid = new UUID(androidId.hashCode(), (((long)tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL)));
                udid = deviceUuid.toString();
                // Storing the result lets later calls return it without reading phone identifiers
                // again.
                SleepBotSessionStore.setDeviceHash(context, udid);
            } catch(Exception ex) {
                // If reading the identifiers fails, the value read from the store is returned
                // unchanged, which may be null.
                SLog.e("Something has went wrong.", ex);
            }
        }
        SLog.d("Hash: {}", udid);
        return udid;
    }



    /**
     * Rebuilds one AccelRecord for token from the start, interval and data array of value, using
     * every sample index from 0 to the last one, and saves it through h. A missing key throws
     * JSONException.
     */
    public static void restoreMovementExtra(JSONObject value, long token,
                                            DatabaseHelper h) throws JSONException {
        AccelRecord movement_extra = new AccelRecord();
        JSONArray s = value.getJSONArray("data");
        movement_extra.setDataFromJson(s, token, value.getLong("start"), value.getInt("interval"), 0, s.length()-1);
        h.saveAccelRecord(movement_extra);
    }

    /**
     * Restores one synced entry. The row whose createdDate lies within 1000 ms after the entry's
     * created time is updated. Otherwise a new row is inserted with punch_token set to that time,
     * and its extras are restored. Parse errors, JSON errors and voice restore failures reach the
     * caller, but movement restore failures are only logged.
     */
    public static void restoreOneFromSync(Context context, JSONObject entry, int movement_id, int voice_id,
                                          DatabaseOpener db_helper, SimpleDateFormat mysql_gmt, int id) throws Exception {
        int duration = entry.getInt("duration");
        long awake = mysql_gmt.parse(entry.getString("end")).getTime();
        // end is parsed as GMT and duration is in seconds, so a duration of 28800 puts sleep 8
        // hours before awake.
        long sleep = awake-duration*1000;
        long modified_date = mysql_gmt.parse(entry.getString("modified")).getTime();
        long created_date = mysql_gmt.parse(entry.getString("created")).getTime();
        String note = entry.isNull("note") ? "" : entry.getString("note");
        int rating = entry.isNull("rating") ? -1 : entry.getInt("rating");
        // utc_offset arrives and is stored in seconds. A missing value becomes 0.
        int utc_offset = entry.isNull("utc_offset") ? 0 : entry.getInt("utc_offset");
        final int deleted = entry.getInt("deleted");
        // The creation time doubles as the punch token that links the row to its extras.
        long token = created_date;
        // BETWEEN includes both ends, so a row created exactly 1000 ms after the server time still
        // matches.
        Cursor c = context.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
                "GET_ALLcreatedDate BETWEEN "+ created_date+ " AND "+
                        (created_date+1000), null, null);
        ContentValues values = new ContentValues();
        // user is the account id the caller passes in.
        values.put("user", id);
        values.put("awake", awake);
        values.put("sleep", sleep);
        values.put("createdDate", created_date);
        values.put("modifiedDate", modified_date);
        values.put("note", note);
        values.put("utc_offset", utc_offset);
        values.put("rating", rating);
        values.put("deleted", deleted);
        SLog.d("Got Date: {} from {}", awake, entry.getString("end"));
        // Extras are only attached to newly inserted rows. Existing rows get their fields updated,
        // but their extras are left as they are.
        if (!c.moveToFirst()) {
            values.put("punch_token", token);
            context.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
            // eids and extras arrive as JSON text inside string fields and are read in parallel,
            // so eids[k] gives the type of extras[k]. An eids array shorter than extras makes
            // getInt throw.
            JSONArray eids = new JSONArray(entry.getString("eids"));
            JSONArray extras = new JSONArray(entry.getString("extras"));
            final int l = extras.length();
            SLog.d("Got Extras: {}", extras);
            for (int k=0;k<l;k++) {
                JSONObject value = extras.getJSONObject(k);
                SLog.d("Extra: {}", value);
                int eid = eids.getInt(k);
                // An extra whose eid matches neither id is skipped.
                if (eid == movement_id)
                {
                    SLog.d("attaching movement data. ");
                    try {
                        restoreMovementExtra(value,token,db_helper.getDatabaseHelper());
                    } catch(Exception ex) {
                        SLog.e("Something has went wrong.", ex);
                    }
                } else if (eid == voice_id) {
                    SLog.d("attaching voice data.");
                    SoundRecord.JSONToList(value, db_helper.getDatabaseHelper(), token);
                }
            }
        } else {
            // The matched row is addressed through its first column, used here as the id in the
            // hours URI.
            context.getContentResolver().update(Uri.parse("content://com.quavoto.HoursProvider/hours/"+ c.getInt(0)), values, null, null);
        }
        c.close();
    }

    /**
     * Applies the same per-entry restore as restoreOneFromSync to every entry of data in order,
     * with one shared GMT parser and one account id. It then reconciles the stored sleep time with
     * categoryStart from jsonObject. An exception from any entry stops the loop: earlier entries
     * stay written and the sleep time is not reconciled.
     */
    public static void restoreFromSync(Context context, JSONArray data, JSONObject jsonObject, int movement_id, int voice_id,
                                       DatabaseOpener db_helper) throws Exception {
        // Read once, so every restored row gets the same user.
        final int id = SleepBotSessionStore.getCurrentID(context);
        SimpleDateFormat mysql_gmt = new SimpleDateFormat(DataManager.FORMAT_MYSQL, Locale.US);
        mysql_gmt.setTimeZone(new SimpleTimeZone(0, "GMT"));
        final int num_v = data.length();
        for (int i=0;i<num_v;i++){
            JSONObject entry = data.getJSONObject(i);
            int duration = entry.getInt("duration");
            long awake = mysql_gmt.parse(entry.getString("end")).getTime();
            long sleep = awake-duration*1000;
            long modified_date = mysql_gmt.parse(entry.getString("modified")).getTime();
            long created_date = mysql_gmt.parse(entry.getString("created")).getTime();
            String note = entry.isNull("note") ? "" : entry.getString("note");
            int rating = entry.isNull("rating") ? -1 : entry.getInt("rating");
            int utc_offset = entry.isNull("utc_offset") ? 0 : entry.getInt("utc_offset");
            final int deleted = entry.getInt("deleted");
            long token = created_date;
            Cursor c = context.getContentResolver().query(HoursProvider.CONTENT_URI, HoursProvider.HoursColumn.PROJECTION,
                    "GET_ALLcreatedDate BETWEEN "+ created_date+ " AND "+
                            (created_date+1000), null, null);
            ContentValues values = new ContentValues();
            values.put("user", id);
            values.put("awake", awake);
            values.put("sleep", sleep);
            values.put("createdDate", created_date);
            values.put("modifiedDate", modified_date);
            values.put("note", note);
            values.put("utc_offset", utc_offset);
            values.put("rating", rating);
            values.put("deleted", deleted);
            SLog.d("Got Date: {} from {}", awake, entry.getString("end"));
            // As in restoreOneFromSync, only newly inserted rows receive extras.
            if (!c.moveToFirst()) {
                values.put("punch_token", token);
                context.getContentResolver().insert(HoursProvider.CONTENT_URI, values);
                JSONArray eids = new JSONArray(entry.getString("eids"));
                JSONArray extras = new JSONArray(entry.getString("extras"));
                final int l = extras.length();
                SLog.d("Got Extras: {}", extras);
                for (int k=0;k<l;k++) {
                    JSONObject value = extras.getJSONObject(k);
                    SLog.d("Extra: {}", value);
                    int eid = eids.getInt(k);
                    if (eid == movement_id)
                    {
                        SLog.d("attching movement data. ");
                        try {
                            restoreMovementExtra(value,token,db_helper.getDatabaseHelper());
                        } catch(Exception ex) {
                            SLog.e("Something has went wrong.", ex);
                        }
                    } else if (eid == voice_id) {
                        SLog.d("attching voice data.");
                        SoundRecord.JSONToList(value, db_helper.getDatabaseHelper(), token);
                    }
                }
            } else {
                context.getContentResolver().update(Uri.parse("content://com.quavoto.HoursProvider/hours/"+ c.getInt(0)), values, null, null);
            }
            c.close();
        }
        try
        {
            // categoryStart arrives in seconds as a string, and the local value is converted from
            // milliseconds to match.
            Long timeFromServer = Long.parseLong(jsonObject.getString("categoryStart"));
            Long timeFromLocal = Preferences.getSleepTime(context)/1000;
            // The server value wins only when its magnitude is larger. For server 1500 and local
            // -200, 1500 > 200, so 1500000 ms is stored, and because the signs differ the widgets
            // are also refreshed.
            if (Math.abs(timeFromServer) > Math.abs(timeFromLocal)) {
                Preferences.setSleepTime(context, timeFromServer * 1000);
                if (((timeFromServer > 0) && (timeFromLocal < 0)) || ((timeFromServer < 0) && (timeFromLocal > 0)))
                    SleepBotWidget.updateWidgets(context);
            }
        }catch (Exception e)
        {
            // A failure here is only logged, so the restored entries are kept.
            SLog.e("Remote backup error", e);
        }
    }
}
