/*
 * Prints a PDF stream in one of two ways: through a PrinterDevice that accepts the stream
 * directly, or by rendering the pages to bitmaps and sending each one through the static
 * PrinterInterface. Both paths open the printer first and close it in a finally block, so the
 * printer is released whether printing succeeds or throws. getInstance hands out one shared
 * instance.
 */
package com.meltatia.virtualprinter.format;

import android.content.Context;
import android.graphics.Bitmap;

import com.meltatia.DeviceException;
import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.sdk.printer.html.PrinterBitmapUtil;
import com.meltatia.virtualprinter.util.BitmapHelper;
import com.meltatia.virtualprinter.util.Logger;
import com.meltatia.virtualprinter.util.PDFUtils;

import java.io.InputStream;

public class PDFHelper {
    private volatile static PDFHelper instance = null;

    private PDFHelper() {
    }

    /**
     * Double-checked locking: the volatile field lets the second null check inside the lock see a
     * fully built instance, so concurrent first calls create only one object.
     */
    public static PDFHelper getInstance() {
        if (instance == null) {
            synchronized (PDFHelper.class) {
                if (instance == null) {
                    instance = new PDFHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Prints only when queryStatus returns 1, then feeds three blank lines. Any other status logs
     * an error and returns false, and a DeviceException also yields false after the device is
     * closed.
     */
    public boolean printPDF(PrinterDevice dev, InputStream inputStream) {

        try {
            dev.open();
            if (dev.queryStatus() == 1) {
                dev.printPDF(inputStream);
                dev.printlnText("\n\n\n");
                return true;

            } else {
                Logger.error("缺纸");
                return false;
            }
        } catch (DeviceException e) {
            e.printStackTrace();
        } finally {
            try {
                dev.close();
            } catch (DeviceException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns false when conversion yields null. A failure on one page is caught inside the loop
     * so later pages still print, and true is returned once every page has been tried.
     */
    public boolean printPDF(Context context, InputStream inputStream) {

        Bitmap[] pdfBitmap = PDFUtils.convertPdf(context, inputStream);
        if (pdfBitmap != null) {
            try {
                if (!PrinterInterface.isOpened()) {
                    PrinterInterface.open();
                }
                for (Bitmap bitmap : pdfBitmap) {
                    Bitmap printerBmp = BitmapHelper.generateProcessBitmap(context, bitmap);
                    try {
                        if (PrinterInterface.isOpened()) {
                            PrinterInterface.begin();

                            Logger.debug("+printPdfTarget");
                            PrinterBitmapUtil.printBitmap(printerBmp, 0, 0, true, 200);

                            Logger.debug("-printPdfTarget");
                            PrinterInterface.end();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (PrinterInterface.isOpened()) {
                    PrinterInterface.end();
                    PrinterInterface.close();
                }
            }
        }
        return false;
    }
}
