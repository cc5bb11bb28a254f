/*
 * Runs a local-socket print server: a lazily created singleton starts one thread that accepts
 * connections on the monitor's socket address and hands each to a pooled Receiver, plus one
 * Printer thread that drains a shared queue. Receivers read each connection in 4096-byte chunks
 * and queue every plain chunk at once as its own Target, while chunks that begin a PDF are
 * accumulated until the end marker appears and are then queued as one PDF target. The single
 * Printer thread takes targets in queue order, writing raw bytes straight to PrinterInterface or
 * rendering PDFs to bitmaps page by page. When a connection ends, a close target is queued so the
 * printer is closed after that connection's data. getFilter builds a fixed list of byte edits for
 * the base filter.
 */
package com.meltatia.virtualprinter.tmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.sdk.printer.html.PrinterBitmapUtil;
import com.meltatia.virtualprinter.monitor.IBtPrintMonitor;
import com.meltatia.virtualprinter.util.BitmapHelper;
import com.meltatia.virtualprinter.util.ByteConvert;
import com.meltatia.virtualprinter.util.Logger;
import com.meltatia.virtualprinter.util.PDFUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketConverter extends PrintFilter
{
    /**
     * The log tag is the simple name of IBtPrintMonitor, not of this class, so these log lines
     * appear under that tag.
     */
    private static final String TAG = IBtPrintMonitor.class.getSimpleName();

    private static final boolean DBG = true;

    /**
     * Single instance; creating it starts the accepting and printing threads, so getInstance must
     * be called once before anything is served.
     */
    private static SocketConverter instance;

    /**
     * Cached pool, so each accepted connection runs in its own Receiver task and several
     * connections can be read at the same time.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Unbounded queue shared by all Receivers as producers and the one Printer as consumer; chunks
     * from concurrent connections can interleave here, but each connection's own chunks keep their
     * order.
     */
    private static final LinkedBlockingQueue<Target> targets = new LinkedBlockingQueue<Target>();

    /**
     * Synchronized so concurrent first calls cannot build two instances and start two pairs of
     * threads; later calls ignore their context argument.
     */
    public static synchronized SocketConverter getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new SocketConverter(context);
        }

        return instance;
    }

    private SocketConverter(Context context)
    {
        // Accepter binds the server socket on its own thread, so a bind failure is only logged
        // there and the Printer thread still starts.
        new Accepter(context).start();

        new Printer(context).start();
    }

    /**
     * Closes each argument in turn; null entries are skipped, and an IOException from one is
     * logged so the remaining ones still get closed.
     */
    public static void tryClose(Closeable... xs)
    {
        for (Closeable x : xs)
        {
            if (x != null)
            {
                try
                {
                    x.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class Accepter extends Thread
    {
        private Context context;

        public Accepter(Context context)
        {
            this.context = context;
        }

        @Override
        public void run()
        {
            // Preincremented before each accept, so the first connection gets id 1 and ids stay
            // positive, apart from Target.ID_CLOSE_PRINTER.
            int count = 0;
            LocalServerSocket server = null;

            // Any exception from binding or accept leaves the loop, and the finally closes the
            // server, after which no new connections are accepted.
            try
            {
                server = new LocalServerSocket(IBtPrintMonitor.SOCKET_ADDRESS);

                while((++count) > 0)
                {
                    LocalSocket socket = server.accept();
                    Log.d(TAG, "=accept<" + count + ">");
                    // Handing the socket to the pool keeps this thread free to accept the next
                    // connection while earlier ones are still being read.
                    threadPool.execute(new Receiver(context, count, socket));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (server != null)
                    {
                        server.close();
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    private static class Receiver implements Runnable
    {
        int id;
        Context context;
        LocalSocket socket;

        public Receiver(Context context, int id, LocalSocket socket)
        {
            this.context = context;
            this.id = id;
            this.socket = socket;
        }

        @Override
        public void run()
        {
            InputStream is = null;
            OutputStream os = null;
            boolean success = false;
            try
            {
                if (DBG)
                    Log.d(TAG, "+Receive:connected<" + id + ">");

                is = socket.getInputStream();
                // The output stream is only fetched to be null-checked and closed; process reads
                // the input alone.
                os = socket.getOutputStream();
                if (is != null && os != null)
                {
                    success = process(is);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Streams and socket are closed whether process returned or an IOException was
                // thrown.
                tryClose(is, os, socket);
                if (DBG)
                    Log.d(TAG, "-Receive:disconnected<" + id + "> = " + success);
            }

        }

        /** 检测数据是否为PDF结束标识 */
        private boolean checkDataIsPDFEnd(byte[] data)
        {
            // Only the last six bytes are decoded with the default charset and searched, so data
            // ending in "%%EOF\n" matches but data ending in "%%EOF\r\n" does not, since its last
            // six bytes are "%EOF\r\n"; arrays of six bytes or fewer always give false.
            if (data.length > 6)
            {
                String str = new String(data, data.length - 6, 6);
                if (str.contains("%%EOF"))
                {
                    Logger.debug("checkDataIsPDFEnd:%s", str);
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns true only when the stream ended normally (read returned -1); an exception sets
         * len to -2 and gives false, and in both cases a close target is queued after the last
         * data.
         */
        private boolean process(InputStream is)
        {
            Logger.debug("-process");
            boolean pdfFlag = false;
            int len = 0;
            Target pdfTarget = null;
            boolean pdfEndFlag = false;
            byte[] buf = new byte[4096];
            // a read or processing error ends the loop with len = -2
            while (len >= 0)
            {
                try
                {
                    // Blocks until data arrives, the stream ends (-1) or an error is thrown; -1
                    // ends the loop at the next check.
                    len = is.read(buf);
                    if (len > 0)
                    {
                        Log.d(TAG, "=Add<" + id + ">[" + len + "]");
                        // The copy is needed because buf is reused on the next read while the
                        // queued Target may still be waiting for the Printer.
                        byte[] tmp = new byte[len];
                        System.arraycopy(buf, 0, tmp, 0, len);
                        //current data is pdf data ?
                        if (pdfFlag)
                        {
                            if (pdfTarget != null)
                            {
                                // Each further chunk is appended to the growing PDF, so the whole
                                // document is held in memory until its end marker is seen.
                                pdfTarget.data = ByteConvert.concatBuff(pdfTarget.data, tmp);
                            }
                            else
                            {
                                Logger.debug("Happen error! pdf target is null!");
                            }
                        }
                        else
                        {
                            // Only a chunk read while no PDF is pending is tested for a PDF start;
                            // if the test fails it is queued as raw data below.
                            pdfFlag = PDFUtils.checkDataIsPDFStart(tmp);
                            if (pdfFlag)
                            {
                                //save current pdf data and print by pdf mode.
                                pdfTarget = new Target(id, tmp, true);
                            }
                        }

                        if (pdfFlag)
                        {
                            // The end test runs on the whole accumulated data, so a marker split
                            // across two reads is still found, as is one arriving in the same
                            // chunk as the start.
                            pdfEndFlag = checkDataIsPDFEnd(pdfTarget.data);
                            //data is pdf data and its end marker has arrived, print pdf data.
                            if (pdfEndFlag)
                            {
                                Logger.debug("start print pdf.");
                                targets.add(pdfTarget);
                                // the PDF is complete: later data starts anew
                                pdfFlag = false;
                            }
                        }
                        else
                        {
                            // Raw data is queued as it arrives, one Target per read.
                            targets.add(new Target(id, tmp));
                        }
                    }
                }
                catch (Exception e)
                {
                    len = -2;
                    e.printStackTrace();
                }
            }

            try
            {
                Logger.debug("+process: len = %s", len);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Queued after every connection, even after an error; printTarget writes this data and
            // then closes the printer. A PDF whose end marker never arrived is not queued at all.
            targets.add(new Target(Target.ID_CLOSE_PRINTER, LF));

            return len == -1;
        }

    }

    /**
     * Non-static because it calls the outer instance's printPdfTarget and printTarget.
     */
    private class Printer extends Thread
    {
        private Context mContext;

        public Printer(Context context)
        {
            mContext = context;
        }

        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    // Blocks while the queue is empty; as the only consumer, this thread prints
                    // targets one at a time in queue order.
                    Target target = targets.take();
                    if (DBG)
                    {
                        Log.d(TAG, "=Take<" + target.id + ">[" + target.data.length + "]");
                    }

                    if (target.pdfFlag)
                    {
                        Logger.debug("startPrintPDF(%s)", target.data.length);
                        printPdfTarget(mContext, target);
                    }
                    else
                    {
                        printTarget(target);
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupt is only logged and the loop goes on taking targets.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * If convertPdf returns null nothing is printed; otherwise a failing page is logged and
     * skipped, and the finally ends and closes the printer after every PDF, so the next raw target
     * reopens it.
     */
    private void printPdfTarget(Context context, Target target)
    {
        Bitmap[] bitmaps = PDFUtils.convertPdf(context, target.data);
        if (bitmaps != null)
        {
            try
            {
                if (!PrinterInterface.isOpened())
                    PrinterInterface.open();

                for (Bitmap bitmap : bitmaps)
                {
                    Bitmap toPrint = BitmapHelper.generateProcessBitmap(context, bitmap);
                    try
                    {
                        if (PrinterInterface.isOpened())
                        {
                            // Each page is printed inside its own begin/end pair.
                            PrinterInterface.begin();
                            Logger.debug("+printPdfTarget");
                            PrinterBitmapUtil.printBitmap(toPrint, 0, 0, true, 200);
                            Logger.debug("-printPdfTarget");
                            PrinterInterface.end();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                if (PrinterInterface.isOpened())
                {
                    PrinterInterface.end();
                    PrinterInterface.close();
                }
            }
        }
    }

    private void printTarget(Target target)
    {
        // len is the whole target, so each write sends exactly one queued chunk, or one sentinel.
        int len = target.data.length;
        int result = 0;

        if (DBG)
        {
            Log.d(TAG, ByteConvert.buf2String(
                    "+Print<" + target.id + ">[" + len + "]: ",
                    target.data, 0, len, false));
        }

        try
        {
            if (!PrinterInterface.isOpened())
            {
                result = PrinterInterface.open();
                if (DBG)
                {
                    Log.d(TAG, "PrinterInterface.open() ! result = " + result);
                }

                // A status of 0 is only logged as out of paper; the write below is still
                // attempted.
                int status = PrinterInterface.queryStatus();
                if (status == 0)
                {
                    Logger.error("The printer is out of paper!");
                }

                // Pause after opening, before the first begin and write.
                Thread.sleep(300);
            }
            if (PrinterInterface.isOpened())
            {
                PrinterInterface.begin();
                result = PrinterInterface.write(target.data, len);
                if (DBG)
                {
                    Log.d(TAG, "result.write = " + result + ", size = " + len);
                }
                PrinterInterface.end();
                // Only the close target queued at the end of a connection closes the printer,
                // after its own data is written; ordinary targets leave it open for the next
                // chunk.
                if (target.id == Target.ID_CLOSE_PRINTER && PrinterInterface.isOpened()) //close PrinterInterface
                {
                    result = PrinterInterface.close();
                    if (DBG)
                    {
                        Log.d(TAG, "PrinterInterface.close() ! result = " + result);
                    }
                }
            }
            else
            {
                // If opening failed the target is dropped, not retried.
                Logger.debug("printTarget failed! reason: print is not open.");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if (DBG)
        {
            Log.d(TAG, "-Print<" + target.id + ">[" + len + "] = " + len);
        }
    }

    private static class Target
    {
        /**
         * Negative, so it cannot equal a connection id, which starts at 1.
         */
        public final static int ID_CLOSE_PRINTER = -999;

        public Target(int id, byte[] data)
        {
            this.id = id;
            this.data = data;
            this.pdfFlag = false;
        }

        public Target(int id, byte[] data, boolean pdfFlag)
        {
            this.id = id;
            this.data = data;
            this.pdfFlag = pdfFlag;
        }

        /**
         * Connection number from Accepter, or ID_CLOSE_PRINTER for the end-of-connection target.
         */
        int id;
        byte[] data;
        /**
         * True marks accumulated PDF data, which the Printer routes to printPdfTarget instead of a
         * raw write.
         */
        boolean pdfFlag;
    }

    @Override
    public Edition[] getFilter()
    {
        // The customer is fixed here, so the switch always takes this one branch and the other
        // branch's edits are never added.
        Customer customer = Customer.BAILIAN;
        ArrayList<Edition> filter = new ArrayList<>();
        switch (customer)
        {
            case BAILIAN:
                filter.add(new Edition("", Edition.Operation.Remove, new byte[]{}, null));
                filter.add(new Edition("", Edition.Operation.Replace, new byte[]{}, (byte) 0x1D, (byte) 0x21, (byte) 0x11));
                break;
            case MEITUAN:
                filter.add(new Edition("", Edition.Operation.Remove, new byte[]{0x0D}, null));
                filter.add(new Edition("", Edition.Operation.MoveToBOL, new byte[]{}, null));
                filter.add(new Edition("", Edition.Operation.MoveToBOL, new byte[]{}, null));
                filter.add(new Edition("", Edition.Operation.MoveToBOL, new byte[]{}, null));
                break;
        }

        // Edits shared by every customer, appended after the customer-specific ones; the returned
        // array keeps this insertion order.
        filter.add(new Edition("", Edition.Operation.Remove, new byte[]{}, null));
        filter.add(new Edition("", Edition.Operation.Replace, new byte[]{0x00, 0x0D}, (byte) 0x0));
        filter.add(new Edition("", Edition.Operation.Replace, new byte[]{}, (byte) 0x1D, (byte) 0x21, (byte) 0x00, (byte) 0x1b, (byte) 0x45, (byte) 0x00));
        filter.add(new Edition("", Edition.Operation.Replace, new byte[]{}, (byte) 0x1D, (byte) 0x21, (byte) 0x11, (byte) 0x1b, (byte) 0x45, (byte) 0x01));
        filter.add(new Edition("", Edition.Operation.Replace, new byte[]{}, (byte) 0x1D, (byte) 0x21, (byte) 0x01));
        filter.add(new Edition("", Edition.Operation.Replace, new byte[]{}, (byte) 0x1D, (byte) 0x21, (byte) 0x10));

        return filter.toArray(new Edition[filter.size()]);
    }

    public enum Customer
    {
        MEITUAN, BAILIAN
    }
}
