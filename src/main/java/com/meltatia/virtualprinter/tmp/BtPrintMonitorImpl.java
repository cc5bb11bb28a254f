/*
 * Provides one lazily created monitor that, when started, fetches the SocketConverter instance for
 * the given context and then signals the caller's handler with an empty message whose code is 0.
 */
package com.meltatia.virtualprinter.tmp;

import android.content.Context;
import android.os.Handler;

import com.meltatia.virtualprinter.monitor.IBtPrintMonitor;

public class BtPrintMonitorImpl implements IBtPrintMonitor {

    private static IBtPrintMonitor impl = null;
    
    public static IBtPrintMonitor getInstance() {
        if (impl == null) {
            impl = new BtPrintMonitorImpl();
        }
        return impl;
    }
    
    private BtPrintMonitorImpl() {        
    }

    @Override
    public void startMonitor(Context context, Handler monitorHandle) {
        SocketConverter.getInstance(context);        
        // The signal is sent only after getInstance returns.
        monitorHandle.sendEmptyMessage(0);
    }
}
