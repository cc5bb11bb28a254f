/*
 * Publishes a single virtual printer to the Android print framework and fills in its capabilities
 * once the system tracks it. Discovery adds a PrinterInfo with a fixed name and idle status. State
 * tracking finds that printer in the session's list and adds it again with media sizes,
 * resolutions, margins and color modes, which updates the entry that has the same id. The other
 * callbacks only log.
 */
package com.meltatia.virtualprinter.print;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.virtualprinter.service.MeltaTiaPrintService;
import com.meltatia.virtualprinter.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class BrarovikPrinterDiscoverySession extends PrinterDiscoverySession {

	public static final String PRINTER_NAME = "MELTATIA_PRINTER";

	private MeltaTiaPrintService mPrintService;

	public BrarovikPrinterDiscoverySession( MeltaTiaPrintService printService ) {
		mPrintService = printService;
		// The returned instance is discarded; the call is made with the application context when
		// the session is built, before any discovery callback.
		POSTerminalImpl.getInstance(mPrintService.getApplicationContext());
	}

	@Override
	public void onStartPrinterDiscovery( List<PrinterId> priorityList ) {
		Logger.debug("onStartPrinterDiscovery(%s)", priorityList);

		// getPrinters returns the printers already in the session. The new one is appended and the
		// whole list is added again.
		List<PrinterInfo> printers = getPrinters();
		printers.add(new PrinterInfo.Builder(mPrintService.generatePrinterId(PRINTER_NAME), PRINTER_NAME,
				PrinterInfo.STATUS_IDLE).build());
		addPrinters(printers);
	}

	@Override
	public void onStopPrinterDiscovery() {
		Logger.debug("onStopPrinterDiscovery()");
	}

	@Override
	public void onValidatePrinters( List<PrinterId> printerIds ) {
		Logger.debug("onValidatePrinters(%s)", printerIds);
	}

	@Override
	public void onStartPrinterStateTracking( PrinterId id ) {
		Logger.debug("onStartPrinterStateTracking(%s)", id);
		PrinterInfo oldInfo = findPrinterInfo(id);
		// An id that discovery did not add gets no capability update.
		if (null != oldInfo) {
			// MediaSize takes mils: 2284 mils is about 58 mm, 4568 about 116 mm and 6852 about 174
			// mm.
			PrintAttributes.MediaSize paper58x116 = new PrintAttributes.MediaSize("", "", 2284, 4568);
			PrintAttributes.MediaSize paper58x174 = new PrintAttributes.MediaSize("", "", 2284, 6852);
			PrintAttributes.Resolution resolution200 = new PrintAttributes.Resolution("", "", 200, 200);
			PrintAttributes.Resolution resolution203 = new PrintAttributes.Resolution("", "", 203, 203);
			// The defaults are 58x174 media, 203 dpi and monochrome; the 5-mil margins are also in
			// thousandths of an inch.
			PrinterCapabilitiesInfo caps = new PrinterCapabilitiesInfo.Builder(id)
					.setMinMargins(new PrintAttributes.Margins(5, 5, 5, 5))
					.addMediaSize(paper58x174, true).addMediaSize(paper58x116, false)
					.addResolution(resolution200, false).addResolution(resolution203, true)
					.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME,
							PrintAttributes.COLOR_MODE_MONOCHROME)
					.build();

			PrinterInfo newInfo = new PrinterInfo.Builder(oldInfo).setCapabilities(caps).setStatus(PrinterInfo.STATUS_IDLE)
					.setDescription("Virtual Printer").build();

			List<PrinterInfo> printers = new ArrayList<PrinterInfo>();
			printers.add(newInfo);
			addPrinters(printers);
		}
	}

	@Override
	public void onStopPrinterStateTracking( PrinterId id ) {
		Logger.debug("onStopPrinterStateTracking(%s)", id);
	}

	@Override
	public void onDestroy() {
		Logger.debug("onDestroy()");
	}

	/**
	 * Linear search by PrinterId equality; returns null when no printer matches.
	 */
	private PrinterInfo findPrinterInfo( PrinterId printerId ) {
		List<PrinterInfo> printers = getPrinters();
		int printerCount = printers.size();
		for (int i = 0; i < printerCount; i++) {
			PrinterInfo info = printers.get(i);
			if (info.getId().equals(printerId)) {
				return info;
			}
		}
		return null;
	}

}
