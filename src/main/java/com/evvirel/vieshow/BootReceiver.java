/*
 * On receiving a broadcast, initializes the shared application settings and registers the saved
 * reminder alarms again.
 */
package com.evvirel.vieshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Context appCtx = context.getApplicationContext();
		ApplicationSettings app = ApplicationSettings.getInstance();
		app.init();
		NotificationChecker.setupAlarm( appCtx );
	}
}
