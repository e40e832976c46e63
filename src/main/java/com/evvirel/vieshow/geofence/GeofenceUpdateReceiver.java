/*
 * Handles the alarm GeofencingMonitor sets at a location's start or end time, finding the location
 * by its id extra.
 */
package com.evvirel.vieshow.geofence;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class GeofenceUpdateReceiver extends BroadcastReceiver {
	public GeofenceUpdateReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String id = intent.getStringExtra("id");
		if (id != null) {
			GeofenceLocation gl = GeofencingMonitor.getInstance().findGeofenceLocation(
					id);
			if (gl != null) {
				Date currentDate = new Date();
				// Before the end date the geofence is added and registered; after it the
				// location's notification is cancelled; at exactly the end date nothing happens.
				if (currentDate.before(gl.endDate)) {
					GeofencingMonitor.getInstance().addAndUpdate(context, gl);
				} else if (currentDate.after(gl.endDate)) {
					NotificationManager mNotificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(gl.hashCode());
				}
			}
		}
	}
}
