package com.meltatia.sdk.printer.impl;

import android.graphics.Bitmap;

import com.meltatia.DeviceException;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.printer.html.PrinterBitmapUtil;
import com.meltatia.sdk.util.Debug;
import com.meltatia.virtualprinter.util.ByteConvert;
import com.meltatia.virtualprinter.util.PDFUtils;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The terminal's thermal printer over PrinterInterface. A negative result of the printer
 * becomes a DeviceException with that code.
 */
public class PrinterDeviceImpl implements PrinterDevice {

	/** Code of a DeviceException for a document that is no readable PDF. */
	public static final int ERROR_FORMAT = -7;

	private static final byte[] LF = { 0x0A };

	private static PrinterDevice instance = null;

	public static synchronized PrinterDevice getInstance() {
		if (instance == null) {
			instance = new PrinterDeviceImpl();
		}
		return instance;
	}

	private PrinterDeviceImpl() {
	}

	@Override
	public void open() throws DeviceException {
		Debug.debug("<<<<< printer open");
		check(PrinterInterface.open());
	}

	@Override
	public void close() throws DeviceException {
		Debug.debug("<<<<< printer close");
		check(PrinterInterface.close());
	}

	@Override
	public int queryStatus() throws DeviceException {
		return check(PrinterInterface.queryStatus());
	}

	/**
	 * Prints each page of the PDF as a raster image, its white bottom trimmed. A page that is
	 * white throughout prints nothing.
	 */
	@Override
	public void printPDF(InputStream inputStream) throws DeviceException {
		Bitmap[] pages = PDFUtils.convertPdf(POSTerminalImpl.getAndoridContext(), inputStream);
		if (pages == null) {
			throw new DeviceException(ERROR_FORMAT);
		}
		for (Bitmap page : pages) {
			Bitmap trimmed;
			try {
				trimmed = BitmapEdgeHelper.removeBottomWhiteEdge(page);
			} catch (Exception e) {
				Debug.debug(e.getMessage());
				continue;
			}
			check(PrinterInterface.begin());
			check(PrinterBitmapUtil.printBitmap(trimmed, 0, 0, true, 200));
			check(PrinterInterface.end());
		}
	}

	/** Writes the text in GBK, then a line feed. */
	@Override
	public void printlnText(String text) throws DeviceException {
		byte[] line = ByteConvert.concatBuff(text.getBytes(Charset.forName("GBK")), LF);
		check(PrinterInterface.begin());
		check(PrinterInterface.write(line, line.length));
		check(PrinterInterface.end());
	}

	private static int check(int result) throws DeviceException {
		if (result < 0) {
			throw new DeviceException(result);
		}
		return result;
	}
}
