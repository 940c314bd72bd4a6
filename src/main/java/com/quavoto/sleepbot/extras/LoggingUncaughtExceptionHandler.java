/*
 * Writes each uncaught throwable's stack trace to a timestamped text file in a given directory,
 * then passes it to the handler that was the default when this one was built. Installing this as
 * the default after construction therefore chains to the previous handler rather than replacing
 * it.
 */
package com.quavoto.sleepbot.extras;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class LoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{

	private Thread.UncaughtExceptionHandler defaultHandler;
	private String directory;
	private String process_tag;

	public LoggingUncaughtExceptionHandler(String path, String tag)
	{
		directory = path;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		process_tag = tag;
		try // attempt to create the directory
		{
			// mkdir creates only the last path level; a failure is ignored and shows up later as a
			// failed write.
			new File(directory).mkdir();
		} catch (Exception e)
		{
		}
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		try
		{
			// HH is the 00 to 23 hour field; the trailing underscore separates the tag in the file
			// name.
			String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss.SSSS_").format(Calendar.getInstance().getTime());

			String filename = timestamp + process_tag + ".txt";

			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String stacktrace = result.toString();

			BufferedWriter bos = new BufferedWriter(new FileWriter(directory + "/" + filename));
			bos.write(stacktrace.toString());

			bos.flush();
			bos.close();
			printWriter.close();
		} catch (Exception e2)
		{
			e2.printStackTrace();
		} finally
		{
			// Runs even when writing fails, so the previous handler always sees the crash.
			defaultHandler.uncaughtException(t, e);
		}
	}
	
}
