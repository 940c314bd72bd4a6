/*
 * Runs one sync with the cloud service. run checks that a session exists, then stream restores the
 * stored credentials, opens a JSON stream from the server and walks its top-level fields. Each row
 * of the data array is written to the local database, and the server's bed time is adopted when it
 * is larger in magnitude than the local one. The outcome is left in the error and result fields
 * for callers to read after run ends. Finally run compares the awake state before and after the
 * sync and, if it flipped, broadcasts a state change and switches behaviors.
 */
package com.quavoto.sleepbot.cloud;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.backup.DataManager;
import com.quavoto.sleepbot.backup.RemoteBackup;
import com.quavoto.sleepbot.models.Behaviors;
import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.Functions;
import com.quavoto.sleepbot.utils.SLog;
import com.quavoto.sleepbot.widget.SleepBotWidget;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Synchronizer extends BasicSleepBotCloud {

  /**
   * Last failure message; set on an error field, a bad status, parse failures and missing
   * settings.
   */
  private String error;
  private boolean result;
  private JsonParser parser;
  private String trigger;
  private boolean checkLimit;
  private boolean simpleMode;
  private final Application application;
  private DatabaseOpener opener;

  public Synchronizer(final Context context, final int mode,
      final boolean checkLimit, final boolean simpleMode, final String trigger,
      final DatabaseOpener opener, final Application application) {
    super(context, null);
    this.mode = mode;
    this.application = application;
    this.checkLimit = checkLimit;
    this.simpleMode = simpleMode;
    this.trigger = trigger;
    this.opener = opener;
  }

  /**
   * Returns false without parsing when no stream could be opened. Otherwise the result is true
   * only if the body parsed, had no error field and reported status 200.
   */
  private boolean stream()
      throws JsonParseException, IOException, JSONException {
    SleepBotSessionStore.restore(this, context);
    // The needs-sync flag is cleared before the request, so it stays cleared even if the sync then
    // fails.
    Preferences.setNeedsSync(context, false);
    SLog.d("Update result to server.");
    parser = cloud.stream(String.valueOf(id), token, context, mode, checkLimit,
        simpleMode, opener);

    if (parser == null) {
      return false;
    }

    // This local shadows the token field only from here on, so the stream call above still sent
    // the session token.
    final JsonToken token = parser.nextToken();
    if (token != JsonToken.START_OBJECT) {
      parser.close();
      throw new IOException("First token should be a {.");
    }

    final ObjectMapper mapper = new ObjectMapper();
    final TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
    };
    HashMap<String, Object> extraMap = null;
    HashMap<String, Object> settings = null;
    String error = null;
    int movementDetectionMethodId = 0;
    int voiceRecorderId = 0;
    long bedTime = 0;

    try {
      // Row timestamps are parsed in the MySQL format at zero offset, with a fixed locale so
      // parsing does not depend on the device language.
      SimpleDateFormat formatter = new SimpleDateFormat(
          DataManager.FORMAT_MYSQL, Locale.US);
      formatter.setTimeZone(new SimpleTimeZone(0, "GMT"));
      final int id = SleepBotSessionStore.getCurrentID(context);
      // Stays -1 when the server sends no status field, which then fails the status check after
      // the loop.
      int status = -1;

      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String fieldName = parser.getCurrentName();
        // Move to value
        final JsonToken jt = parser.nextToken();

        if ("status".equals(fieldName)) {
          status = parser.getNumberValue().intValue();
          SLog.i("Status: {}", status);
        } else if ("extras".equals(fieldName)) {
          // extras supplies the movement and voice ids that every data row is restored with, which
          // is why data arriving before it is rejected.
          extraMap = mapper.readValue(parser, typeRef);
          movementDetectionMethodId = (Integer) extraMap.get("movement");
          voiceRecorderId = (Integer) extraMap.get("voice");
        } else if ("softwareSettings".equals(fieldName)) {
          settings = mapper.readValue(parser, typeRef);
          // categoryStart arrives as a string in seconds; it is later compared with the local
          // sleep time converted from milliseconds.
          bedTime = Long.parseLong((String) settings.get("categoryStart"));
        } else if ("data".equals(fieldName)) {
          if (jt != JsonToken.START_ARRAY) {
            throw new IOException("Data should be an array.");
          }

          while (parser.nextToken() == JsonToken.START_OBJECT) {
            if (extraMap == null) {
              throw new IOException(
                  "Extra  has to come first. Server side error.");
            }
            // Each row object is read as a tree and converted to a JSONObject for the restore
            // helper.
            JSONObject row = new JSONObject(parser
                .readValueAsTree().toString());
            RemoteBackup.restoreOneFromSync(context, row,
                movementDetectionMethodId, voiceRecorderId, opener, formatter,
                id);
          }
        } else if ("error".equals(fieldName)) {
          // An error field ends parsing at once, so any later fields, a status included, are never
          // read.
          error = parser.getValueAsString();
          break;
        } else {
          SLog.d("Ignored field: {}", fieldName);
          // skipChildren passes over an ignored object or array entirely, so the loop resumes at
          // the next field name.
          parser.skipChildren();
        }
      }

      if (error != null) {
        this.error = error;
        setResult(false);
        return getResult();
      } else if (status != 200) {
        this.error = "Status failed: " + status;
        // Thrown inside the outer try and caught below, so error becomes the exception message
        // (status 500 gives "Server returned error status: Status failed: 500") and result is not
        // set to true.
        throw new RuntimeException("Server returned error status: " + this.error);
      }

      // Failures from here on are recorded in error but do not fail the sync, because result is
      // still set to true afterwards.
      try {
        if (settings == null) {
          throw new IOException("Missing settings. Server side error.");
        }

        final long localTime = Preferences.getSleepTime(context) / 1000;
        // Example: a local sleep time of -1700000 ms gives -1700. A server bedTime of 1800 is
        // larger in magnitude, so 1800000 ms is stored, and because the signs differ the widgets
        // are refreshed.
        if (Math.abs(bedTime) > Math.abs(localTime)) {
          Preferences.setSleepTime(context, bedTime * 1000);
          // Only need to update widgets when the sign switches
          if (((bedTime > 0 && localTime < 0) || (bedTime < 0 && localTime > 0))) {
            SleepBotWidget.updateWidgets(context);
          }
        }
        // Reached only when settings were present, so a response without settings leaves the last
        // sync time unchanged.
        Preferences.setLastSynchTime(context);
      } catch (Exception e) {
        SLog.e("Remote backup error", e);
        this.error = e.getMessage();
      }
      setResult(true);
    } catch (Exception e) {
      e.printStackTrace();
      this.error = e.getMessage();
    } finally {
      // Closing in finally releases the stream on every path through the try, including the early
      // return after an error field.
      parser.close();
    }
    return getResult();
  }

  @Override
  public void run() {
    final long start = System.currentTimeMillis();
    SLog.d("has started by ({} @ {})", getContext().getClass().getName(), trigger);
    final boolean old_isAwake = Functions.isAwake(getContext());
    // Without a stored token no request is made, but the awake-state check below still runs.
    if (isSessionValid()) {
      try {
        stream();
      } catch (JsonParseException e) {
        SLog.e("Something has went wrong.", e);
      } catch (IOException e) {
        SLog.e("Something has went wrong.", e);
      } catch (JSONException e) {
        SLog.e("Something has went wrong.", e);
      }
    }

    // XOR is true only when the awake state now differs from the state captured before the sync.
    if (Functions.isAwake(getContext()) ^ old_isAwake) {
      try {
        Intent i = new Intent(
            "com.mysleepbot.internal.state_change");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().sendBroadcast(i);
        new Behaviors(getContext(), mHandler, application)
            .changeBehaviors(old_isAwake, false);
      } catch (Exception e) {
        SLog.e("Something has went wrong.", e);
      }
    }
    SLog.d("has ended by ({} @ {}), used {}ms", getContext().getClass()
        .getName(),trigger, (System.currentTimeMillis() - start));
  }

  public String getError() {
    return error;
  }

  public void setError(final String error) {
    this.error = error;
  }

  public boolean getResult() {
    return result;
  }

  public void setResult(boolean result) {
    this.result = result;
  }

}
