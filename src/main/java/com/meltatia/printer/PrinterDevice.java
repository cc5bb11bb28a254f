/*
 * A Device that reports whether paper is present and prints a PDF stream or one line of text,
 * failing with DeviceException.
 */
package com.meltatia.printer;

import com.meltatia.Device;
import com.meltatia.DeviceException;

import java.io.InputStream;

public interface PrinterDevice extends Device {

	/** 1: paper present, 0: out of paper. */
	int queryStatus() throws DeviceException;

	void printPDF(InputStream inputStream) throws DeviceException;

	void printlnText(String text) throws DeviceException;
}
