package com.meltatia;

/**
 * A device call that failed, with the device's error code.
 */
public class DeviceException extends Exception {

	private final int code;

	public DeviceException(int code) {
		super("device error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
