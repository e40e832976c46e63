/*
 * Receives the repeating download alarm and runs GeofenceManager.check, which decides whether to
 * download.
 */
package com.evvirel.vieshow.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeofenceDownloadReceiver extends BroadcastReceiver {
	public GeofenceDownloadReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		GeofenceManager.check(context);
	}
}
