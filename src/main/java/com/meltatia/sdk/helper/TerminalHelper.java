/*
 * Looks up the given key with SystemPropertyHelper and returns its value unchanged.
 */
package com.meltatia.sdk.helper;

public class TerminalHelper {

	public static String getProductModel(String key) {
		return SystemPropertyHelper.get(key);
	}
}
