// Stand-in for Google Play services' geofencing service: it keeps the geofences registered per
// PendingIntent and reports success; it watches no location, so it fires no transitions.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

	private final Map<PendingIntent, List<Geofence>> registered = new HashMap<PendingIntent, List<Geofence>>();

	public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
		List<Geofence> list = registered.get(pendingIntent);
		if (list == null) {
			list = new ArrayList<Geofence>();
			registered.put(pendingIntent, list);
		}
		// A geofence added again under the same request id replaces the older one.
		for (Geofence g : request.geofences) {
			// Only geofences under the same PendingIntent are searched here, while Play services
			// replaces a same-id geofence wherever it was added.
			Iterator<Geofence> i = list.iterator();
			while (i.hasNext())
				if (i.next().getRequestId().equals(g.getRequestId()))
					i.remove();
			list.add(g);
		}
		// Always succeeds here, even with location turned off, unlike Play services.
		return new PendingResult<Status>(new Status(0, null));
	}

	public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
		registered.remove(pendingIntent);
		return new PendingResult<Status>(new Status(0, null));
	}
}
