/*
 * Starts MainService, addressed to this app's own package, for every broadcast delivered here,
 * after logging the intent's action and data.
 */
package com.meltatia.virtualprinter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltatia.virtualprinter.service.MainService;

public class BootCompletedReceiver extends BroadcastReceiver {

	private static final String TAG = BootCompletedReceiver.class.getSimpleName();

	@Override
	public void onReceive( Context context, Intent intent ) {
		Log.d(TAG, String.format("onReceive, data str = %s, action  = %s", intent.getDataString(), intent.getAction()));
		Intent stIntent = new Intent(context, MainService.class);
		stIntent.setPackage(context.getPackageName());
		// Nothing checks the action, so any intent routed to this receiver starts the service.
		context.startService(stIntent);
	}

}
