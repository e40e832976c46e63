// Stand-in for Google Play services' GeofencingEvent: reads a geofence transition from the extras
// of the intent the geofencing service sends. A test builds such an intent with:
//   EXTRA_TRANSITION  "gms.geofence.transition"   int, Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT
//   EXTRA_REQUEST_IDS "gms.geofence.request_ids"  String[], the request ids of the triggering geofences
//   EXTRA_ERROR_CODE  "gms.geofence.error_code"   int, present only when the event is an error
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

	public static final String EXTRA_TRANSITION = "gms.geofence.transition";
	public static final String EXTRA_REQUEST_IDS = "gms.geofence.request_ids";
	public static final String EXTRA_ERROR_CODE = "gms.geofence.error_code";

	private final int errorCode;
	private final int transition;
	private final List<Geofence> triggering = new ArrayList<Geofence>();

	private GeofencingEvent(Intent intent) {
		errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
		transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
		String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
		if (ids != null)
			for (String id : ids)
				triggering.add(new Geofence.Builder().setRequestId(id).build());
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return new GeofencingEvent(intent);
	}

	public boolean hasError() {
		return errorCode != -1;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getGeofenceTransition() {
		return transition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return triggering;
	}
}
