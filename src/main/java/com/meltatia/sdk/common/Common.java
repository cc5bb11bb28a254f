/*
 * Static helpers that round millisecond timeouts up to whole seconds, scan int arrays, and read
 * model strings from system properties through TerminalHelper.
 */
package com.meltatia.sdk.common;

import android.util.Log;

import com.meltatia.sdk.helper.TerminalHelper;
import com.meltatia.sdk.util.Debug;

public class Common {
	
	/**
	 * 该方法计算超时时间的时间单位是秒而不是毫秒。 比如传入1000，则返回1，传入2000，则返回2，传入1001，则返回2，传入2001，则返回3
	 * */
	public static int getTimes(int timeout) {
		Debug.debug("<<<<< Common getTimes");
		// A value of 0 gives 0. For -1500 the quotient is -1 and the remainder -500 is not
		// positive, so the result is -1.
		int times = timeout / 1000;
		if (timeout % 1000 > 0) {
			times++;
		}
		Debug.debug(" Common getTimes >>>>>");
		return times;
	}

	/**
	 * Linear membership test; an empty bounds array returns false.
	 */
	public static boolean isInner(int item, int[] bounds) {
		Debug.debug("<<<<< Common isInner");
		for (int bound : bounds) {
			if (item == bound) {
				return true;
			}
		}
		Debug.debug(" Common isInner>>>>>");
		return false;
	}

	/**
	 * True as soon as any element equals 1; an empty array gives false.
	 */
	public static boolean isOpened(int[] itemArray) {
		Debug.debug("<<<<< Common isOpened");
		for (int temp : itemArray) {
			if (temp == 1) {
				return true;
			}
		}
		Debug.debug(" Common isOpened>>>>>");
		return false;
	}
	
	public static String getModel() {
		Debug.debug("<<<<< Common getModel");
		// Reads the same property as getProductModel; only the debug tracing differs.
		String model = TerminalHelper.getProductModel("ro.product.model");
		Log.e("getModel", model);
		Debug.debug(" Common getModel>>>>>");	
		return model;
	}
	
	public static String getProductModel() {
		String model = TerminalHelper.getProductModel("ro.product.model");
		Log.e("getProductModel", model);
		return model;
	}
	
	/**
	 * Only MELTATIA_D3 reads ro.wp.product.type. Every other model returns the same value as
	 * getWPModel.
	 */
	public static String getType() {
		Debug.debug("<<<<< Common getType");
		String type;
		String model = getProductModel();		
		if (model.equalsIgnoreCase("MELTATIA_D3")) {
			type = TerminalHelper.getProductModel("ro.wp.product.type");
		} else {
			type = getWPModel();
		}
		Log.e("getType", type);
		Debug.debug(" Common getType>>>>>");
		return type;
	}
	
	public static String getWPModel() {
		Debug.debug("<<<<< Common getWPModel");
		String model = TerminalHelper.getProductModel("ro.wp.product.model");
		Log.e("getWPModel", model);
		Debug.debug(" Common getWPModel>>>>>");
		return model;
	}	
}
