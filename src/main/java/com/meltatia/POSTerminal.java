package com.meltatia;

import android.content.Context;

import com.meltatia.sdk.impl.POSTerminalImpl;

/**
 * Entry point of the terminal SDK: one shared terminal, on the Android context it was last
 * asked for.
 */
public abstract class POSTerminal {

	protected static Context androidContext;

	private static POSTerminal instance;

	public static synchronized POSTerminal getInstance(Context context) {
		androidContext = context;
		if (instance == null) {
			instance = new POSTerminalImpl();
		}
		return instance;
	}

	public abstract TerminalSpec getTerminalSpec();

	public abstract String[] listDevices();

	public abstract boolean isDeviceExist(String deviceName);

	public abstract Device getDevice(String deviceName);

	public abstract Device getDevice(String deviceName, int logicalID);

	public abstract DeviceSpec getDeviceSpec(String deviceName);
}
