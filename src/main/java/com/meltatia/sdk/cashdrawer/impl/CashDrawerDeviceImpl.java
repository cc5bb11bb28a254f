/*
 * Drives a cash drawer through one shared instance, choosing by terminal model between a native
 * interface and a bound adapter service. For the D3, W22 and rk3288 models, open binds the adapter
 * service and waits for its connection callback to release a semaphore, and kickOut then calls
 * that service. Other models call CashDrawerInterface directly. The model string is read once,
 * when the instance is first created. open must come before kickOut and close, which both run
 * checkNotOpened first.
 */
package com.meltatia.sdk.cashdrawer.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.meltatia.DeviceException;
import com.meltatia.apiadapter.aidl.IApiAdapterService;
import com.meltatia.cashdrawer.CashDrawerDevice;
import com.meltatia.jniinterface.CashDrawerInterface;
import com.meltatia.jniinterface.SDKConstant;
import com.meltatia.sdk.common.Common;
import com.meltatia.sdk.impl.AbstractDevice;
import com.meltatia.sdk.impl.POSTerminalImpl;
import com.meltatia.sdk.util.Debug;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CashDrawerDeviceImpl extends AbstractDevice implements CashDrawerDevice {
	
	private static CashDrawerDevice instance = null;
	/**
	 * Stays "" until getInstance first runs, and an empty string matches no adapter model.
	 */
	private static String wpModel = "";
	public static CashDrawerDevice getInstance() {
		if (null == instance) {
			instance = new CashDrawerDeviceImpl();
			wpModel = Common.getWPModel();
		}

		return instance;
	}

	protected CashDrawerDeviceImpl() {

	}

	@Override
	public void open() throws DeviceException {
		// The no-argument form opens device ID 0.
		open(0);
	}

	@Override
	public synchronized void open(int ID) throws DeviceException {
		Debug.debug("<<<<<cashdrawer open");
		checkDefaultID(ID);
		checkOpened();
			
		if (wpModel.equalsIgnoreCase("D3") || wpModel.equalsIgnoreCase("W22") || wpModel.equalsIgnoreCase("rk3288")) {
			isOpened = true;
			bindAdapterAidl();
		} else {
			// On the native path a negative result becomes an exception and the state is left
			// unopened; currentID is recorded only on this path.
			int ret = CashDrawerInterface.open();
			if (ret < 0) {
				throwsExceptionByErrorResult(ret);
			} else {
				isOpened = true;
				currentID = ID;
			}
		}
		Debug.debug("cashdrawer open>>>>>");

	}

	@Override
	public synchronized void close() throws DeviceException {
		Debug.debug("<<<<<cashdrawer close");
		checkNotOpened();
		// The flag is cleared before releasing, so a failing native close still leaves the device
		// marked closed.
		isOpened = false;

		if (wpModel.equalsIgnoreCase("D3")|| wpModel.equalsIgnoreCase("W22")  || wpModel.equalsIgnoreCase("rk3288") ) {
			// Unbinds the same connection object that bindAdapterAidl registered.
			POSTerminalImpl.getAndoridContext().unbindService(apiAdapterConn);
		} else {
			int ret = CashDrawerInterface.close();
			if (ret < 0) {
				throwsExceptionByErrorResult(ret);
			} 
		}
		Debug.debug("cashdrawer close>>>>>");

	}

	@Override
	public void cancelRequest() throws DeviceException {
		// Not supported: every call throws DeviceException(-2).
		throw new DeviceException(-2);
	}

	@Override
	public void kickOut() throws DeviceException {
		Debug.debug("<<<<<cashdrawer kickout");
		checkNotOpened();

		if (!wpModel.equalsIgnoreCase("D3") &&!wpModel.equalsIgnoreCase("W22") &&!wpModel.equalsIgnoreCase("rk3288")) {
			int ret = CashDrawerInterface.kickOut();

			if (ret < 0) {
				// A native failure marks the device closed, so open must be called again before
				// the next kick.
				isOpened = false;
				throwsExceptionByErrorResult(ret);
			} 
		} else {
			// Starts at -1 so that a RemoteException is reported through
			// throwsExceptionByErrorResult as an error.
			int ret = -1;
			try {
				ret = apiAdapterService.kickOut();
			} catch (RemoteException e) {
				Debug.debug(e.getMessage());
			}
			if (ret < 0) {
				throwsExceptionByErrorResult(ret);
			}	
		}
		Debug.debug("cashdrawer kickout>>>>>");
	}

	
	@Override
	public int queryStatus() throws DeviceException {
		// Not supported: every call throws DeviceException(-2).
		throw new DeviceException(-2);
	}
	
	private final String PACKAGE_NAME = SDKConstant.getApiAdapterPackageName();
	private final String SERVICE_NAME = SDKConstant.getApiAdapterPackageService();
	
	/**
	 * The callback stores the service proxy and releases one permit, which wakes the wait in
	 * bindAdapterAidl.
	 */
	private class AdapterConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				Debug.debug("<<<<<api adapter AdapterConnection onServiceConnected + service=" + service.getInterfaceDescriptor());
				apiAdapterService = IApiAdapterService.Stub.asInterface(service);
				
				semaphore.release();
			
				Debug.debug("api adapter onServiceConnected IApiAdapterService = "+ apiAdapterService +">>>>>");
			} catch (RemoteException e) {
				Debug.debug(e.getMessage());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

	}
	
	/**
	 * Starts with zero permits, so tryAcquire blocks until onServiceConnected releases one or 3
	 * seconds pass.
	 */
	final Semaphore semaphore = new Semaphore(0);
	
	private AdapterConnection apiAdapterConn;
	private IApiAdapterService apiAdapterService;
	
	private void bindAdapterAidl() throws DeviceException {
		Debug.debug("<<<<<api adapter bindPrinterAidl");
		Context applicationContext = POSTerminalImpl.getAndoridContext();
		Intent serviceIntent = new Intent();
		serviceIntent.setClassName(PACKAGE_NAME, SERVICE_NAME);
		// The service is started before binding, and the connection object is created once and
		// reused, so close unbinds the same instance.
		applicationContext.startService(serviceIntent);
		if (apiAdapterConn == null) {
			apiAdapterConn = new AdapterConnection();
		}
		try {
			applicationContext.bindService(serviceIntent, apiAdapterConn, Context.BIND_AUTO_CREATE);
			// The boolean from tryAcquire is not checked, so a timeout simply falls through.
			semaphore.tryAcquire(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Debug.debug(e.getMessage());
		}
		
		if (!isOpened) {
			throw new DeviceException(-6, "bind IApiAdapterService failed,IApiAdapterService ="
					+ apiAdapterService);
	    }
		
		Debug.debug("api adapter bindPrinterAidl>>>>>");
	}
	
	@Override
	public void checkNotOpened()throws DeviceException {
		super.checkNotOpened();
		// Only the adapter-service models depend on the bound service
		boolean adapterModel = wpModel.equalsIgnoreCase("D3") || wpModel.equalsIgnoreCase("W22") || wpModel.equalsIgnoreCase("rk3288");
		// After the base check, an adapter model whose proxy is still null gets up to 3000 ms more
		// before a -2 error is thrown.
		if (adapterModel && apiAdapterService == null) {
			waitUntilNotifyOrTimeout(3000);
			if (apiAdapterService == null) {
				throw new DeviceException(-2, "bind apiAdapterService failed," + "apiAdapterService ="
						+ apiAdapterService);
			}
		}
	}
	
}
