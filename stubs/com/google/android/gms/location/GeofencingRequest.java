// Stand-in for Google Play services' GeofencingRequest: the geofences to add.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {

	public static final int INITIAL_TRIGGER_ENTER = 1;

	final List<Geofence> geofences;

	private GeofencingRequest(List<Geofence> geofences) {
		this.geofences = geofences;
	}

	public static class Builder {

		private final List<Geofence> geofences = new ArrayList<Geofence>();

		public Builder setInitialTrigger(int initialTrigger) {
			return this;
		}

		public Builder addGeofences(List<Geofence> geofences) {
			this.geofences.addAll(geofences);
			return this;
		}

		public GeofencingRequest build() {
			// An empty list is accepted here; Play services throws when no geofence was added.
			return new GeofencingRequest(new ArrayList<Geofence>(geofences));
		}
	}
}
