/*
 * Schedules and throttles downloads of the geofence list. setupAlarm registers a repeating 12-hour
 * broadcast to GeofenceDownloadReceiver and runs check at once. check downloads on a background
 * thread only if 12 hours have passed since the stored timestamp, then hands the data to
 * GeofencingMonitor on the main thread.
 */
package com.evvirel.vieshow.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.evvirel.vieshow.PushManager;

public class GeofenceManager {

	public static final int NOTIFICATION = 1002;
	public static final String LAST_UPDATE = "last_update";
	private static final long MS_12 = 1000 * 60 * 60 * 12;

	public static void setupAlarm(Context context) {
		final Context applicationContext = context.getApplicationContext();
		AlarmManager am = (AlarmManager) applicationContext
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(applicationContext,
				GeofenceDownloadReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				applicationContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelling the matching PendingIntent first keeps repeated setupAlarm calls from
		// stacking alarms; the first repeat fires 12 hours from now.
		am.cancel(pendingIntent);
		am.setInexactRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + MS_12, MS_12, pendingIntent);
		check(applicationContext);
	}

	/**
	 * Downloads the geofence list at most once per 12 hours, tracked by last_update in the
	 * "geofence_update" preferences (GeofencingMonitor.clearHistory clears "geofence").
	 */
	public static void check(final Context context) {
		final SharedPreferences pref = context
				.getSharedPreferences("geofence_update", Context.MODE_PRIVATE);
		long last = pref.getLong(LAST_UPDATE, 0);
		if (System.currentTimeMillis() - MS_12 >= last) {// 12hours
																			// passed
			final Handler handler = new Handler(Looper.getMainLooper());

			new Thread() {
				@Override
				public void run() {
					Thread.currentThread().setPriority(NORM_PRIORITY - 1);
					// The timestamp is stored before downloading, so calls made during the
					// download skip, and a failed download still waits 12 hours.
					pref.edit()
							.putLong(LAST_UPDATE, System.currentTimeMillis())
							.commit();
					final com.evvirel.vieshow.PushManager.Result res = PushManager
							.downloadData(context,
									"gps_push.txt",
									"gps_push.txt");
					handler.post(new Runnable() {
						@Override
						public void run() {
							// New data clears the per-location notification counts before the
							// geofences are rebuilt from it.
							if (res.newData) {
								GeofencingMonitor.getInstance().clearHistory(
										context);
							}
							GeofencingMonitor.getInstance().updateGeofences(
									context, res.data);
						}
					});
				}
			}.start();
		}
	}

}
