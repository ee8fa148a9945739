/*
 * Wraps android.util.Log with varargs messages built by concatenation, and mirrors each logged
 * entry as a text line to logFile when it is non-null. Each level method goes through log, which
 * does nothing unless Log.isLoggable allows that tag and level. wtf writes the exception and each
 * of its stack frames to the file and then passes it to Log.wtf.
 */
package com.opera.max.util;

import android.util.Log;

import java.io.DataOutputStream;

public class Logger {
	private static DataOutputStream logFile = null;

	/**
	 * Parameters are appended with toString rather than formatted, and null appears as the word
	 * null: debug(tag, "n=", 5) logs n=5.
	 */
	public static void debug(String tag, Object...p) {
		log(Log.DEBUG, 'D', tag,p);
	}

	public static void info(String tag, Object...p) {
		log(Log.INFO, 'I', tag,p);
	}

	public static void warn(String tag, Object...p) {
		log(Log.WARN, 'W', tag,p);
	}

	public static void error(String tag, Object...p) {
		log(Log.ERROR, 'E', tag,p);
	}

	public static void wtf(String tag, Throwable e) {
		writeException(tag, e);
		Log.wtf(tag, e);
	}

	/**
	 * Here message carries the Android tag and tag carries the one-letter level marker used in the
	 * file line. Entries the tag does not allow are dropped before any string is built.
	 */
	private static void log(int logLevel, char tag, String message, Object...p) {
		if (Log.isLoggable(message, logLevel)) {
			StringBuilder builder = new StringBuilder();
			for (Object o : p)
				builder.append(o);
			String s = builder.toString();
			writeEntry(tag, message, s);
			switch (logLevel) {
			case Log.VERBOSE:
				Log.v(message, s);
				break;
			case Log.DEBUG:
				Log.d(message, s);
				break;
			case Log.INFO:
				Log.i(message, s);
				break;
			case Log.WARN:
				Log.w(message, s);
				break;
			case Log.ERROR:
				Log.e(message, s);
				break;
			}
		}
	}

	private static void writeEntry(char tag, String message, String s) {
		if (logFile != null) {
			StringBuilder builder = new StringBuilder();
			// Line format is the level letter, a slash, the tag, a tab and the text, for example
			// D/Net, then a tab, then ok.
			builder.append(tag).append("/").append(message).append("\t")
			.append(s).append("\n");
			writeToFile(builder.toString());
		}
	}

	public static void writeException(String tag, Throwable e) {
		if (logFile != null) {
			// getMessage may be null, in which case the word null is written.
			StringBuilder builder = new StringBuilder();
			builder.append("WTF").append("/").append(tag).append(" EXCEPTION: ")
			.append(e.getMessage()).append("\n");

			writeToFile(builder.toString());

			// Each stack frame is written as its own line with the same WTF/tag prefix.
			for (StackTraceElement element : e.getStackTrace()) {
				builder = new StringBuilder();
				builder.append("WTF").append("/").append(tag).append("\t\t")
				.append(element.toString()).append("\n");
				writeToFile(builder.toString());
			}
		}
	}

	/**
	 * Any write failure is swallowed, so logging never throws to the caller.
	 */
	private static void writeToFile(String s) {
		try {
			logFile.writeBytes(s);
		} catch (Throwable e) {}
	}
}
