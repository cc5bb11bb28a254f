package com.meltatia.virtualprinter.host;

import android.os.IBinder;

import com.brarovik.log.server.ext.ILogServerExt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the log server ext, another app's service
 * (com.brarovik.log.server.ext/.LogServerExtService) that restarts a registered service when it
 * dies: it records each service registered with listenerDiedByServiceName as "package service".
 * Robolectric hands it to MainService's bindService.
 */
public class LogServerStandIn extends ILogServerExt.Stub {

    public final List<String> registered = new CopyOnWriteArrayList<>();

    @Override
    public void listenerDiedByServiceName(IBinder who, String pkgName, String action) {
        registered.add(pkgName + " " + action);
    }

    @Override
    public void listenerDied(IBinder who) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public String saveExtensionLog(int logId, boolean logEnable) {
        throw new UnsupportedOperationException("not called by the app");
    }
}
