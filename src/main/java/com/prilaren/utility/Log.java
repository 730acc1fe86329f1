package com.prilaren.utility;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * The application's log: printf-style messages under one tag. A message is formatted only when
 * arguments are given, and a format that does not fit its arguments is logged as it stands,
 * followed by the arguments.
 */
public class Log {
	private static final String TAG = "CVC";

	public static void d(String fmt, Object... args) {
		android.util.Log.d(TAG, format(fmt, args));
	}

	public static void i(String fmt, Object... args) {
		android.util.Log.i(TAG, format(fmt, args));
	}

	public static void w(String fmt, Object... args) {
		android.util.Log.w(TAG, format(fmt, args));
	}

	public static void e(String fmt, Object... args) {
		android.util.Log.e(TAG, format(fmt, args));
	}

	public static void d(String fmt, Throwable tr, Object... args) {
		android.util.Log.d(TAG, format(fmt, args), tr);
	}

	public static void w(String fmt, Throwable tr, Object... args) {
		android.util.Log.w(TAG, format(fmt, args), tr);
	}

	public static void e(String fmt, Throwable tr, Object... args) {
		android.util.Log.e(TAG, format(fmt, args), tr);
	}

	/**
	 * Messages go straight to the system log, so nothing is held that needs releasing.
	 */
	public static void release() {
	}

	private static String format(String fmt, Object... args) {
		if (args == null || args.length == 0) {
			return fmt;
		}
		try {
			// A message with no specifier, written as (tag, text), keeps its text
			return fmt.indexOf('%') < 0 ? fmt + " " + Arrays.toString(args) : String.format(fmt, args);
		} catch (IllegalFormatException e) {
			return fmt + " " + Arrays.toString(args);
		}
	}
}
