package com.meltatia.virtualprinter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.meltatia.sdk.printer.html.PrinterBitmapUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class PDFUtils {

	private static final byte[] PDF_START = { '%', 'P', 'D', 'F' };

	/** 检测数据是否为PDF开始标识 */
	public static boolean checkDataIsPDFStart(byte[] data) {
		return 0 == ByteConvert.indexOf(PDF_START, 0, PDF_START.length, data, 0, Math.min(data.length, PDF_START.length));
	}

	public static Bitmap[] convertPdf(Context context, byte[] data) {
		return convertPdf(context, new ByteArrayInputStream(data));
	}

	/**
	 * One white bitmap a page, as wide as the printer's line and as high as the page's ratio
	 * gives; null when the data is no readable PDF. The stream is read to its end, not closed.
	 */
	public static Bitmap[] convertPdf(Context context, InputStream input) {
		File file = new File(context.getCacheDir(), "print_" + Thread.currentThread().getId() + ".pdf");
		try {
			if (!FileUtils.copy(input, file)) {
				return null;
			}
			PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
			try {
				Bitmap[] pages = new Bitmap[renderer.getPageCount()];
				for (int i = 0; i < pages.length; i++) {
					PdfRenderer.Page page = renderer.openPage(i);
					int height = PrinterBitmapUtil.LINE_DOTS * page.getHeight() / page.getWidth();
					pages[i] = Bitmap.createBitmap(PrinterBitmapUtil.LINE_DOTS, height, Bitmap.Config.ARGB_8888);
					pages[i].eraseColor(Color.WHITE);
					page.render(pages[i], null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
					page.close();
				}
				return pages;
			} finally {
				renderer.close();
			}
		} catch (Exception e) {
			Logger.error("convertPdf failed: %s", e);
			return null;
		} finally {
			file.delete();
		}
	}
}
