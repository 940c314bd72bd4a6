/*
 * Uploads one local recording with the stored session credentials and keeps the returned remote
 * reference; set the local file before running it.
 */
package com.quavoto.sleepbot.cloud;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.quavoto.sleepbot.models.Preferences;
import com.quavoto.sleepbot.utils.SLog;

import java.io.File;

public class Uploader extends BasicSleepBotCloud {
  private String remoteFile;
  private File localFile;

  public Uploader(final Context c) {
    super(c);
    // Restoring here fills in the id and token that upload later sends.
    SleepBotSessionStore.restore(this, context);
  }

  public void setLocalFileToUpload(final String s) {
    localFile = new File(s);
  }

  /**
   * Returns an empty string when uploads are not permitted or the file is missing, and otherwise
   * the cloud's reply. The MIME type comes from the text after the last dot, so rec.no_mp4 is
   * looked up as mp4.
   */
  public static String upload(final Uploader server, final File file) {
    if (!Preferences.isUploadPermitted(server.getContext())) {
      SLog.i("Sound upload is not permitted, return empty string.");
      return "";
    }

    String[] filenameArray = file.getPath().split("\\.");
    String extension = filenameArray[filenameArray.length - 1];
    if (extension.equals("no_mp4")) {
      extension = "mp4";
    }
    if (!file.exists()) {
      return "";
    }
    return server.cloud.upload(
        String.valueOf(server.id),
        server.token,
        file,
        MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(extension));
  }

  @Override
  public void run() {
    remoteFile = upload(this, localFile);
  }

  public String getRemoteFile() {
    return remoteFile;
  }
}
