package com.meltatia.virtualprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.meltatia.virtualprinter.host.ShadowLocalServerSocket;
import com.meltatia.virtualprinter.util.ByteConvert;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;

/** What the tests share: the printer stand-in's output, a PDF, and the BtPrint socket. */
final class Fixtures {

    /** A fresh output file for the printer stand-in, paper present. */
    static File newPrinterOutput() throws IOException {
        File file = File.createTempFile("printer", ".out");
        file.delete();
        file.deleteOnExit();
        System.setProperty("printer.out", file.getPath());
        System.clearProperty("printer.paper");
        return file;
    }

    /** The output once it holds at least length bytes. */
    static byte[] awaitOutput(File file, int length) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (file.length() >= length) {
                return Files.readAllBytes(file.toPath());
            }
            Thread.sleep(100);
        }
        fail("the printer output has " + file.length() + " bytes, not " + length);
        return null;
    }

    /** An A4 page, black in its top half, white below. */
    static byte[] onePagePdf() throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                float width = PDRectangle.A4.getWidth();
                float height = PDRectangle.A4.getHeight();
                content.addRect(0, height / 2, width, height / 2);
                content.fill();
            }
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Connects to the BtPrint socket, sends each part in a write of its own, and disconnects. */
    static void sendToBtPrint(byte[]... parts) throws Exception {
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(ShadowLocalServerSocket.socketPath("BtPrint"));
        for (int i = 0; i < 100; i++) {
            try (SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
                channel.connect(address);
                for (byte[] part : parts) {
                    channel.write(ByteBuffer.wrap(part));
                    Thread.sleep(300);
                }
                return;
            } catch (IOException notYetListening) {
                Thread.sleep(100);
            }
        }
        fail("nothing listens on " + address);
    }

    /** A raster image (GS v 0) at offset: rows of bytes, a set bit a black dot. */
    static final class Raster {
        private static final byte[] GS_V_0 = { 0x1D, 0x76, 0x30, 0x00 };
        final int rowBytes;
        final int rows;
        final int end;
        private final byte[] data;
        private final int start;

        Raster(byte[] data, int offset) {
            assertEquals("GS v 0", offset, ByteConvert.indexOf(GS_V_0, 0, GS_V_0.length, data, offset, offset + GS_V_0.length));
            this.data = data;
            rowBytes = (data[offset + 4] & 0xFF) | (data[offset + 5] & 0xFF) << 8;
            rows = (data[offset + 6] & 0xFF) | (data[offset + 7] & 0xFF) << 8;
            start = offset + 8;
            end = start + rowBytes * rows;
        }

        /** The black dots in a row. */
        int blackDots(int row) {
            int count = 0;
            for (int i = 0; i < rowBytes; i++) {
                count += Integer.bitCount(data[start + row * rowBytes + i] & 0xFF);
            }
            return count;
        }
    }

    private Fixtures() {
    }
}
