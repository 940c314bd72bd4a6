/*
 * Saves each uncaught throwable's stack trace to its own text file in a given directory, then
 * forwards the throwable to the default handler captured when this object was built. Writing
 * failures are logged, and forwarding sits in a finally block so it runs either way.
 */
package com.quavoto.sleepbot.helpers;

import com.quavoto.sleepbot.utils.SLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private String directory;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private String process_tag;

	public LoggingUncaughtExceptionHandler(String directory, String tag) {
		this.directory = directory;
		// Read once here, so the handler installed as default at construction time is the one
		// forwarded to.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.process_tag = tag;
		try {
			new File(directory).mkdir();
		} catch (Exception e) {

		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// write the stack trace to a timestamped file, then hand over to the previous handler
		try {
			// The trailing underscore in the pattern joins the time to the tag, giving names that
			// end in _tag.txt.
			String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss.SSSS_", Locale.US)
					.format(Calendar.getInstance().getTime());
			String filename = timestamp + this.process_tag +".txt";

			Writer stacktrace = new StringWriter();
			ex.printStackTrace(new PrintWriter(stacktrace));

			BufferedWriter bos = new BufferedWriter(new FileWriter(
					this.directory + "/" + filename));
			String err = stacktrace.toString();
			bos.write(err);
			bos.flush();
			bos.close();
			stacktrace.close();
		} catch (Exception e) {
			SLog.e("Exception while uncaught, well shit.", e);
		} finally {
			this.defaultHandler.uncaughtException(thread, ex);
		}

	}
}
