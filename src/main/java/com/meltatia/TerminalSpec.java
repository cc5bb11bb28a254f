/*
 * Describes the terminal itself; the only property it gives is the serial number.
 */
package com.meltatia;

public interface TerminalSpec {

	String getSerialNumber();
}
