/*
 * Gives the serial number from the ro.serialno system property, read through SystemUtil, which
 * returns null when the property is unset or can't be read.
 */
package com.meltatia.sdk.impl;

import android.content.Context;

import com.meltatia.TerminalSpec;
import com.meltatia.sdk.util.SystemUtil;

public class TerminalSpecImpl implements TerminalSpec {

	public TerminalSpecImpl(Context context) {
	}

	@Override
	public String getSerialNumber() {
		return SystemUtil.getProperty("ro.serialno");
	}
}
