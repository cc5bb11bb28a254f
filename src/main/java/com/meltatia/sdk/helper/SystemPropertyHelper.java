package com.meltatia.sdk.helper;

import android.util.Log;

import com.meltatia.sdk.util.Debug;

import java.lang.reflect.Method;

/**
 * Reads one Android system property through the hidden SystemProperties class by reflection.
 */
public class SystemPropertyHelper {
	public static String get(String key) {
		Debug.debug("<<<<< SystemPropertyHelper get");
			Object returnInfo = "";
			Class<?> systemProperties;
			try {
				
				systemProperties = Class.forName("android.os.SystemProperties");
				Log.i("systemProperties", systemProperties.toString());
				Method getStringMethod = systemProperties.getMethod("get", String.class, String.class);
				// A property that is not set yields "unknown", while a reflection failure yields
				// "".
				returnInfo = getStringMethod.invoke(systemProperties, key, "unknown");
				Log.i("bootloaderVersion", returnInfo.getClass().toString());
			} catch (Exception e) {
				Debug.debug(e.getMessage());
				returnInfo = "";
			}
			Debug.debug("SystemPropertyHelper get >>>>>");
			return returnInfo.toString();

	}
}
