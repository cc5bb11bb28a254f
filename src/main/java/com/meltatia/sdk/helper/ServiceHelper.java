/*
 * Finds the SDK system service by name through the hidden ServiceManager class and keeps it alive.
 * It registers a death listener that restarts the hosting component whenever the binder dies.
 */
package com.meltatia.sdk.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.meltatia.sdk.util.Logger;

import java.lang.reflect.Method;

public class ServiceHelper {


    public static final String SDK_SERVICE_NAME = "MeltaTiaSDK";

    public static IBinder getService(String name) {
        IBinder service = null;
        try {
            // ServiceManager is not public API, so it is reached by reflection; any failure is
            // caught and null is returned.
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            Method method = serviceManager.getMethod("getService", String.class);

            if (method != null) {
                // getService is static, so the target passed to invoke is not used.
                service = (IBinder) method.invoke(serviceManager, name);
                Logger.debug("getService = %s", service);
            } else {
                Logger.debug("get %s service failed!", name);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return service;
    }

    public static IBinder getPOSTerminalService() {
        return getService(SDK_SERVICE_NAME);
    }

    /**
     * Only a binder that was found is watched; a failed death registration is rethrown wrapped in
     * a RuntimeException, and null is returned unchanged.
     */
    public static IBinder getPOSTerminalService(Context context, String pkg, String cls) {
        IBinder service = getPOSTerminalService();
        if (service != null) {
            try {
                checkService(context, service, pkg, cls);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return service;
    }

    public static void initPOSTerminalService(Context context, String pkg, String cls) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, cls));
        // The "cmd" extra carries the service name to the started component.
        intent.putExtra("cmd", SDK_SERVICE_NAME);
        context.startService(intent);
    }

    public static void checkService(final Context context, IBinder service, final String pkg, final String cls) throws Exception {
        try {
            // When the service dies, it is started again with the "cmd" extra. If the binder is
            // already dead, linkToDeath fails: the service is started again and the error thrown.
            service.linkToDeath(new IBinder.DeathRecipient() {

                @Override
                public void binderDied() {
                    ServiceHelper.initPOSTerminalService(context, pkg, cls);
                }
            }, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            e.printStackTrace();
            initPOSTerminalService(context, pkg, cls);
            throw e;
        }
    }
}
