package com.evvirel.vieshow.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.evvirel.vieshow.ApplicationSettings;
import com.evvirel.vieshow.R;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Listener for geofence transition changes.
 * 
 * Receives geofence transition events from Location Services in the form of an
 * Intent containing the transition type and geofence id(s) that triggered the
 * transition. Creates a notification as the output.
 */
public class GeofenceTransitionsIntentService extends IntentService {

	protected static final String TAG = "GeofenceTransitionsIntentService";
	/**
	 * Ids of geofences the device is inside. Entering again notifies only after an exit has
	 * removed the id. The set is static, so it lasts only while the process lives.
	 */
	private static final HashSet<Integer> visiting = new HashSet<Integer>();

	/**
	 * Sets an identifier for this class' background thread
	 */
	public GeofenceTransitionsIntentService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Handles incoming intents
	 * 
	 * @param intent
	 *            sent by Location Services. This Intent is provided to Location
	 *            Services (inside a PendingIntent) when addGeofences() is
	 *            called
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		final GeofencingEvent geofencingEvent = GeofencingEvent
				.fromIntent(intent);
		// First check for errors
		if (geofencingEvent.hasError()) {
			// Get the error code with a static method
			Log.e(TAG, "error code=" + geofencingEvent.getErrorCode());
		} else {
			// Get the transition type
			final int geofenceTransition = geofencingEvent
					.getGeofenceTransition();
			// Get the geofence that were triggered. A single event can trigger
			// multiple geofences.
			final List<Geofence> triggeringGeofences = geofencingEvent
					.getTriggeringGeofences();
			// Only the first triggering geofence is looked up. Unknown ids, for example after the
			// list changed, are ignored.
			GeofenceLocation gl = GeofencingMonitor.getInstance()
					.findGeofenceLocation(triggeringGeofences.get(0).getRequestId());
			if (gl == null) {
				return;
			}
			if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
				if (!visiting.contains(gl.hashCode())) {
					visiting.add(gl.hashCode());
					Date date = new Date();
					// A notification is sent only if the end date has not passed, the repeat limit
					// is not reached and notifications are allowed.
					if (!date.after(gl.endDate) && gl.shouldShow()
							&& ApplicationSettings.getInstance()
									.isAllowNotification()) {
						GeofencingMonitor.sendNotification(this, gl);
						ApplicationSettings.getInstance().init();
						ApplicationSettings.track(this, R.string.analytic_action_notif,
								gl.msg, gl.getTheaterData().getNameZh(), 0);
					}
				}
			} else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
				visiting.remove(gl.hashCode());
			} else {
				Log.e(TAG, "Invalid");
			}
		}
	}

}
