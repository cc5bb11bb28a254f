/*
 * Robolectric tests of printing through the BtPrint local socket. Plain data must reach the
 * printer output unchanged, and data that starts with %PDF must come out once as a GS v 0 raster
 * image. Each connection must end with a line feed and the printer closed. Further tests call the
 * dithering helper, PrintFilter and FileUtils.comparePath directly. Output is read back from the
 * file that Fixtures.newPrinterOutput names, polled until it reaches the expected length.
 */
package com.meltatia.virtualprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.virtualprinter.Fixtures.Raster;
import com.meltatia.virtualprinter.service.MainService;
import com.meltatia.virtualprinter.tmp.PrintFilter;
import com.meltatia.virtualprinter.tmp.PrintFilter.Edition;
import com.meltatia.virtualprinter.util.BitmapHelper;
import com.meltatia.virtualprinter.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Jobs 4 and 5: printing what an app sends to the BtPrint socket. */
@RunWith(RobolectricTestRunner.class)
public class BtPrintTest {

    private File output;

    @Before
    public void startMainService() throws Exception {
        output = Fixtures.newPrinterOutput();
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
    }

    /** Each connection ends with the printer closed. */
    @After
    public void awaitPrinterClosed() throws Exception {
        // Waits up to about ten seconds (100 polls, 100 ms apart) for the service to close the
        // printer after the disconnect.
        for (int i = 0; i < 100 && PrinterInterface.isOpened(); i++) {
            Thread.sleep(100);
        }
        assertFalse(PrinterInterface.isOpened());
    }

    @Test
    public void escPosTextIsPrintedThenLineFeedOnDisconnect() throws Exception {
        assertPrintedRawThenLineFeed("\u001b@line one\nline two\n");
    }

    @Test
    public void pdfIsPrintedAsRasterImage() throws Exception {
        Fixtures.sendToBtPrint(Fixtures.onePagePdf());

        Raster raster = awaitRasterAndLineFeed();
        assertEquals(384 / 8, raster.rowBytes);
        // Integer division gives 384 * 841 / 595 = 542 rows. Row 10 lies in the black top half.
        // Row rows - 10 must be white, so on this path the white bottom is not trimmed.
        assertEquals("A4, 595 x 841 points, 384 dots wide", 384 * 841 / 595, raster.rows);
        assertEquals(384, raster.blackDots(10));
        assertEquals(0, raster.blackDots(raster.rows - 10));
    }

    @Test
    public void pdfSplitOverSeveralReadsIsPrintedOnce() throws Exception {
        byte[] pdf = Fixtures.onePagePdf();
        // Sent in thirds, each written 300 ms apart by sendToBtPrint, so the service must join the
        // reads before it renders the PDF.
        int third = pdf.length / 3;

        Fixtures.sendToBtPrint(Arrays.copyOfRange(pdf, 0, third), Arrays.copyOfRange(pdf, third, 2 * third),
                Arrays.copyOfRange(pdf, 2 * third, pdf.length));

        Raster raster = awaitRasterAndLineFeed();
        // The output must end right after one image and its line feed, so the PDF was printed
        // neither per part nor twice.
        assertEquals(raster.end + 1, output.length());
        assertEquals(384, raster.blackDots(10));
    }

    @Test
    public void dataNotStartingWithPdfMarkIsPrintedRaw() throws Exception {
        // The leading space puts %PDF at offset 1, so the start check, which needs offset 0, fails
        // and the bytes go out raw.
        assertPrintedRawThenLineFeed(" %PDF-1.4\n%%EOF\n");
    }

    @Test
    public void ditherLeavesOnlyBlackAndNearWhite() {
        Bitmap gradient = Bitmap.createBitmap(64, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 8; y++) {
                gradient.setPixel(x, y, Color.rgb(x * 4, x * 4, x * 4));
            }
        }

        Bitmap dithered = BitmapHelper.processByFloydSteinbergDithering(gradient);

        boolean black = false;
        boolean white = false;
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 8; y++) {
                int gray = Color.red(dithered.getPixel(x, y));
                // Each dithered pixel must be pure black (0) or the white level 250, and both
                // levels must occur somewhere.
                assertTrue("gray " + gray, gray == 0 || gray == 250);
                black |= gray == 0;
                white |= gray == 250;
            }
        }
        assertTrue(black && white);
    }

    @Test
    public void printFilterWithoutEditionsCountsWhatThePrinterTook() throws Exception {
        // The printer is opened around the write and closed in finally, so a failed assert does
        // not leave it open for the @After check.
        PrinterInterface.open();
        try {
            // With no editions, the result is the number of bytes taken: all 4 of "abc" plus the
            // newline.
            assertEquals(4, new PrintFilter().write("abc\n".getBytes(StandardCharsets.US_ASCII), 0, 4));
        } finally {
            PrinterInterface.close();
        }
    }

    @Test
    public void printFilterEditsTheLinesFromTheOffset() throws Exception {
        PrintFilter filter = new PrintFilter() {
            @Override
            public Edition[] getFilter() {
                return new Edition[] {
                        new Edition("left", Edition.Operation.InsertAtLeft, new byte[] { 'b' }, (byte) '<'),
                        new Edition("right", Edition.Operation.InsertAtRight, new byte[] { 'z' }, (byte) '1', (byte) '2') };
            }
        };
        StringBuilder zs = new StringBuilder();
        StringBuilder edited = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            zs.append('z');
            edited.append("z12");
        }

        PrinterInterface.open();
        try {
            // Offset 4 skips XXXX, so "abc\n" becomes "a<bc\n" and the result is its 5 bytes.
            assertEquals(5, filter.write("XXXXabc\n".getBytes(StandardCharsets.US_ASCII), 4, 4));
            filter.write((zs + "\n").getBytes(StandardCharsets.US_ASCII), 0, 101);
        } finally {
            PrinterInterface.close();
        }
        // 306 bytes: "a<bc\n" is 5, the 100 edited "z12" groups are 300, and the newline is 1.
        assertEquals("a<bc\n" + edited + "\n", new String(Fixtures.awaitOutput(output, 306), StandardCharsets.US_ASCII));
    }

    @Test
    public void samePathsCompareEqual() throws Exception {
        File file = File.createTempFile("same", ".path");
        file.deleteOnExit();
        assertTrue(FileUtils.comparePath(file.getPath(), file.getAbsolutePath()));
        assertFalse(FileUtils.comparePath(file.getPath(), file.getPath() + ".missing"));
    }

    private void assertPrintedRawThenLineFeed(String text) throws Exception {
        Fixtures.sendToBtPrint(text.getBytes(StandardCharsets.US_ASCII));

        // One byte more than the text, for the line feed that ends the connection.
        byte[] printed = Fixtures.awaitOutput(output, text.length() + 1);
        assertEquals(text + "\n", new String(printed, StandardCharsets.US_ASCII));
    }

    /** The raster image at the start of the output, once the LF of the disconnect follows it. */
    private Raster awaitRasterAndLineFeed() throws Exception {
        // Reads the 8-byte header first to learn the image size, then waits for the byte after the
        // image, which must be the line feed.
        Raster raster = new Raster(Fixtures.awaitOutput(output, 8), 0);
        byte[] printed = Fixtures.awaitOutput(output, raster.end + 1);
        raster = new Raster(printed, 0);
        assertEquals('\n', printed[raster.end]);
        return raster;
    }
}
