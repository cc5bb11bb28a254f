/*
 * Contract for starting the print monitor, plus the local socket name that AccepterTh listens on.
 */
package com.meltatia.virtualprinter.monitor;

import android.content.Context;
import android.os.Handler;

public interface IBtPrintMonitor {
    boolean DBG = true;
    String SOCKET_ADDRESS = "BtPrint";
    String SERVICE_NAME = SOCKET_ADDRESS;

    /**
     * 开始监听
     */
    void startMonitor(Context context, Handler handler);
}
