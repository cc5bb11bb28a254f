package com.meltatia.sdk.util;

import java.lang.reflect.Method;

public class SystemUtil {

	/** The system property, or null when it is unset or can't be read. */
	public static String getProperty(String key) {
		return getProperty(key, null);
	}

	/** The system property (android.os.SystemProperties), or def when it is unset or can't be read. */
	public static String getProperty(String key, String def) {
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", String.class, String.class);
			return (String) get.invoke(null, key, def);
		} catch (Exception e) {
			Debug.debug(e.getMessage());
			return def;
		}
	}
}
