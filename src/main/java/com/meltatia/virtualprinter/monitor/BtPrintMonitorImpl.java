/*
 * Builds the collector, a PrinterTh that drains it and an AccepterTh that feeds it, then starts
 * both threads; the null checks make later calls do nothing once started.
 */
package com.meltatia.virtualprinter.monitor;

import android.content.Context;
import android.os.Handler;

public class BtPrintMonitorImpl implements IBtPrintMonitor {

    private ICollector collector;
    private PrinterTh printerTh;
    private AccepterTh accepterTh;

    @Override
    public void startMonitor(final Context context, Handler handler) {
        if (printerTh == null && collector == null && accepterTh == null) {

            collector = new CollectorImpl(context);
            printerTh = new PrinterTh(collector);
            accepterTh = new AccepterTh(context, collector.getListener());
            printerTh.start();
            accepterTh.start();
        }
    }
}
