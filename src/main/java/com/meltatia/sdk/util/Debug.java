/*
 * Logs a message at debug level under one tag; a null message logs as "null".
 */
package com.meltatia.sdk.util;

import android.util.Log;

public class Debug {

	private static final String TAG = "MeltaTiaSDK";

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
