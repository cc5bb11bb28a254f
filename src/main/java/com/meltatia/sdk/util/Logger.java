/*
 * Logs at debug level under the SDK tag, always passing the message through String.format.
 */
package com.meltatia.sdk.util;

import android.util.Log;

public class Logger {

	private static final String TAG = "MeltaTiaSDK";

	public static void debug(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}
}
