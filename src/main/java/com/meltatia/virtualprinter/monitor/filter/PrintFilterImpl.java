/*
 * Builds the Edition rules for the app behind a process id. The package name picks a customer, the
 * customer adds its own rules, and then four Replace rules are appended for every customer. One
 * instance is created on first request and reused after that.
 */
package com.meltatia.virtualprinter.monitor.filter;

import android.content.Context;

import com.meltatia.virtualprinter.util.Logger;
import com.meltatia.virtualprinter.util.SystemUtils;

import java.util.ArrayList;

public class PrintFilterImpl implements IPrinterFilter {

	private static IPrinterFilter instance = null;

	public static IPrinterFilter getInstance() {
		if (instance == null) {
			instance = new PrintFilterImpl();
		}
		return instance;
	}

	private PrintFilterImpl() {
	}

	@Override
	public Edition[] getFilter( int pid, Context context ) {
		// BAILIAN is the default, so a package that matches neither constant gets the BAILIAN
		// rules; the BAILIAN check also runs first.
		Customer customer = Customer.BAILIAN;
		String packageName = SystemUtils.getAppName(pid, context);
		Logger.debug("customer is %s", packageName);
		if (BAILIAN_PACKAGE_NAME.equals(packageName)) {
			customer = Customer.BAILIAN;
		}
		else if (MEITUAN_PACKAGE_NAME.equals(packageName)) {
			customer = Customer.MEITUAN;
		}

		ArrayList<Edition> filter = new ArrayList<>();
		switch (customer) {
			case BAILIAN:
				// The (byte[]) cast makes the varargs newData null itself, not an empty array.
				filter.add(new Edition("", Edition.Operation.Remove, new byte[] {}, (byte[])null));
				filter.add(new Edition("", Edition.Operation.Replace, new byte[] {}, (byte)0x1D, (byte)0x21, (byte)0x11));
				break;

			case MEITUAN:
				filter.add(new Edition("", Edition.Operation.Remove, new byte[] {(byte)0x0D}, (byte[])null));
				// The same MoveToBOL rule is added three times, so the list holds three equal
				// entries.
				filter.add(new Edition("", Edition.Operation.MoveToBOL, new byte[] {}, (byte[])null));
				filter.add(new Edition("", Edition.Operation.MoveToBOL, new byte[] {}, (byte[])null));
				filter.add(new Edition("", Edition.Operation.MoveToBOL, new byte[] {}, (byte[])null));
				break;

			default:
				break;
		}
		// These four rules follow the customer rules, so the order of the returned array is
		// customer rules first.
		filter.add(new Edition("", Edition.Operation.Replace, new byte[] {}, (byte)0x1D, (byte)0x21, (byte)0x00, (byte)0x1B,
				(byte)0x45, (byte)0x00));
		filter.add(new Edition("", Edition.Operation.Replace, new byte[] {}, (byte)0x1D, (byte)0x21, (byte)0x11, (byte)0x1B,
				(byte)0x45, (byte)0x01));
		filter.add(new Edition("", Edition.Operation.Replace, new byte[] {}, (byte)0x1D, (byte)0x21, (byte)0x01));
		filter.add(new Edition("", Edition.Operation.Replace, new byte[] {}, (byte)0x1D, (byte)0x21, (byte)0x10));
		// toArray fills the presized array and returns it: BAILIAN yields 2 + 4 = 6 entries, and
		// MEITUAN yields 4 + 4 = 8.
		return filter.toArray(new Edition[filter.size()]);
	}

}
