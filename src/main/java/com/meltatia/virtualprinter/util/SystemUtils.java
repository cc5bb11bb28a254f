package com.meltatia.virtualprinter.util;

import android.app.ActivityManager;
import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

public class SystemUtils {

	/** The name of the process with this pid, or null when it is not running. */
	public static String getAppName(int pid, Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return null;
	}

	/** Sets a system property through android.os.SystemProperties; a failure is logged. */
	public static void setSystemProperty(String key, String value) {
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method set = systemProperties.getMethod("set", String.class, String.class);
			set.invoke(null, key, value);
		} catch (Exception e) {
			Logger.error("setSystemProperty(%s, %s) failed: %s", key, value, e);
		}
	}
}
