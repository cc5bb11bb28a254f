package com.meltatia.virtualprinter.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android print spooler, the host program that binds a print service: it
 * drives the service through the binder that onBind gives, idling the main looper after each
 * call as the spooler's messages would, serves one job's document, and records the printers
 * added and the job's state and error as the service sets them.
 */
public class PrintSpoolerStandIn extends IPrintServiceClient.Stub {

    public final List<PrinterInfo> printers = new ArrayList<>();
    public final PrintJobInfo job = new PrintJobInfo();
    public String error;
    private final IPrintService service;
    private byte[] document;

    /** Creates and binds the print service. */
    public PrintSpoolerStandIn(Class<? extends PrintService> serviceClass) throws RemoteException {
        IBinder binder = Robolectric.buildService(serviceClass).create().get()
                .onBind(new Intent(PrintService.SERVICE_INTERFACE));
        service = IPrintService.Stub.asInterface(binder);
        service.setClient(this);
        idle();
        job.setId(new PrintJobId());
        job.setState(PrintJobInfo.STATE_QUEUED);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void discover() throws RemoteException {
        service.createPrinterDiscoverySession();
        idle();
        service.startPrinterDiscovery(new ArrayList<PrinterId>());
        idle();
    }

    /** Queues a job for the document; gives the job's state once the service has handled it. */
    public int queue(String name, byte[] document) throws RemoteException {
        this.document = document;
        job.setLabel(name);
        job.setDocumentInfo(new PrintDocumentInfo.Builder(name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build());
        service.onPrintJobQueued(job);
        idle();
        return job.getState();
    }

    /** Asks the service to cancel the job; gives the job's state then. */
    public int cancel() throws RemoteException {
        service.requestCancelPrintJob(job);
        idle();
        return job.getState();
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        return job;
    }

    @Override
    public boolean setPrintJobState(PrintJobId printJobId, int state, String error) {
        job.setState(state);
        this.error = error;
        return true;
    }

    /** Writes the document from another thread, since a pipe holds 64 KiB. */
    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId printJobId) {
        try {
            ParcelFileDescriptor sink = fd.dup();
            new Thread(() -> {
                try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(sink)) {
                    out.write(document);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onPrintersAdded(ParceledListSlice printers) {
        for (Object printer : printers.getList()) {
            this.printers.add((PrinterInfo) printer);
        }
    }

    @Override
    public List<PrintJobInfo> getPrintJobInfos() {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public boolean setPrintJobTag(PrintJobId printJobId, String tag) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void setProgress(PrintJobId printJobId, float progress) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void setStatus(PrintJobId printJobId, CharSequence status) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void setStatusRes(PrintJobId printJobId, int status, CharSequence appPackageName) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void onPrintersRemoved(ParceledListSlice printerIds) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
        throw new UnsupportedOperationException("not called by the app");
    }
}
