/*
 * Robolectric tests of MeltaTiaPrintService as PrintSpoolerStandIn drives it. Discovery must
 * report exactly one printer, and a PDF job must print one raster image and complete. A job must
 * fail and print nothing when the paper is out or the document is no PDF. Each test gets a fresh
 * output file, so its length shows exactly what the job printed.
 */
package com.meltatia.virtualprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.print.PrintJobInfo;

import com.meltatia.virtualprinter.Fixtures.Raster;
import com.meltatia.virtualprinter.host.PrintSpoolerStandIn;
import com.meltatia.virtualprinter.print.BrarovikPrinterDiscoverySession;
import com.meltatia.virtualprinter.service.MeltaTiaPrintService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Jobs 6 and 7: the print service as the Android print spooler drives it. */
@RunWith(RobolectricTestRunner.class)
public class PrintServiceTest {

    private File output;
    private PrintSpoolerStandIn spooler;

    @Before
    public void bindPrintService() throws Exception {
        output = Fixtures.newPrinterOutput();
        spooler = new PrintSpoolerStandIn(MeltaTiaPrintService.class);
    }

    @Test
    public void discoveryReportsThePrinter() throws Exception {
        spooler.discover();

        assertEquals(1, spooler.printers.size());
        assertEquals(BrarovikPrinterDiscoverySession.PRINTER_NAME, spooler.printers.get(0).getName());
    }

    @Test
    public void pdfJobIsPrintedAndCompleted() throws Exception {
        spooler.discover();

        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.queue("page.pdf", Fixtures.onePagePdf()));

        Raster raster = new Raster(Fixtures.awaitOutput(output, 8), 0);
        // Unlike the BtPrint path, no line feed follows the image, so the output ends exactly at
        // raster.end.
        assertEquals(raster.end, output.length());
        assertEquals(384, raster.blackDots(10));
        assertEquals(0, raster.blackDots(raster.rows - 10));
    }

    @Test
    public void jobFailsWhenPrinterIsOutOfPaper() throws Exception {
        // With printer.paper set to out the printer reports no paper; newPrinterOutput clears the
        // property again for the next test.
        System.setProperty("printer.paper", "out");

        assertEquals(PrintJobInfo.STATE_FAILED, spooler.queue("page.pdf", Fixtures.onePagePdf()));
        assertEquals("The printer is out of paper", spooler.error);
        assertEquals(0, output.length());
    }

    @Test
    public void jobFailsWhenDocumentIsNoPdf() throws Exception {
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.queue("note.txt", "hello\n".getBytes(StandardCharsets.US_ASCII)));
        // Only part of the message is checked: it must say that the format is not supported.
        assertTrue(spooler.error, spooler.error.contains("not supported"));
        assertEquals(0, output.length());
    }

    @Test
    public void cancelRequestCancelsQueuedJob() throws Exception {
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.cancel());
    }
}
