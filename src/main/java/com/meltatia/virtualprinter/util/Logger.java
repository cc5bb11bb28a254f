package com.meltatia.virtualprinter.util;

import android.util.Log;

public class Logger {

	private static final String TAG = "VirtualPrinter";

	/** The message as it is, or formatted with String.format when args are given. */
	public static void debug(String msg, Object... args) {
		Log.d(TAG, format(msg, args));
	}

	public static void error(String msg, Object... args) {
		Log.e(TAG, format(msg, args));
	}

	private static String format(String msg, Object... args) {
		return args.length == 0 ? msg : String.format(msg, args);
	}
}
