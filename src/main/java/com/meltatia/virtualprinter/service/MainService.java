/*
 * Long-lived service that sets up the app when it is created and starts the print monitor on each
 * start command. onCreate gets the notification manager, initialises the POS terminal, binds an
 * external log service and enables the print service in secure settings while a persistent
 * property still reads "0". The monitor receives uiHandler, and any message posted to it builds a
 * notification and moves this service into the foreground. The service is its own
 * ServiceConnection, and onDestroy unbinds it.
 */
package com.meltatia.virtualprinter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;

import com.meltatia.POSTerminal;
import com.meltatia.sdk.util.SystemUtil;
import com.meltatia.virtualprinter.R;
import com.meltatia.virtualprinter.tmp.BtPrintMonitorImpl;
import com.meltatia.virtualprinter.util.Logger;
import com.meltatia.virtualprinter.util.SystemUtils;
import com.brarovik.log.server.ext.ILogServerExt;

public class MainService extends Service implements ServiceConnection {

	public static final String KEY = "cmd";
	public static final String VALUE_QUERY = "query";

	public static final int STATUS_READY = 0;

	public static final String ENABLED_PRINT_SERVICES = "enabled_print_services";

	private static final String PERSIST_KEY = "persist.wp.printer.init";

	/**
	 * Set in onCreate; uiHandler uses it, so it must be set before the monitor posts a message.
	 */
	private NotificationManager notifMgr;

	public static final int NOTIFICATION_BASE_NUMBER = 11;

	private static final String EXT_SERVER_PACKAGE_NAME = "com.brarovik.log.server.ext";
	private static final String EXT_SERVER_SERVICE_NAME = "com.brarovik.log.server.ext.LogServerExtService";

	@SuppressWarnings("deprecation")
	private final Handler uiHandler = new Handler() {
		// Every message, whatever its what, produces the same notification.
		public void handleMessage( Message msg ) {
			String title = getString(R.string.notif_title_bluetooth);
			String content = getString(R.string.notif_content_bluetooth);
			String channelId = null;
			// A channel is needed from API 26; creating one with an existing id is allowed, and
			// IMPORTANCE_NONE keeps it silent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String channelName = "VirtualPrintService";
				int importance = NotificationManager.IMPORTANCE_NONE;
				NotificationChannel mChannel = new NotificationChannel(
						"virtual_print_service", channelName, importance);
				mChannel.setLightColor(Color.BLUE);
				mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				notifMgr.createNotificationChannel(mChannel);
				channelId = mChannel.getId();
			}

			Notification notif = buildNotification(channelId, title, content, R.mipmap.btptinter, null);
			notifMgr.notify(NOTIFICATION_BASE_NUMBER, notif);
			// Using the same id as notify makes the foreground notification replace the one just
			// posted.
			startForeground(NOTIFICATION_BASE_NUMBER, notif);
		};
	};

	private void initPrintServiceByAndroid() {
		String printInitValue = SystemUtil.getProperty(PERSIST_KEY, "0");
		Logger.debug("enable printer plugin.value = %s", printInitValue);
		// Only "0", which is also the default when the property is unset, runs the setup; writing
		// "1" afterwards makes later creations skip it.
		if (printInitValue.equalsIgnoreCase("0")) {
			String component = getPackageName() + "/.service.MeltaTiaPrintService";
			// putString replaces the whole value, so this component becomes the only entry in the
			// enabled list.
			Settings.Secure.putString(getContentResolver(), ENABLED_PRINT_SERVICES, component);
			String printServices = Settings.Secure.getString(getContentResolver(), ENABLED_PRINT_SERVICES);
			Logger.debug("ENABLED_PRINT_SERVICES:%s", printServices);
			SystemUtils.setSystemProperty(PERSIST_KEY, "1");
		}
		else {
			Logger.debug("print service has init.(enabled print service)");
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notifMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		POSTerminal.getInstance(this);
		bindExtService();
		initPrintServiceByAndroid();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		Logger.debug("onStartCommand: " + intent);
		// Called on every start command, including restarts after START_STICKY.
		BtPrintMonitorImpl.getInstance().startMonitor(this, uiHandler);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind( Intent intent ) {
		return null;
	}

	protected Notification buildNotification( String channelId, String title, String text, int smallIcon,
			PendingIntent pendingIntent ) {
		Notification.Builder builder = null;
		// The channel constructor exists only from API 26, and channelId is non-null only there;
		// older versions use the one-argument builder.
		if (null != channelId) {
			builder = new Notification.Builder(this, channelId);
		}
		else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(smallIcon).setContentTitle(title).setContentText(text).setContentIntent(pendingIntent);
		builder.setTicker(text);
		builder.setAutoCancel(false);
		builder.setOngoing(false);
		return builder.build();
	}

	@Override
	public void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}

	/**
	 * BIND_AUTO_CREATE starts the external service if needed; the result is false when it cannot
	 * be bound.
	 */
	private synchronized boolean bindExtService() {
		Intent service = new Intent();
		service.setComponent(new ComponentName(EXT_SERVER_PACKAGE_NAME, EXT_SERVER_SERVICE_NAME));
		boolean isBind = bindService(service, this, Context.BIND_AUTO_CREATE);
		if (!isBind) {
			Logger.debug("");
		}
		return isBind;
	}

	@Override
	public void onServiceConnected( ComponentName name, IBinder service ) {
		try {
			Logger.debug("keep activation for btprintservice!");
			// The service is handed a new Binder token plus this package and this service's class
			// name; any exception, such as RemoteException, is only printed.
			ILogServerExt ext = ILogServerExt.Stub.asInterface(service);
			// 监听蓝牙打印进程
			ext.listenerDiedByServiceName(new Binder(),
					getPackageName(), "com.meltatia.virtualprinter.service.MainService");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected( ComponentName name ) {
		// Only logs; no rebind is attempted.
		Logger.error("ILogServerExt has disconnected");
	}

}
