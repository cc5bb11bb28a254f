package com.meltatia;

/**
 * What a device of the terminal is, as POSTerminal.getDeviceSpec gives it.
 */
public interface DeviceSpec {
}
