/*
 * Android print service that sends each queued job's data to a PDF printing helper. The framework
 * asks for a discovery session, which is reused until it is destroyed. For a queued job, the code
 * checks the device status, starts the job, streams the document into PDFHelper and completes or
 * fails the job by the result. Cancel requests are carried out at once.
 */
package com.meltatia.virtualprinter.service;

import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.meltatia.DeviceException;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.meltatia.virtualprinter.format.PDFHelper;
import com.meltatia.virtualprinter.print.BrarovikPrinterDiscoverySession;
import com.meltatia.virtualprinter.util.Logger;

import java.io.FileInputStream;
import java.io.IOException;

public class MeltaTiaPrintService extends PrintService {

	private BrarovikPrinterDiscoverySession printerDiscoverySession;

	public MeltaTiaPrintService() {
		super();
	}

	@Override
	protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
		Logger.debug("onCreatePrinterDiscoverySession:%s", printerDiscoverySession);
		// Only one session is kept: a new one is made when none exists or the last one was
		// destroyed.
		if (null == printerDiscoverySession || printerDiscoverySession.isDestroyed()) {
			printerDiscoverySession = new BrarovikPrinterDiscoverySession(this);
		}
		return printerDiscoverySession;
	}

	@Override
	protected void onRequestCancelPrintJob( PrintJob printJob ) {
		Logger.debug("onRequestCancelPrintJob(%s)", printJob);
		printJob.cancel();
	}

	@Override
	protected void onPrintJobQueued( PrintJob printJob ) {
		Logger.debug("onPrintJobQueued(%s)", printJob);
		debugPrintJobInfo(printJob.getInfo());
		PrintDocument document = printJob.getDocument();

		// handle repetitive tasks
		if (printJob.isStarted()) {
			Logger.debug("happen error! reason: repetitive tasks");
			return;
		}

		// check printer status; a status of 0 means out of paper, errors are ignored.
		PrinterDevice printerDevice = PrinterDeviceImpl.getInstance();
		// The result starts as true. queryStatus returning 0 sets it false, while any other value,
		// for example 1, or an exception from open, leaves printing allowed.
		boolean result = true;
		try {
			printerDevice.open();
			if (0 == printerDevice.queryStatus()) {
				result = false;
			}
			else {
				result = true;
			}
		} catch (DeviceException e) {
			e.printStackTrace();
		}
		finally {
			// close runs even when open threw.
			try {
				printerDevice.close();
			} catch (DeviceException e1) {
				e1.printStackTrace();
			}
		}

		if (!result) {
			printJob.fail("The printer is out of paper");
			return;
		}
		// Once started, a repeat of this callback for the job hits the isStarted check above.
		printJob.start();

		ParcelFileDescriptor parcel = document.getData();
		// AutoCloseInputStream closes the descriptor with the stream, which the finally block
		// does.
		FileInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(parcel);
		try {
			// available() is only an estimate of the bytes readable without blocking; it is used
			// just for logging.
			int fileLength = input.available();
			Logger.debug("doc name: %s, len = %s, content type = %s", document.getInfo().getName(), fileLength,
					document.getInfo().getContentType());
			Logger.debug("fileLength = %s", fileLength);

			boolean resultPrintPDF = PDFHelper.getInstance().printPDF(getApplicationContext(), input);
			if (resultPrintPDF) {
				printJob.complete();
			}
			else {
				Logger.error("not support %s", document.getInfo());
				String errorInfo = "Print failed! reason: The document format is not supported , Currently only PDF is supported";
				printJob.fail(errorInfo);
			}

		} catch (Exception e) {
			// Any exception during printing cancels the job instead of failing it.
			e.printStackTrace();
			printJob.cancel();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void debugPrintJobInfo( PrintJobInfo info ) {
	}

	@SuppressWarnings("unused")
	private void debugPrintAttributes( PrintAttributes attr ) {
	}
}
