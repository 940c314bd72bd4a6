package com.quavoto.sleepbot.cloud;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.quavoto.sleepbot.DatabaseOpener;
import com.quavoto.sleepbot.backup.RemoteBackup;
import com.quavoto.sleepbot.utils.BuildInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the cloud API over HTTP. Requests and answers are JSON objects; an answer with an "error"
 * field is a refusal, whose text is kept in error. The API address is BuildInfo.API_DOMAIN unless
 * the system property sleepbot.api names another.
 */
public class ApiCaller {
	public static final String API_PROPERTY = "sleepbot.api";

	/**
	 * Reset at the start of each call. After a failure it holds the server's error text, an
	 * exception message, or "HTTP <code>".
	 */
	public String error;
	private final BasicSleepBotCloud caller;

	public ApiCaller(BasicSleepBotCloud caller) {
		this.caller = caller;
	}

	public static String getApiDomain() {
		// The domain is joined directly to the method path, so it must end with the separator, as
		// in "<domain>/" + "login".
		return System.getProperty(API_PROPERTY, BuildInfo.API_DOMAIN);
	}

	/**
	 * Logs in and keeps the session that the server gives.
	 */
	public boolean login(String email, String password) {
		return openSession("login", email, password);
	}

	public boolean register(String email, String password, String token, String expires) {
		return openSession("register", email, password);
	}

	private boolean openSession(String method, String email, String password) {
		try {
			JSONObject answer = call(method, new JSONObject().put("email", email).put("password", password));
			if (answer == null)
				return false;
			// Succeeds only when the answer has both token and id and the session is saved. A
			// missing field lands in the catch below, with its message in error.
			return SleepBotSessionStore.save(answer.getString("token"), answer.getInt("id"), caller.getContext());
		} catch (JSONException e) {
			error = e.getMessage();
			return false;
		}
	}

	/**
	 * The newest version code that the server offers above the one running (0 when there is none),
	 * or -1 when it can't be had.
	 */
	public int checkUpdate(BasicSleepBotCloud cloud) {
		try {
			JSONObject answer = call("version", new JSONObject().put("version", BuildInfo.VERSION_INCREMENTAL));
			// A missing or non-numeric version field also gives -1.
			return answer == null ? -1 : answer.optInt("version", -1);
		} catch (JSONException e) {
			return -1;
		}
	}

	/**
	 * Sends the sync request that RemoteBackup writes and returns a parser over the server's
	 * answer, or null when the server can't be reached. The parser has a codec, as Synchronizer
	 * reads rows as trees.
	 */
	public JsonParser stream(String id, String token, Context context, int mode, boolean checkLimit,
			boolean simpleMode, DatabaseOpener opener) throws IOException {
		error = null;
		HttpURLConnection conn = open("sync");
		try {
			// RemoteBackup writes the request body straight into the connection before the status
			// is read.
			new RemoteBackup().stream(context, new JsonFactory().createGenerator(conn.getOutputStream()), id, token,
					mode, false, simpleMode, opener);
			// On a status other than 200 the connection is closed and null returned. On success it
			// stays open for the caller's parser.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error = "HTTP " + conn.getResponseCode();
				conn.disconnect();
				return null;
			}
			return new MappingJsonFactory().createParser(conn.getInputStream());
		} catch (IOException e) {
			error = e.getMessage();
			conn.disconnect();
			return null;
		}
	}

	/**
	 * Uploads a file and returns the name the server keeps it under, or "" on failure.
	 */
	public String upload(String id, String token, File file, String mimeType) {
		error = null;
		HttpURLConnection conn = null;
		try {
			// Identity, token and file name go in the query string, URL-encoded as UTF-8; the body
			// is the raw file.
			conn = open("upload?id=" + URLEncoder.encode(id, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8")
					+ "&name=" + URLEncoder.encode(file.getName(), "UTF-8"));
			if (mimeType != null)
				conn.setRequestProperty("Content-Type", mimeType);
			InputStream in = new FileInputStream(file);
			OutputStream out = conn.getOutputStream();
			// Both streams are closed even when the copy fails; that exception then reaches the
			// catch below.
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
			JSONObject answer = read(conn);
			// An answer without a "file" field throws JSONException, and "" is returned.
			return answer == null ? "" : answer.getString("file");
		} catch (IOException e) {
			error = e.getMessage();
		} catch (JSONException e) {
			error = e.getMessage();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// Reached only after an exception.
		return "";
	}

	private JSONObject call(String method, JSONObject request) {
		error = null;
		HttpURLConnection conn = null;
		try {
			conn = open(method);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			return read(conn);
		} catch (IOException e) {
			error = e.getMessage();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static HttpURLConnection open(String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(getApiDomain() + path).openConnection();
		// 15 s to connect and 30 s for each read; every call is a POST with a body.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		return conn;
	}

	/**
	 * The answer as JSON; an "error" field, or an answer that is not JSON, is kept in error and
	 * gives null.
	 */
	private JSONObject read(HttpURLConnection conn) throws IOException {
		// Codes 400 and above carry their body on the error stream. getErrorStream may return
		// null, which leaves the body empty.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			copy(in, body);
			in.close();
		}
		try {
			JSONObject answer = new JSONObject(body.toString("UTF-8"));
			if (answer.has("error")) {
				error = answer.getString("error");
				return null;
			}
			return answer;
		} catch (JSONException e) {
			// A body that is not JSON, including an empty one, is reported by its status code
			// alone, e.g. "HTTP 500".
			error = "HTTP " + conn.getResponseCode();
			return null;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// Stops at end of stream (-1). With a non-empty buffer, read never returns 0.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}
}
