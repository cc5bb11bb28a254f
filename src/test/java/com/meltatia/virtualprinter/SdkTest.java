/*
 * Robolectric tests of the SDK entry point. The terminal must list the printer, hand it out, tell
 * which devices exist by name and system property, and give the serial number from ro.serialno.
 * Through PrinterDeviceImpl, a PDF must print as one raster image with its bottom trimmed. Out of
 * paper, nothing must print. Printer errors and non-PDF input must become DeviceException codes.
 * printlnText must write GBK bytes and a line feed.
 */
package com.meltatia.virtualprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.meltatia.DeviceException;
import com.meltatia.POSTerminal;
import com.meltatia.printer.PrinterDevice;
import com.meltatia.sdk.printer.impl.PrinterDeviceImpl;
import com.meltatia.virtualprinter.Fixtures.Raster;
import com.meltatia.virtualprinter.format.PDFHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs 8 and 9: the terminal SDK's entry points and its printer device. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    private static final String PRINTER = "meltatia.device.printer";

    private File output;
    private POSTerminal terminal;

    @Before
    public void getTerminal() throws Exception {
        output = Fixtures.newPrinterOutput();
        terminal = POSTerminal.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void terminalListsAndGivesDevices() {
        // The overrides apply to this test only: with persist.wp.hw.msr set to none the msr device
        // must be missing, while msrExistsUnlessMarkedNone shows that it exists by default.
        ShadowSystemProperties.override("ro.serialno", "WP12345");
        ShadowSystemProperties.override("persist.wp.hw.msr", "none");

        assertTrue(Arrays.asList(terminal.listDevices()).contains(PRINTER));
        assertTrue(terminal.isDeviceExist(PRINTER));
        assertTrue(terminal.isDeviceExist("com.meltatia.device.printer"));
        assertFalse(terminal.isDeviceExist("meltatia.device.toaster"));
        assertFalse(terminal.isDeviceExist("meltatia.device.msr"));
        // getDevice must hand back the PrinterDeviceImpl singleton itself, and null for an unknown
        // name.
        assertSame(PrinterDeviceImpl.getInstance(), terminal.getDevice(PRINTER));
        assertNull(terminal.getDevice("meltatia.device.toaster"));
        assertEquals("WP12345", terminal.getTerminalSpec().getSerialNumber());
    }

    @Test
    public void msrExistsUnlessMarkedNone() {
        assertTrue(terminal.isDeviceExist("meltatia.device.msr"));
    }

    @Test
    public void pdfIsPrintedThroughPrinterDevice() throws Exception {
        PrinterDevice printer = (PrinterDevice) terminal.getDevice(PRINTER);

        // The output is read right after this call without waiting, so PDFHelper must have printed
        // before it returns.
        assertTrue(PDFHelper.getInstance().printPDF(printer, new ByteArrayInputStream(Fixtures.onePagePdf())));

        byte[] printed = Files.readAllBytes(output.toPath());
        Raster raster = new Raster(printed, 0);
        // The white bottom half is trimmed: 542 rows / 2 = 271, allowed 2 rows either way because
        // the edge of the black can shift by a row after scaling.
        assertEquals("the white bottom half trimmed", 384 * 841 / 595 / 2, raster.rows, 2);
        assertEquals(384, raster.blackDots(0));
        assertEquals(384, raster.blackDots(raster.rows - 1));
        assertEquals("\n\n\n\n", new String(printed, raster.end, printed.length - raster.end, "US-ASCII"));
    }

    @Test
    public void nothingIsPrintedOutOfPaper() throws Exception {
        System.setProperty("printer.paper", "out");

        assertFalse(PDFHelper.getInstance().printPDF((PrinterDevice) terminal.getDevice(PRINTER),
                new ByteArrayInputStream(Fixtures.onePagePdf())));
        // Not even an empty output file may be created, since newPrinterOutput deleted it.
        assertFalse(output.exists());
    }

    @Test
    public void printerErrorsBecomeDeviceExceptions() throws Exception {
        PrinterDevice printer = (PrinterDevice) terminal.getDevice(PRINTER);

        // On a printer that was never opened, queryStatus gets -1, which check turns into a
        // DeviceException with that code.
        DeviceException closed = assertThrows(DeviceException.class, printer::queryStatus);
        assertEquals(-1, closed.getCode());
        // convertPdf must give null for plain text, which printPDF reports as ERROR_FORMAT (-7).
        DeviceException noPdf = assertThrows(DeviceException.class,
                () -> printer.printPDF(new ByteArrayInputStream("hello".getBytes("US-ASCII"))));
        assertEquals(PrinterDeviceImpl.ERROR_FORMAT, noPdf.getCode());
    }

    @Test
    public void printlnTextWritesGbkTextAndLineFeed() throws Exception {
        PrinterDevice printer = (PrinterDevice) terminal.getDevice(PRINTER);

        printer.open();
        assertEquals(1, printer.queryStatus());
        printer.printlnText("小票 1");
        printer.close();

        // GBK encodes each of the two Chinese characters in 2 bytes, then comes the space and the
        // 1: 6 bytes, so index 6 of the 7-byte copy takes the line feed.
        byte[] expected = Arrays.copyOf("小票 1".getBytes(Charset.forName("GBK")), 7);
        expected[6] = '\n';
        assertArrayEquals(expected, Files.readAllBytes(output.toPath()));
    }
}
