/*
 * Contract for choosing the byte edits for a process, plus a customer kind and two package
 * constants.
 */
package com.meltatia.virtualprinter.monitor.filter;

import android.content.Context;

public interface IPrinterFilter {

	static enum Customer {
		MEITUAN, BAILIAN
	}

	String BAILIAN_PACKAGE_NAME = "";
	String MEITUAN_PACKAGE_NAME = "";

	public Edition[] getFilter( int pid, Context context );
}
