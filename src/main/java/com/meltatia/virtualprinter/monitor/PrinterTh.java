/*
 * Loops forever taking the next queued line from the collector and opening the printer if it is
 * not open. The line is written between begin and end only when queryStatus returns 1, and a
 * status of 0 is logged as out of paper. Any exception leaves the loop, and the printer is closed
 * if it is open.
 */
package com.meltatia.virtualprinter.monitor;

import com.meltatia.jniinterface.PrinterInterface;
import com.meltatia.virtualprinter.util.Logger;

public class PrinterTh extends Thread {

    private ICollector collector;

    public PrinterTh(ICollector collector) {
        this.collector = collector;
    }

    @Override
    public void run() {

        try {
            while (true) {

                byte[] data = collector.takeDataInLine();
                if (!PrinterInterface.isOpened()) {

                    int ret = PrinterInterface.open();
                    if (ret < 0) {
                        Logger.error("open printer failed! error code is %s", ret);
                    }
                }

                // A null from an interrupted take makes data.length throw here, which ends the
                // thread through the outer catch.
                Logger.debug("=Take line<" + data + ">[" + data.length + "]");

                if (PrinterInterface.isOpened()) {
                    int status = PrinterInterface.queryStatus();
                    if (status == 1) {
                        PrinterInterface.begin();
                        PrinterInterface.write(data, data.length);
                        PrinterInterface.end();
                        status = PrinterInterface.queryStatus();
                    }

                    if (status == 0) {
                        Logger.debug("Printer out of paper!");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (PrinterInterface.isOpened()) {
                Logger.debug("run(%s)", collector);
                PrinterInterface.close();
            }
        }


    }
}
